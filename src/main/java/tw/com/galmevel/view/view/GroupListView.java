package tw.com.galmevel.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;

import tw.com.galmevel.view.Utility;

/**
 * Side menu list of the shown device groups; tapping a row reports its position, which is the
 * group's page on the main screen.
 */
public class GroupListView extends LinearLayout {

    public interface GroupListListener {
        void goToSelectedGroup(int position);
    }

    public static class GroupItem {
        public String id;
        public String name;

        public GroupItem(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public GroupListListener listener;

    public GroupListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public GroupListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setListener(GroupListListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the rows. The tag names the screen that fills the list ("deviceview", "rule", ...).
     */
    public void setGroupList(String tag, List<GroupItem> groups) {
        // Rows are rebuilt from scratch, so a row's position always equals its index in groups. An
        // empty list leaves the view empty.
        removeAllViews();
        for (int i = 0; i < groups.size(); i++) {
            // Copied into a final local so each row's listener keeps its own index, not the loop's
            // last value.
            final int position = i;
            TextView row = new TextView(getContext());
            row.setText(groups.get(i).name);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Utility.GetPX(getContext(), 32), 0, 0, 0);
            row.setOnClickListener(v -> {
                // The listener may be set after the rows are built, or never. A tap with none set
                // does nothing.
                if (listener != null) {
                    listener.goToSelectedGroup(position);
                }
            });
            // Each row fills the width at a fixed height; the same helper turns 32 into the left
            // padding.
            addView(row, LayoutParams.MATCH_PARENT, Utility.GetPX(getContext(), 48));
        }
    }
}
