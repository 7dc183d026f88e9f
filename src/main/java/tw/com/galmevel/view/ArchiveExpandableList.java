/*
 * Reports taps on archive rows. When a child row is clicked, the list reads that row's String tag
 * and posts it to the supplied handler as message 5 under bundle key "tag". It then asks its
 * ArchiveViewAdapter to mark the row selected. handleChildClick is public so other views can run
 * the same path.
 */
package tw.com.galmevel.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

public class ArchiveExpandableList extends ExpandableListView
{
	public Handler handler;
	
	public ArchiveExpandableList(Context context, Handler h)
	{
		super(context);
		handler = h;
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				handleChildClick(v);
				return true;
			}
	    });
	}
	
	public void sendTagMessage(String tag)
	{
		Message send_msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("tag", tag);
		send_msg.setData(bundle);
		send_msg.what = 5;
		handler.sendMessage(send_msg);
	}
	
	public void handleChildClick(View v)
	{
		String tag = (String)v.getTag();
		sendTagMessage(tag);
		// The cast requires the list's adapter to be an ArchiveViewAdapter.
		ArchiveViewAdapter a = (ArchiveViewAdapter)ArchiveExpandableList.this.getExpandableListAdapter();
		a.setSelection(v, tag);
	}
}
