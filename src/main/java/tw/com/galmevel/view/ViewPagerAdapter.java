/*
 * Serves a fixed list of prebuilt views to a ViewPager, with one page per list entry, and uses
 * each view itself as its page's key object.
 */
package tw.com.galmevel.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter
{
    public List<View>  views;
    public Context     context     ;

    public ViewPagerAdapter(Context context, List<View> views)
    {
        this.views      = views;
        this.context    = context;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // This identity check works because instantiateItem returns the view itself as the key.
        return view == object;
    }

    @Override
    public int getCount()
    {
        return views.size() ;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Looks the view up by position instead of using object, since both refer to the same
        // view.
        container.removeView(views.get(position));
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        container.addView(views.get(position), 0);
        return views.get(position);
    }
}
