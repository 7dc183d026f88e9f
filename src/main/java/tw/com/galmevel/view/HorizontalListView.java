package tw.com.galmevel.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A one-row list of equally wide items laid out left to right, scrolled by scrollTo(x) (the
 * trigger and action pickers centre the tapped item with it). A tap on an item reports it to the
 * OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    public ListAdapter adapter;
    public int offsetX = 0;

    public DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(dataObserver);
        this.adapter = adapter;
        offsetX = 0;
        adapter.registerDataSetObserver(dataObserver);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    public void scrollTo(int x) {
        offsetX = Math.max(0, x);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        removeAllViewsInLayout();
        if (adapter == null || adapter.getCount() == 0)
            return;

        int height = bottom - top;
        int width = right - left;
        int itemWidth = 0;
        int position = -1;
        int x = 0;

        while (x < width) {
            if (itemWidth > 0 && position < 0) {
                position = offsetX / itemWidth;
                x = position * itemWidth - offsetX;
            } else if (position < 0) {
                position = 0;
            }
            if (position >= adapter.getCount())
                break;

            final int itemPosition = position;
            View child = adapter.getView(itemPosition, null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null)
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            addViewInLayout(child, -1, params, true);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(v, itemPosition, adapter.getItemId(itemPosition));
                }
            });

            if (itemWidth == 0) {
                itemWidth = Math.max(1, child.getMeasuredWidth());
                if (offsetX >= itemWidth) {
                    // The first item only gave the width; start again at the scrolled position.
                    removeAllViewsInLayout();
                    position = -1;
                    continue;
                }
                x = -offsetX;
            }
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += itemWidth;
            position++;
        }
    }
}
