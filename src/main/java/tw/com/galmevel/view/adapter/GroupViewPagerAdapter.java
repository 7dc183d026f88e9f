/*
 * Serves a ViewPager from a list of fragments that updateGroup replaces in full. getItem casts
 * each element to Fragment. Because getItemPosition returns POSITION_NONE, notifyDataSetChanged
 * drops and rebuilds every page from the new list instead of keeping the old fragments.
 */
package tw.com.galmevel.view.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import tw.com.galmevel.view.fragment.GroupViewFragment;

public class GroupViewPagerAdapter<T> extends FragmentStatePagerAdapter {

    public ArrayList<T> fragments;

    public GroupViewPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragments = new ArrayList<T>() ;
    }

    @Override
    public int getCount(){
        return this.fragments.size();
    }

    @Override
    public Fragment getItem(int position) {

        return (Fragment)this.fragments.get(position);

    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }


    // update new devices to view pager
    public void updateGroup(List<GroupViewFragment> newItems){
        this.fragments.clear();
        for(GroupViewFragment item : newItems){
            this.fragments.add((T) item);
        }

        notifyDataSetChanged();
    }

}
