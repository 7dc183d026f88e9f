/*
 * Shows camera archive recordings as a two-level expandable list: each top-level group is the text
 * before "_" in a data key, and its single child is a nested ExpandableListView whose groups are
 * the text after "_", each listing archive rows. setData splits the incoming map into the static
 * groupNames2, archiveGroups and archiveItems structures under the static lock2, and both adapters
 * look rows up in those structures by index whenever a view is requested. Each row carries a
 * "name@year" tag, which drives the highlight for selectedArchive2, a download button and, on the
 * selected row only, a long-press delete. Downloads and deletes ask for confirmation first, then
 * do their network work through DownloadManager or a background thread; a successful delete
 * rebuilds the data on the UI thread through a Handler and then refreshes the list.
 */
package tw.com.galmevel.view;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class MultiLevelArchiveViewAdapter extends ArchiveViewAdapter {

	/**
	 * Maps each top-level name to its second-level labels in the order setData added them; it is
	 * static, so every instance reads and writes the same map.
	 */
	public static Map<String, List<String>>             archiveGroups = new TreeMap<String, List<String>>();
	/**
	 * Keyed by "year_month", the original data key; in each pair, first is the archive id used in
	 * row tags and second is the text shown and used for sorting.
	 */
	public static Map<String, List<Pair<String, String>>> archiveItems  = new TreeMap<String, List<Pair<String, String>>>();
	/**
	 * Top-level names in display order; positions here are the group indexes the expandable list
	 * reports.
	 */
	public        List<String>                          groupNames2   = Collections.synchronizedList( new ArrayList<String>() );
	/**
	 * Reentrant because a method that already holds the lock can call another that takes it again,
	 * as getChildView does through getItemTag.
	 */
	public static ReentrantLock                         lock2         = new ReentrantLock();
	public        String                                cameraId      = "";
	public        boolean                               cloud         = true;
    public        Context                               context2      = null;
	/**
	 * Always the inner adapter built most recently by getChildView, so it tracks the last
	 * top-level group that was drawn.
	 */
	public        SecondLevelAdapter                    secondLevelAdapter;
	public        ExpandableListView.OnChildClickListener childClickListener = null;
	public        SecondLevelAdapter                    selectedAdapter;
	/**
	 * Index of the selected row's second-level group inside selectedAdapter, set while that row is
	 * being built; selectedChild2 is its row index.
	 */
	public        int                                   selectedGroup2     = -1;
	public        int                                   selectedChild2     = -1;
	public final  int                                   defaultIndex	    = 0;
	public final  int                                   groupHeightDp      = 48;
	/**
	 * Written by SecondLevelAdapter.getChildView with the top-level and second-level indexes of
	 * the last row built, so the outer getChildView can re-expand that second-level group when it
	 * rebuilds the nested list.
	 */
	public        int                                   pendingGroup       = -1;
	public        int                                   pendingExpandGroup = -1;
    public final  int                                   selectedColor2     = Color.parseColor("#676767");
    public        String                                selectedArchive2   = null;

	@Override
	public void setData( String[] arg0, String[][] arg1 ) {

		lock2.lock();
		groupNames2.clear();
		archiveGroups.clear();
		archiveItems.clear();
		lock2.unlock();
	}
	
	@Override
	public void setData(TreeMap<String, List<Pair<String, String>>> archiveData) {
		
		lock2.lock();
		
		groupNames2.clear();
		archiveGroups.clear();
		archiveItems.clear();
		
		Iterator iterKeys = archiveData.descendingKeySet().iterator();
		
		while (iterKeys.hasNext()) {
		
			try {
				
				String tmpKey     = (String)iterKeys.next();
				// A key without "_" throws here, before anything is added, and the catch below
				// drops just that key.
				String year       = tmpKey.split("_")[0];
				String month      = tmpKey.split("_")[1];
				
				if ( groupNames2.contains( year ) == false ) {
					groupNames2.add( year );
				}
				
				if ( archiveGroups.containsKey(year) == false ) {
					
					archiveGroups.put( year, new ArrayList<String>() );
					archiveGroups.get(year).add(month);
				}
				else {
					archiveGroups.get(year).add(month);
				}
				
				archiveItems.put(tmpKey, archiveData.get(tmpKey));
					
				// newest first
				Collections.sort(archiveItems.get(tmpKey), new Comparator<Pair<String, String>>(){
	
					@Override
					public int compare( Pair<String, String> arg0, Pair<String, String> arg1 ) {
						// Arguments are swapped, so rows run in descending order of their second
						// value; index 0 is the largest, and getNextView and getPrevView rely on
						// this order.
						return arg1.second.compareTo( arg0.second );
					}
				});
			}
			catch ( Exception ex ) {
				
			}
		}
	    
		lock2.unlock();
	}
	
	/**
	 * Fills the shared maps with two top-level groups and five second-level keys, so the list has
	 * rows to show before setData replaces them.
	 */
	public MultiLevelArchiveViewAdapter( Context context, String iCameraId, boolean cloudScope ) {

		super(context, iCameraId, cloudScope);
		
		context2 = context;
		cameraId = iCameraId;
		cloud    = cloudScope;
		
		groupNames2.add( "boxe" );
		groupNames2.add( "galmevel" );
		
		List<String> list1 = new ArrayList<String>();
		list1.add( "1/2" );
		list1.add( "3/4" );
		list1.add( "5/6" );
		archiveGroups.put( "boxe", list1 );

		List<String> list2 = new ArrayList<String>();
		list2.add( "7/8" );
		list2.add( "9/10" );
		archiveGroups.put( "galmevel", list2 );
		
		List<Pair<String, String>> item1 = new ArrayList<Pair<String, String>>();
		item1.add( Pair.create("0", "0") );
		item1.add( Pair.create("1", "1") );

		List<Pair<String, String>> item2 = new ArrayList<Pair<String, String>>();
		item2.add( Pair.create("2", "2") );

		List<Pair<String, String>> item3 = new ArrayList<Pair<String, String>>();
		item3.add( Pair.create("3", "3") );

		List<Pair<String, String>> item4 = new ArrayList<Pair<String, String>>();
		item4.add( Pair.create("4", "4") );
		item4.add( Pair.create("5", "5") );

		List<Pair<String, String>> item5 = new ArrayList<Pair<String, String>>();
		item5.add( Pair.create("6", "6") );
		item5.add( Pair.create("7", "7") );
		item5.add( Pair.create("8", "8") );
		item5.add( Pair.create("9", "9") );
		
		archiveItems.put( "boxe_1/2", item1 );
		archiveItems.put( "boxe_3/4", item2 );
		archiveItems.put( "boxe_5/6", item3 );
		
		archiveItems.put( "galmevel_7/8", item4 );
		archiveItems.put( "galmevel_9/10", item5 );
	}
	
	@Override
	public Object getChild( int arg0, int arg1 ) {

		return "";
	}

	@Override
	public long getChildId( int arg0, int arg1 ) {

		return arg1;
	}

	@Override
	public View getChildView( int arg0, int arg1, boolean arg2, View arg3, ViewGroup arg4 ) {

		// each top-level group holds a single nested expandable list
		SecondLevelListView secondLevelListView = new SecondLevelListView( context2 );
		
		secondLevelAdapter = new SecondLevelAdapter( context2, arg0, arg1, secondLevelListView );
		
	    secondLevelListView.setAdapter( secondLevelAdapter );
	    secondLevelListView.setOnGroupClickListener( new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick( ExpandableListView parent, View v, int groupPosition, long id ) {
				// Returning false lets the nested list expand or collapse the tapped group itself.
				return false;
			}
		} );
	    
	    if ( childClickListener != null ) {
	    
	    	secondLevelListView.setOnChildClickListener( childClickListener );
	    }
	    
        try { 
        	
        	// Restores the expanded second-level group after this nested list is recreated; an
        	// invalid index makes expandGroup throw, and the exception is ignored.
        	if ( arg0 == pendingGroup ) {
        		
        		secondLevelListView.expandGroup( pendingExpandGroup );	
        	}
        } 
        catch ( Exception ex ) {}
        
        return secondLevelListView;
	}

	@Override
	public int getChildrenCount( int arg0 ) {
	
		return 1;
	}

	@Override
	public Object getGroup( int arg0 ) {

		return groupNames2.get( arg0 );
	}

	@Override
	public int getGroupCount() {

		int count = -1;
		
		lock2.lock();
		count = groupNames2.size();
		lock2.unlock();
		
		return count;
	}

	@Override
	public long getGroupId( int arg0 ) {

		return arg0;
	}

	@Override
	public View getGroupView( int arg0, boolean arg1, View arg2, ViewGroup arg3 ) {
		
		lock2.lock();
		
		LinearLayout linearLayout = new LinearLayout( context2 );
		linearLayout.setLayoutParams(new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, Utility.GetDP( context2, groupHeightDp) ));
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView imgView = new ImageView( context2 );
		RelativeLayout.LayoutParams playIconParam = new RelativeLayout.LayoutParams( Utility.GetDP( context2, groupHeightDp ), Utility.GetDP( context2, groupHeightDp ));
		imgView.setPadding( 0, Utility.GetDP( context2, groupHeightDp / 4 ), 0, Utility.GetDP( context2, groupHeightDp / 4 ));
		imgView.setLayoutParams( playIconParam );
		
		if ( arg1 == false ) {
			imgView.setImageResource( R.drawable.control_expand_01 );
		}
		else {
			imgView.setImageResource( R.drawable.control_collaps_01 );
		}

		linearLayout.addView(imgView);
		
		TextView groupText = new TextView( context2 );
		groupText.setLayoutParams( new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
		try { groupText.setText( getGroup( arg0 ).toString() ); } catch( Exception ex ) {}
		groupText.setGravity( Gravity.CENTER_VERTICAL );
		groupText.setPadding( 50, 0, 0, 0 );
		
		linearLayout.addView( groupText );
		
		lock2.unlock();
		
		return linearLayout;
	}

	@Override
	public View getNextView() {
		
		View view = null;
	
		try {
			view = selectedAdapter.getChildView(selectedGroup2, selectedChild2-1, false, null, null);
		}
		catch (Exception ex) {}
		
		return view;
	}
	
	@Override
	public View getPrevView() {
		
		View view = null;
		
		try {
			view = selectedAdapter.getChildView(selectedGroup2, selectedChild2+1, false, null, null);
		}
		catch (Exception ex) {}
		
		return view;
	}

	@Override
	public boolean hasStableIds() {

		return true;
	}

	@Override
	public boolean isChildSelectable( int arg0, int arg1 ) {

		return true;
	}
	
	@Override
	public void notifyDataSetChanged() {
		
		if ( secondLevelAdapter != null ) {
			secondLevelAdapter.notifyDataSetChanged();
		}
		
		super.notifyDataSetChanged();
	}
	
	public void setChildNodeListener( ExpandableListView.OnChildClickListener listener ) {
		
		childClickListener = listener;
	}
	
	@Override
	public void setSelection( View view, String archive ){
		
		view.setSelected( true );
		selectedArchive2 = archive;
		
		notifyDataSetChanged();
	}
	
	/**
	 * Nested list used as the single child row of each top-level group.
	 */
	public class SecondLevelListView extends ExpandableListView {

		public SecondLevelListView( Context context ) {

			super( context );
			
			this.setChoiceMode(CHOICE_MODE_SINGLE);
		}

		/**
		 * Replaces the parent's height limit with an AT_MOST cap of 180 times the pixel value
		 * Utility.GetDP gives for groupHeightDp, so the nested list measures up to its full
		 * content height instead of being held to one row.
		 */
		@Override
		public void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

			super.onMeasure( widthMeasureSpec,
				View.MeasureSpec.makeMeasureSpec( Utility.GetDP( context2, groupHeightDp )*180,
				MeasureSpec.AT_MOST ));
		}
	}

	/**
	 * Reads one top-level group, fixed by groupIndex, through the shared maps: its groups are that
	 * entry's second-level labels and its children are the archive rows under "year_month".
	 */
	public class SecondLevelAdapter extends BaseExpandableListAdapter {

        public Context            context   = null;
        public int                groupIndex = -1;
        public int                childIndex = -1;
        public SecondLevelListView listView = null;
		
		public SecondLevelAdapter( Context iContext, int iGroupIndex, int iChildIndex, 
				SecondLevelListView iListView ) {

			context = iContext;
			groupIndex = iGroupIndex;
			childIndex = iChildIndex;
			listView = iListView;
		}
		
		/**
		 * Builds the "name@year" tag. For example, in the constructor's data, top-level "boxe",
		 * second-level 0 ("1/2") and row 1 give "1@boxe".
		 */
		public String getItemTag( int arg0, int arg1 ) {
			
			String tag = null;
			
			lock2.lock();
			String year   = groupNames2.get( groupIndex );
			String month  = (String)archiveGroups.get( year ).get( arg0 );
			String key    = year+"_"+month;
			String name   = (String)archiveItems.get( key ).get( arg1 ).first;
			
			tag = ( name + "@" + year );
			lock2.unlock();
			
			return tag;
		}

		@Override
		public Object getChild( int arg0, int arg1 ) {
			
			String data = "";
			
			lock2.lock();
			String year   = groupNames2.get( groupIndex );
			String month  = (String)archiveGroups.get( year ).get( arg0 );
			String key    = year+"_"+month;
			data = archiveItems.get( key ).get( arg1 ).second;
			lock2.unlock();
			
			return data;
		}

		@Override
		public long getChildId( int arg0, int arg1 ) {

			return arg1;
		}

		/**
		 * Runs while lock2 is held and calls getItemTag and getChild, which take the same lock
		 * again. As a side effect, it records this row as the selection when its tag matches
		 * selectedArchive2, ignoring case.
		 */
		@Override
		public View getChildView( int arg0, int arg1, boolean arg2, View arg3, ViewGroup arg4 ) {

			lock2.lock();
			
			TableRow tableRow = new TableRow( context2 );
			tableRow.setLayoutParams( new TableRow.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, Utility.GetDP( context2, groupHeightDp) ) );
		    tableRow.setWeightSum( 1f );
		    tableRow.setTag( getItemTag( arg0, arg1 ) );
		    
		    if (((String)tableRow.getTag()).equalsIgnoreCase(selectedArchive2))
		    {
		    	selectedGroup2 = arg0;
				selectedChild2 = arg1;
				selectedAdapter = this;
		    	tableRow.setBackgroundColor( selectedColor2 );

		    	// Only the selected row can be long-pressed to delete, so a row has to be selected
		    	// first.
		    	tableRow.setOnLongClickListener( new ArchiveDeleteListener((String)tableRow.getTag()) );
		    }
		    else
		    {
		    	tableRow.setBackgroundColor( Color.TRANSPARENT );
		    }

		    LinearLayout linearLayout = new LinearLayout( context2 );
		    // The weights split the row into 0.8 for the icon and text and 0.2 for the download
		    // button, out of the weight sum of 1.
		    linearLayout.setLayoutParams( new TableRow.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, 0.8f ) );
		    linearLayout.setOrientation( LinearLayout.HORIZONTAL );
		    
			tableRow.addView( linearLayout );
			
			ImageView imgView = new ImageView( context2 );
			RelativeLayout.LayoutParams playIconParam = new RelativeLayout.LayoutParams( Utility.GetDP( context2, groupHeightDp ), Utility.GetDP( context2, groupHeightDp ));

			imgView.setPadding( Utility.GetDP( context2, 18 ), Utility.GetDP( context2, 4 ), 0, Utility.GetDP( context2, 4 ));
			imgView.setLayoutParams( playIconParam );
			if (((String)tableRow.getTag()).equalsIgnoreCase(selectedArchive2)) {
				
				imgView.setImageResource( R.drawable.camera_recording_03 );
			}
			else {
				imgView.setImageResource( R.drawable.camera_recording_04 );
			}
			linearLayout.addView( imgView );
		    
			TextView groupText = new TextView( context2 );
			groupText.setLayoutParams( new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
			try { groupText.setText( getChild( arg0, arg1 ).toString() ); } catch( Exception ex ) {}
			groupText.setGravity( Gravity.CENTER_VERTICAL );
			groupText.setPadding( 50, 0, 0, 0 );
			
			linearLayout.addView( groupText );
	    
			ImageView downloadImgView = new ImageView( context2 );
			TableRow.LayoutParams downloadIconParam = new TableRow.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, 0.2f );
			downloadImgView.setPadding( Utility.GetDP( context2, 18 ), Utility.GetDP( context2, 4 ), 0, Utility.GetDP( context2, 4 ));
			downloadImgView.setLayoutParams( downloadIconParam );
			downloadImgView.setImageResource( R.drawable.camera_recording_06 );

		    downloadImgView.setOnClickListener( new ArchiveDownloadListener((String)tableRow.getTag()) );
			tableRow.addView( downloadImgView );
			
			lock2.unlock();
			
			// Set after the lock is released; they hold the last row built, which the outer
			// getChildView reads to restore expansion.
			pendingExpandGroup = arg0;
			pendingGroup = groupIndex;
			
			return tableRow;
		}

		@Override
		public int getChildrenCount( int arg0 ) {

			int count = -1;
			
			lock2.lock();
			
			String year   = groupNames2.get( groupIndex );
			String month  = (String)archiveGroups.get( year ).get( arg0 );
			String key    = year+"_"+month;
			count = archiveItems.get( key ).size();
			
			lock2.unlock();
					
			return count;
		}

		@Override
		public Object getGroup( int arg0 ) {

			String item = "";
			
			lock2.lock();
			
			String year   = groupNames2.get( groupIndex );
			item = (String)archiveGroups.get( year ).get( arg0 );
			
			lock2.unlock();
			
			return item;
		}

		@Override
		public int getGroupCount() {

			int count = -1;
			
			lock2.lock();
			
			String year   = groupNames2.get( groupIndex );
			count = archiveGroups.get( year ).size();
			
			lock2.unlock();
			
			return count;
		}

		@Override
		public long getGroupId( int arg0 ) {

			return arg0;
		}

		@Override
		public View getGroupView( int arg0, boolean arg1, View arg2, ViewGroup arg3 ) {

			lock2.lock();
			
			LinearLayout linearLayout = new LinearLayout( context2 );
			linearLayout.setLayoutParams(new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, Utility.GetDP( context2, groupHeightDp) ));
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			ImageView imgView = new ImageView( context2 );
			imgView.setLayoutParams( new RelativeLayout.LayoutParams( Utility.GetDP( context2, groupHeightDp ), Utility.GetDP( context2, groupHeightDp )) );

			linearLayout.addView(imgView);
			
			TextView groupText = new TextView( context2 );
			groupText.setLayoutParams( new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
			try { groupText.setText( getGroup( arg0 ).toString() ); } catch( Exception ex ) {}
			groupText.setGravity( Gravity.CENTER_VERTICAL );
			groupText.setPadding( 50, 0, 0, 0 );
			linearLayout.addView( groupText );
			
			lock2.unlock();
			
			return linearLayout;
		}

		@Override
		public boolean hasStableIds() {

			return true;
		}

		@Override
		public boolean isChildSelectable( int arg0, int arg1 ) {

			return true;
		}
		
		@Override
		public void notifyDataSetChanged() {

			lock2.lock();
			
			// remember which groups were expanded so they can be restored after the refresh
			int    count = getGroupCount();
			boolean[] tags  = new boolean[count];
			
			for ( int i = 0 ; i < count ; i += 1 ) {
				try {
					tags[i] = listView.isGroupExpanded( i );
				}
				catch ( Exception ex ) {
					tags[i] = false;
				}
			}
			
			super.notifyDataSetChanged();
			
			for ( int j = 0 ; j < count ; j += 1 ) {
				try {
					if ( tags[j] == true ) {
	                    listView.expandGroup( j );
	                }
				}
				catch ( Exception ex ) {}
			}
			
			lock2.unlock();
		}
	}

	/**
	 * The tag is split at "@" into archiveId and archiveFrom; a tag without "@" leaves both empty.
	 */
	public class ArchiveDownloadListener implements View.OnClickListener {
		
		public String archiveId   = null;
		public String archiveFrom = null;

		public ArchiveDownloadListener( String iArchiveId ){

			archiveId   = iArchiveId;
			
			try {
				
				String strs[]   = archiveId.split("@");
				
				archiveId = strs[0];
				archiveFrom = strs[1];
			}
			catch ( Exception ex ) {
				
				archiveId = "";
				archiveFrom = "";
			}
		}
		
		@Override
		public void onClick( View arg0 ) {
			
			new AlertDialog.Builder(context2)
		    .setMessage( context2.getString( R.string.DownloadVideo ) )
		    .setPositiveButton( R.string.Yes, new DialogInterface.OnClickListener() {

		        @Override
		        public void onClick( DialogInterface dialog, int which ) {
		        	
		        	try {
		        		
		        		if ( cloud == true ) {
		        			downloadFromCloud();
		        		}
		        		else {
		        			startLocalDownload();
		        		}
		        	}
		        	catch ( Exception ex ) {}
		        }
		    })
		    .setNegativeButton( R.string.No, null )
		    .show();
		}
		
		/**
		 * Queues the file with the system DownloadManager, which saves it to the public Downloads
		 * folder as "<archiveId>.mp4". The from value is passed through
		 * doUpdateCloudListThread.get_from.
		 */
		public void downloadFromCloud() {

			try {
				
				String videoUrl = GalmevelAPI.get_restful_api_url("devices/"+cameraId+"/archives/download");
	        	videoUrl        += ("&archive_id="+archiveId);
	    		videoUrl        += "&scope=CloudArchives";
	    		videoUrl        += ("&from="+doUpdateCloudListThread.get_from( archiveFrom ));
	
	    		String    fileName = String.format("%s.mp4",archiveId);
	    		Uri       fileUri  = Uri.parse(videoUrl);
	    		fileUri.getLastPathSegment();
	    		
	    		DownloadManager downloadManager = (DownloadManager) context2.getSystemService(context2.DOWNLOAD_SERVICE);
				DownloadManager.Request request = new DownloadManager.Request(fileUri);
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
				// Failures from the optional media-scan and notification settings are caught, so
				// they never stop the enqueue.
				try {
					request.allowScanningByMediaScanner();
				}
				catch (Exception ex0) {}				
				request.setTitle(fileName);
				request.setDescription("attachment");
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
				try {
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				}
				catch (Exception ex1) {}
				downloadManager.enqueue(request);
			}
			catch (Exception ex) {}
		}
		
		public void startLocalDownload() {

			new LocalDownloadThread( archiveId ).start();
		}
		
		/**
		 * Sends one unauthenticated GET. Only on a 401 does it parse the WWW-Authenticate
		 * challenge and compute a Digest Authorization header for that same request; any other
		 * status or error returns null, and the download then goes without an auth header.
		 */
		public Header digestAuthHeader( String archiveUrl, String userName, String userPassword) {

			try {

				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(archiveUrl);
				HttpResponse res = client.execute(get);
				res.getEntity();
				if(res.getStatusLine().getStatusCode() == 401){

					Header authHeader = res.getFirstHeader("WWW-Authenticate");
					DigestScheme digestScheme = new DigestScheme();

					digestScheme.processChallenge(authHeader);

					UsernamePasswordCredentials usernampasswordcredentials = new UsernamePasswordCredentials(userName, userPassword);

					return digestScheme.authenticate(usernampasswordcredentials, get);
				}
			}
			catch (Exception ex) {}

			return null;
		}
		
		/**
		 * Runs off the UI thread because downloadLocal makes blocking HTTP calls before it queues
		 * the download.
		 */
		public class LocalDownloadThread extends Thread
		{
			public String archiveId   = null;
			
			public LocalDownloadThread( String iArchiveId ) {
				
				archiveId = iArchiveId;
			}
			
    		@Override
    		public void run() {
    			
    			try {
    				downloadLocal();
    			}
    			catch (Exception ex) {}
    		}
    		
    		/**
    		 * Asks the device's backend on port 8888 for the file path that matches the archive's
    		 * viewPath. If the device reports LAN access, it downloads straight from the device;
    		 * otherwise it uses the cloud API with scope LocalArchives.
    		 */
    		public void downloadLocal() throws Exception {
    			
			 	JSONObject deviceJson   = Utility.get_device_info(cameraId, false);
			 	JSONObject json         = doUpdateLocalListThread.query_archive_info( archiveId );
            	String     archiveName  = json.getString("viewPath").trim();
            	String     host        = deviceJson.getString("host");
            	String     mac         = deviceJson.getString("mac");
            	String     auth        = deviceJson.getString("local_archive_auth_method").trim();
            	String     name        = deviceJson.getString("username").trim();
            	String     password    = deviceJson.getString("password").trim();
            	String     port        = "8888";
            	String     local_url   = "http://%s:%s/backend_service/get_local_file_path.php?mac=%s&path=%s";
            	
            	String query_archive_path_url = String.format(local_url,host,port,mac,archiveName);
            	
            	Timber.d( "query_archive_path_url: %s", query_archive_path_url );
            	
            	String     path        = (String)HttpClient.HTTPGet(query_archive_path_url, 7000, 14000, new String());
            	// Any value except "0", ignoring case, counts as LAN available.
            	boolean    lan         = (deviceJson.getString("local_archive_lan_available").equalsIgnoreCase("0") == false);
            	String      url        = "";
    		
            	if (lan == true) {
            		url = String.format("http://%s:%s",host,port)+"/"+path;
            	}
            	else {
            		
            		url = GalmevelAPI.get_restful_api_url("devices/"+cameraId+"/archives/download");
	    	       	url += ("&archive_id="+archiveName);
	    	   		url += "&scope=LocalArchives";
            	}
            	
			 	// Example: id "clip" gives "clip.mp4"; an id containing "mp4", such as
			 	// "a/b/c.mp4", is used as is and cut after its last "/", giving "c.mp4".
			 	String fileName = String.format("%s.mp4",archiveId);
			 	
			 	if ( archiveId.contains("mp4") == true ) {
			 		fileName = archiveId;
			 	}
			 	
			 	if (fileName.lastIndexOf("/") != -1) {
			 		
			 		fileName = fileName.substring(fileName.lastIndexOf("/")+1);
			 	}
			 	
			 	Header authHeader = null;

			 	// "digest", in any case, first needs a round trip to get the server's challenge;
			 	// any other method gets a Basic header built locally in UTF-8 for the server, not
			 	// a proxy.
			 	if (auth.equalsIgnoreCase("digest")) {
			 		authHeader = digestAuthHeader(url, name, password);
			 	}
			 	else {
		        	authHeader = BasicScheme.authenticate( new UsernamePasswordCredentials( name, password ), "UTF-8", false );
			 	}
			 	
			 	Uri    fileUri        = Uri.parse(url);
        		fileUri.getLastPathSegment();
			 	DownloadManager downloadManager = (DownloadManager) context2.getSystemService(context2.DOWNLOAD_SERVICE);
			 	DownloadManager.Request request  = new DownloadManager.Request(fileUri);
			 	
			 	if ( authHeader != null ) {
				 	request.addRequestHeader(authHeader.getName(), authHeader.getValue());
			 	}
			 	
			 	request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			 	
                try {
                    request.allowScanningByMediaScanner();
                }
                catch (Exception ex0) {}	
			 	
			 	request.setTitle(fileName);
			 	request.setDescription("attachment");
			 	request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
			 	
                try {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
                catch (Exception ex1) {}
                
			 	downloadManager.enqueue(request);
    		}
		}
	}
	
	public class ArchiveDeleteListener implements View.OnLongClickListener {

		/**
		 * Initialized when the listener is built, so context2 must already be set.
		 */
		public final Vibrator vibrator = (Vibrator)context2.getSystemService(Context.VIBRATOR_SERVICE);
		public String archiveId   = null;
		public String archiveFrom = null;
		public Handler handler = null;
		
		public ArchiveDeleteListener( String iArchiveId ) {

			archiveId = iArchiveId;

			try {
				
				String strs[]   = archiveId.split("@");
				
				archiveId = strs[0];
				archiveFrom = strs[1];
			}
			catch ( Exception ex ) {
				
				archiveId = "";
				archiveFrom = "";
			}
			
			// The Handler is bound to the looper of the thread that builds this listener, which is
			// the thread running getChildView. Its messages run the outer adapter's
			// notifyDataSetChanged.
			handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					if ( !Thread.currentThread().isInterrupted() )
					{
						notifyDataSetChanged();
					}
				}
			};
		}
		
		@Override
		public boolean onLongClick( View arg0 ) {
			
			try {
				
				if ( canDelete() == false ) {
					return true;
				}
				
				vibrator.vibrate(100);
				
		    	new AlertDialog.Builder(context2)
			    .setMessage(context2.getString(R.string.DeleteVideo))
			    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

			        @Override
			        public void onClick(DialogInterface dialog, int which) {

			        	deleteArchive();
			        }
			    })
			    .setNegativeButton(R.string.No, null)
			    .show();
			}
			catch ( Exception ex ) {}
			
			return true;
		}
		
		/**
		 * Reads the device's delete flag for the current scope; only "1" allows it, and a missing
		 * device or key gives false.
		 */
		public boolean canDelete() {
			
			boolean    can        = false;
			
			try {
				
				JSONObject cameraJson   = Utility.get_device_info(cameraId, false);
				
				if ( cloud == true ) {
					
					can = (cameraJson.getString("cloud_archive_delete_available").equalsIgnoreCase("1") == true);
				}
				else {
					
					can = (cameraJson.getString("local_archive_delete_available").equalsIgnoreCase("1") == true);
				}
			}
			catch ( Exception ex ) {}
			
			return can;
		}
		
		/**
		 * Sends the DELETE request on a new thread to keep network work off the UI thread; only a
		 * 200 reply removes the archive locally, and any other code or error leaves the list as it
		 * is.
		 */
		public void deleteArchive() {

			Runnable runnable = new Runnable(){
				@Override
				public void run() {
					
					try {
					
				    	String scope = "LocalArchives";
						String url   = GalmevelAPI.get_restful_api_url("devices/"+cameraId+"/archives");
						int    code  = -1;
						
						if (cloud == true) {
	
							scope = "CloudArchives";
						}

						JSONArray   nameArray       = new JSONArray();
						
						nameArray.put(archiveId);
						
						// The server receives method_type "DELETE" as a POST field, along with the
						// archive id wrapped in a JSON array.
						String[] keys   = new String[5];
						String[] values = new String[5];

						keys[0] = "camera_index"; values[0] = cameraId;
						keys[1] = "archive_list"; values[1] = nameArray.toString();
						keys[2] = "scope";     values[2] = scope;
						keys[3] = "from";      values[3] = doUpdateCloudListThread.get_from( archiveFrom );
						keys[4] = "method_type"; values[4] = "DELETE";
						
						code = HttpClient.HTTPPostStatusCode(url, keys, values, 5000, 10000);
						
						if (code == 200) {
							
							removeArchiveAndRefresh();
						}
					}
					catch (Exception ex) {}
				}
			};
			
			Thread thread = new Thread( runnable );
			thread.start();
		}

		/**
		 * Runs on the delete thread. It removes the archive from the list cache for the current
		 * scope, then fetches the rebuilt data.
		 */
		public void removeArchiveAndRefresh() {
			
    		if ( cloud == true ) {
    			doUpdateCloudListThread.remove_archive( archiveId );
    		}
    		else {
    			doUpdateLocalListThread.remove_archive( archiveId );
    		}
    		
    		TreeMap<String, List<Pair<String, String>>> archiveData = null;
    		
    		if ( cloud == true ) {
    			archiveData = doUpdateCloudListThread.get_archive_data();
    		}
    		else {
    			archiveData = doUpdateLocalListThread.get_archive_data();
    		}
    		
    		final TreeMap<String, List<Pair<String, String>>> newData = archiveData;
    		
    		// The handler's queue runs in order, so setData with the new data finishes before the
    		// empty message below starts the refresh.
    		handler.post( new Runnable() {
    			@Override
    			public void run() {
    				setData( newData );
    			}
    		} );
			
			handler.sendEmptyMessage( 0 );
		}
	}
}
