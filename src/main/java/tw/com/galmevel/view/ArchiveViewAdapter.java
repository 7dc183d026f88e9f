/*
 * Presents one camera's recorded archives as an expandable list, grouped by key. Each child row
 * shows an archive name and holds the archive id as its view tag. Data arrives through setData and
 * is stored in parallel name and id arrays, which a static ReentrantLock guards against the list's
 * reads. Every child row gets a download button that asks for confirmation and then queues a
 * DownloadManager request for cloud or local scope. The selected row also gets a long-press
 * listener that deletes the archive on the server, reloads the list data and refreshes the view;
 * setSelection decides which row is selected.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;
import java.util.Set;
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

public class ArchiveViewAdapter extends BaseExpandableListAdapter 
{
	/**
	 * Starting group labels, used until setData replaces them. Index i here lines up with row i of
	 * childNames and childIds.
	 */
	public String[] groupNames = {	"group1", 
									"group2",
									"group3",
									"group4",
								};
	
	
	public String[][] childNames = {
										{"child1"},
										{"child1", "child2"},
										{"child1", "child2", "child3"},
										{"child1", "child2", "child3", "child4"},
									};
	
	/**
	 * Archive ids parallel to childNames. getChildView uses them as row tags, so this array must
	 * have the same shape as childNames. The two-array setData does not change this array.
	 */
	public String[][] childIds = {
			{"child1"},
			{"child1", "child2"},
			{"child1", "child2", "child3"},
			{"child1", "child2", "child3", "child4"},
		};
	
	
	public Context context;
	
	/**
	 * Row and icon size in dp, converted to pixels through Utility.GetDP wherever it is used.
	 */
	public final int itemHeight = 48;

	/**
	 * Compared case-insensitively against each row's tag. While it is null, no row matches.
	 */
	public String selectedArchive = null;
	/**
	 * Both indices are written as a side effect of getChildView when it builds the selected row,
	 * and stay -1 until then.
	 */
	public int selectedGroup = -1;
	public int selectedChild = -1;
	/**
	 * Static, so every adapter instance shares this one lock.
	 */
	public static ReentrantLock lock = new ReentrantLock();
	
	public String cameraIndex = "";
	/**
	 * True selects the cloud download URL, cloud delete flag and cloud list cache; false selects
	 * the local ones.
	 */
	public boolean cloudScope = true;

	/**
	 * A color int of 0 is fully transparent, so unselected rows show whatever is behind them.
	 */
	public int unselectedColor = 0;
    public int selectedColor = Color.parseColor("#676767");
    
	public void setData(	String[] groupNames, 
			String[][] childNames)
	{
		lock.lock();
		this.groupNames = groupNames;
		this.childNames = childNames;
		lock.unlock();
	}
	
	/**
	 * Rebuilds all three arrays from the map in descending key order, so the largest key becomes
	 * group 0. In each Pair, first is the archive id and second is the display name. Example: keys
	 * "a" and "b" give groupNames {"b","a"}, and row 0 of childIds holds the ids listed under "b".
	 */
	public void setData(TreeMap<String,List<Pair<String,String>>> archive_data)
	{
		lock.lock();
		this.groupNames = new String[0];
		this.childNames = new String[0][];
		this.childIds = new String[0][];
		
		Set<String> group_set = archive_data.descendingKeySet();
		
		this.groupNames = group_set.toArray(new String[group_set.size()]);

		this.childNames = new String[group_set.size()][];
		this.childIds = new String[group_set.size()][];
		
		
		int count = 0;
		// Walks descendingKeySet a second time so that count follows the same order as groupNames.
		for(String key: archive_data.descendingKeySet())
		{
			List<Pair<String,String>> sub_archive_list = archive_data.get(key);
			this.childNames[count] = new String[sub_archive_list.size()];
			this.childIds[count] = new String[sub_archive_list.size()];
			
			for(int i=0;i<sub_archive_list.size();i++)
			{
				this.childNames [count] [i] = sub_archive_list.get(i).second;
				this.childIds [count] [i] = sub_archive_list.get(i).first;
			}

			count++;
		}
		lock.unlock();
	}
	
	
	/**
	 * Camera id and scope are fixed for the adapter's lifetime. The list data starts as the
	 * placeholder arrays until setData is called.
	 */
	public ArchiveViewAdapter( Context ctx, String camera, boolean cloud ) 
	{
		context = ctx;
		cameraIndex = camera;
		cloudScope = cloud;

	}
	
	/**
	 * An index outside the current arrays throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public Object getChild(int arg0, int arg1) {
		lock.lock();
		String ret = childNames[arg0][arg1];
		lock.unlock();
		return ret;
	}

	/**
	 * Returns only the position within the group, so children in different groups share ids.
	 */
	@Override
	public long getChildId(int arg0, int arg1) {
		return arg1;
	}
	
	
	/**
	 * Holds the archive id taken from the row tag. That id drives either the cloud download or the
	 * local download.
	 */
	public class DownloadClickListener implements View.OnClickListener
	{
		public String archiveId = "";

		public DownloadClickListener(String id)
		{
			archiveId = id;
		}
		
		/**
		 * Appends archive_id and scope to whatever the API helper returns, using "&". The file is
		 * saved in the public Downloads folder as "<id>.mp4". Every exception is swallowed, so a
		 * failed download gives no feedback.
		 */
		public void downloadCloudArchive()
		{
			try
			{
				String download_url = GalmevelAPI.get_restful_api_url(String.format("devices/%s%s", cameraIndex, "/archives/download"));
				download_url = String.format("%s&archive_id=%s&scope=%s", download_url, archiveId, "CloudArchives");
				
				String saveFileName = String.format("%s.mp4", archiveId);
				
				Uri uri = Uri.parse(download_url);

				String fileName = uri.getLastPathSegment();
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Request request = new DownloadManager.Request(uri);
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
				// The try blocks around these optional request calls let the request still be
				// queued if one of them throws.
				try { request.allowScanningByMediaScanner(); } catch (Exception e ) {}
				request.setTitle(saveFileName);
				request.setDescription("attachment");
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, saveFileName);
				try { request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE); } catch (Exception e )  {}
				dm.enqueue(request);
			}
			catch(Exception e)
			{
			}
			
		}
		
		/**
		 * Runs the device and network lookups for a local archive on its own thread.
		 */
		public class DownloadThread extends Thread
		{
			public String archiveId = "";
			public DownloadThread(String id)
			{
				archiveId = id;
			}
			
			/**
			 * Reads the device record and the archive's viewPath, then asks the device's backend
			 * on port 8888 for the file path. It builds either a direct LAN URL or an API relay
			 * URL, picks a file name and an auth header, and queues the download. Any failed
			 * lookup throws out to run(), where the exception is dropped.
			 */
			public void downloadArchiveFile() throws Exception
			{
				String baseurl = "";
				
				JSONObject device_info = Utility.get_device_info(cameraIndex, false);
			
				JSONObject arhchive_info = doUpdateLocalListThread.query_archive_info(archiveId);
				String viewPath = arhchive_info.getString("viewPath").trim();
				String host = device_info.getString("host");
				String mac = device_info.getString("mac");
				String authentication_method = device_info.getString("local_archive_auth_method").trim();
				String username = device_info.getString("username").trim();
				String password = device_info.getString("password").trim();
				
				// get file path
				String filePath = String.format("http://%s:%s/backend_service/get_local_file_path.php?mac=%s&path=%s",
						host, "8888", mac, viewPath);

				String resultString = new String();
				// The response body is used as-is as the file path in the direct LAN URL.
				resultString = (String) HttpClient.HTTPGet(filePath, 7000, 14000, resultString);
			
				String localFilePath = resultString;
				
				// Any value other than "0", compared case-insensitively, counts as LAN available.
				boolean is_lan_available = !device_info.getString("local_archive_lan_available").equalsIgnoreCase("0");
				
				if(is_lan_available)
				{
					// Direct download from the device itself, at host:8888/<path returned above>.
					baseurl = String.format("http://%s:%s/%s",
							host, "8888", localFilePath);
				}
				else
				{
					// Relay through the API, passing viewPath rather than the archive id as
					// archive_id.
					baseurl = GalmevelAPI.get_restful_api_url(String.format("devices/%s%s", cameraIndex, "/archives/download"));
					baseurl = String.format("%s&archive_id=%s&scope=%s", baseurl, viewPath, "LocalArchives");
				}
				
					
				
				String saveFileName = String.format("%s.mp4", archiveId);
				
				// The check matches "mp4" anywhere in the id. Example: "rec/clip.mp4" is kept as
				// it is, then cut after the last '/' to "clip.mp4". The id "abc" becomes
				// "abc.mp4".
				if(archiveId.contains("mp4"))
					saveFileName = archiveId;
				else
					saveFileName = String.format("%s.mp4", archiveId);
				
				if(saveFileName.lastIndexOf("/")!=-1)
					saveFileName = saveFileName.substring(saveFileName.lastIndexOf("/")+1);
				
				
				Header digest_auth = null;
				// Only "digest" (any case) takes the challenge round trip. Every other method gets
				// a Basic header built directly from the credentials.
				if(authentication_method.equalsIgnoreCase("digest"))
					digest_auth = getDigestAuthHeader(baseurl, username, password);  
				else
					digest_auth = BasicScheme.authenticate( new UsernamePasswordCredentials( username, password ), "UTF-8", false );

				Uri uri = Uri.parse(baseurl);

				String fileName = uri.getLastPathSegment();
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Request request = new DownloadManager.Request(uri);

				// getDigestAuthHeader returns null when no challenge arrives, and then the request
				// is queued with no auth header.
				if(digest_auth != null)
					request.addRequestHeader(digest_auth.getName(), digest_auth.getValue());

				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
				try { request.allowScanningByMediaScanner(); } catch (Exception e) {}
				request.setTitle(saveFileName);
				request.setDescription("attachment");
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, saveFileName);
				try { 	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE); } catch (Exception e ) {}

				dm.enqueue(request);
			}
			
			@Override
			public void run() {
				try
				{
					downloadArchiveFile();
				}
				catch(Exception e)
				{
				}
			}
		}
		
		/**
		 * Starts a further thread, even when it is called from the worker thread that onClick
		 * starts.
		 */
		public void downloadLocalArchive()
		{
			DownloadThread connThd = new DownloadThread(this.archiveId);
			connThd.start();
		}

		
		// Sends an unauthenticated request to obtain the digest challenge and builds the answering header
		public Header getDigestAuthHeader(String url, String username, String password)
		{
			try
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();

				HttpGet get = new HttpGet(url);

				HttpResponse response = httpClient.execute(get);

				response.getEntity();

				// Only a 401 reply yields a header. Any other status, or any exception, falls
				// through to null.
				if (response.getStatusLine().getStatusCode() == 401) 
				{
					Header authHeader = response.getFirstHeader("WWW-Authenticate");

					DigestScheme digestScheme = new DigestScheme();

					digestScheme.processChallenge(authHeader);

					// The digest answer is computed for this GET's method and URI, which is the
					// same URL that DownloadManager requests afterwards.
					return digestScheme.authenticate(new UsernamePasswordCredentials(username, password),
							get);
				}
			}
			catch(Exception e)
			{
				
			}
			
			return null;
		}
	
		/**
		 * Shows a Yes/No dialog. Yes runs the chosen download on a new thread so no network work
		 * happens on the UI thread; No only dismisses the dialog.
		 */
		@Override
		public void onClick(View v)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.DownloadVideo))
            .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
            {
	            @Override
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	Runnable trd = new Runnable()
	        		{
	        			public void run() 
	        			{
	        				try
	        				{
	        					if(cloudScope)
	        						downloadCloudArchive();
	        					else
	        						downloadLocalArchive();
	        				}
	        				catch(Exception e)
	        				{
	        				}
	        			}
	        		};
	        		
	        		new Thread(trd).start();
	            }
            }
            ).setNegativeButton(R.string.No, null).show();
		}
	}
	
	/**
	 * getChildView attaches this listener only to the selected row.
	 */
	public class LongClickDeleteListener implements View.OnLongClickListener
	{
		public String archiveId = "";
		
		public final Vibrator vibrator;
		public Handler handler = null;
		
		public LongClickDeleteListener(String id)
		{
			vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			
			archiveId = id;
			
			// A Handler built with no arguments binds to the Looper of the thread that constructs
			// it. getChildView builds this listener during list layout, so the posted work runs on
			// the UI thread.
			handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{	
					if(!Thread.currentThread().isInterrupted())
		        	{				
						// Each message, whatever its content, makes the list rebuild its rows.
						notifyDataSetChanged();
		        	}
				}
			};
		}
		
		
		/**
		 * Sends the delete as form fields to devices/<camera>/archives, with method_type "DELETE"
		 * and the scope that matches cloudScope. Only status 200 updates the list; any other
		 * status or exception leaves it unchanged.
		 */
		public void deleteArchive()
		{
			Runnable connRun = new Runnable() 
			{
				public void run() 
				{
					try
					{
						String scope = "CloudArchives";
						
						if(!cloudScope)
						{
							scope = "LocalArchives";
						}
						
		            	String apiUrl = String.format("devices/%s/archives", cameraIndex);
		            	apiUrl = GalmevelAPI.get_restful_api_url( apiUrl );
		            	
						JSONArray deletedItemList = new JSONArray();
						// The archive list is sent as a JSON array string holding just this one
						// id.
						deletedItemList.put(archiveId);

						String[] name = 
						{
								"camera_index",
								"archive_list",
								"scope",
								"method_type"
						};

						String[] value =
						{
								cameraIndex,
								deletedItemList.toString(),
								scope,
								"DELETE"
						};
						
						int statusCode = HttpClient.HTTPPostStatusCode(apiUrl, name, value, 5000, 10000);
						
						if(statusCode == 200)
						{
							onArchiveDeleted();
						}
					}
					catch(Exception e)
					{
					
					}
				}
			};
			
			Thread trd = new Thread(connRun);
			trd.start();
		}
		
		
		/**
		 * Runs on the delete worker thread. It removes the id from the matching list cache and
		 * reads back that cache's full map. It posts setData to the handler and then sends a
		 * message. Both go to the same Looper in that order, so the new arrays are in place before
		 * notifyDataSetChanged rebuilds the rows.
		 */
		public void onArchiveDeleted()
		{
			if(cloudScope)
			{
				doUpdateCloudListThread.remove_archive(archiveId);
			}
			else
			{
				doUpdateLocalListThread.remove_archive(archiveId);
			}
			
			TreeMap<String, List<Pair<String, String>>> archive_data = null;
			
			if(cloudScope)
				archive_data = doUpdateCloudListThread.get_archive_data();
			else
				archive_data = doUpdateLocalListThread.get_archive_data();
			
			final TreeMap<String, List<Pair<String, String>>> newData = archive_data;
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					setData(newData);
				}
			});
			
			handler.sendEmptyMessage(0);
		}
		
		
		/**
		 * Deletion is allowed only when the scope's flag equals "1". A missing key or a failed
		 * device lookup returns false.
		 */
		public boolean isDeleteAllowed()
		{
			try
			{
				JSONObject device_info = Utility.get_device_info(cameraIndex, false);

				if(cloudScope)
				{
					if(!device_info.getString("cloud_archive_delete_available").equalsIgnoreCase("1"))
						return false;
				}
				else
				{
					if(!device_info.getString("local_archive_delete_available").equalsIgnoreCase("1"))
						return false;
				}
				
				return true;
			}
			catch(Exception e)
			{
				return false;
			}
		}
		
		
		/**
		 * Always returns true, so the long press is consumed even when deletion is not allowed.
		 * Android's vibrate(long) takes milliseconds, so the buzz lasts 100 ms before the confirm
		 * dialog opens.
		 */
		@Override
		public boolean onLongClick(View v) 
		{
			try
			{
				if(! isDeleteAllowed() )
					return true;
				
				vibrator.vibrate(100);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.DeleteVideo))
            .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
		            {
			            @Override
			            public void onClick(DialogInterface dialog, int which)
			            {
			            	// Delete Archive
			            	deleteArchive();
			            }
		            }
		            ).setNegativeButton(R.string.No, null).show();
			}
			catch(Exception e)
			{
			}
			
			return true;
		}
		
	}
	
	/**
	 * Builds a new row on every call and does not reuse the convertView argument. The lock is held
	 * for the whole build and released in finally, even if an index is out of range.
	 */
	@Override
	public View getChildView(int arg0, int arg1, boolean arg2, View arg3,  ViewGroup arg4) 
	{	
		lock.lock();
		
		try
		{
			TableRow itemView = new TableRow(context);
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, Utility.GetDP(context, itemHeight));
			itemView.setWeightSum(1);
			itemView.setLayoutParams(layoutParams);
			// The archive id tag is compared with selectedArchive and passed to both listeners.
			itemView.setTag(childIds[arg0][arg1]);

			if(((String)itemView.getTag()).equalsIgnoreCase(selectedArchive))
			{
				// Stores this position so that getNextView and getPrevView can step from it.
				selectedGroup = arg0;
				selectedChild = arg1;
				
				itemView.setBackgroundColor(selectedColor);

				
				itemView.setOnLongClickListener(new LongClickDeleteListener((String)itemView.getTag()));
			}
			else
			{
				itemView.setBackgroundColor(unselectedColor);
			}
			
			LinearLayout leftContent = new LinearLayout(context);
			// Weights 0.8 and 0.2 out of weightSum 1 split the row width between the icon-and-text
			// area and the download icon.
			leftContent.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.FILL_PARENT, (float)0.8));
			leftContent.setOrientation(LinearLayout.HORIZONTAL);
			itemView.addView(leftContent);
			
			ImageView iconView = new ImageView(context);
			RelativeLayout.LayoutParams iconViewLayoutParam = new RelativeLayout.LayoutParams( Utility.GetDP(context, itemHeight), Utility.GetDP(context, itemHeight));		
			iconView.setPadding(Utility.GetDP(context, 18), Utility.GetDP(context, 4), 0, Utility.GetDP(context, 4));
			iconView.setLayoutParams(iconViewLayoutParam);

			
			if(((String)itemView.getTag()).equalsIgnoreCase(selectedArchive))
			{
				iconView.setImageResource(R.drawable.camera_recording_03);
			}
			else
			{
				iconView.setImageResource(R.drawable.camera_recording_04);
			}
			
			leftContent.addView(iconView);
			
			TextView itemTextView = new TextView(context);
			itemTextView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			
			try
			{
				// getChild takes the same lock again. ReentrantLock allows this because the
				// current thread already holds it.
				itemTextView.setText(getChild(arg0, arg1).toString());
			}
			catch(Exception e)
			{
			}
			itemTextView.setGravity(Gravity.CENTER_VERTICAL);
			itemTextView.setPadding(50, 0, 0, 0);
			leftContent.addView(itemTextView);

			ImageView downloadView = new ImageView(context);
			TableRow.LayoutParams DLParam = new TableRow.LayoutParams(0, LayoutParams.FILL_PARENT, (float)0.2);
			downloadView.setPadding(Utility.GetDP(context, 18), Utility.GetDP(context, 4), 0, Utility.GetDP(context, 4));
			downloadView.setLayoutParams(DLParam);
			downloadView.setImageResource(R.drawable.camera_recording_06);
			downloadView.setOnClickListener(new DownloadClickListener((String)itemView.getTag()));
			
			itemView.addView(downloadView);
			
			return itemView;
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Returns the child count for a group. An index outside the current group array throws.
	 */
	@Override
	public int getChildrenCount(int arg0) 
	{
		lock.lock();
		int ret = childNames[arg0].length;
		lock.unlock();
		return ret;
	}

	@Override
	public Object getGroup(int arg0) {
		lock.lock();
		String ret = groupNames[arg0];
		lock.unlock();
		return ret;
	}

	@Override
	public int getGroupCount() {
		lock.lock();
		int ret = groupNames.length;
		lock.unlock();
		return ret;
	}

	/**
	 * The group id is its position, so ids shift whenever setData changes the group order.
	 */
	@Override
	public long getGroupId(int arg0) {
		return arg0;
	}

	/**
	 * arg1 is the expanded state: a collapsed group shows the expand icon and an expanded group
	 * shows the collapse icon.
	 */
	@Override
	public View getGroupView(int arg0, boolean arg1, View arg2, ViewGroup arg3) 
	{
		lock.lock();
		
		LinearLayout itemLayout = new LinearLayout(context);
		itemLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, Utility.GetDP(context, itemHeight)));
		itemLayout.setOrientation(LinearLayout.HORIZONTAL);
				
		ImageView iconView = new ImageView(context);
		RelativeLayout.LayoutParams iconViewLayoutParam = new RelativeLayout.LayoutParams( Utility.GetDP(context, itemHeight), Utility.GetDP(context, itemHeight));		
		iconView.setPadding(0, Utility.GetDP(context, 12), 0, Utility.GetDP(context, 12));
		iconView.setLayoutParams(iconViewLayoutParam);

		if(!arg1)
		{
			iconView.setImageResource(R.drawable.control_expand_01);
		}
		else
		{
			iconView.setImageResource(R.drawable.control_collaps_01);
		}
		itemLayout.addView(iconView);
		
		TextView itemTextView = new TextView(context);
		itemTextView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		try
		{
			// getGroup takes the lock again inside this held section, which the reentrant lock
			// allows.
			itemTextView.setText(getGroup(arg0).toString());
		}
		catch(Exception e)
		{
		}
		itemTextView.setGravity(Gravity.CENTER_VERTICAL);
		itemTextView.setPadding(50, 0, 0, 0);
		itemLayout.addView(itemTextView);
		
		lock.unlock();
		
		return itemLayout;
	}

	/**
	 * Reports stable ids, although getGroupId and getChildId both return positions.
	 */
	@Override
	public boolean hasStableIds() 
	{
		return true;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) 
	{
		return true;
	}
	
	/**
	 * Builds the row at selectedChild-1 in the selected group. Before any selection, selectedChild
	 * is -1, so the index is -2, the call throws and null is returned. Any out-of-range index also
	 * gives null.
	 */
	public View getNextView()
	{
		View ret = null;
		
		try
		{
			ret = getChildView(selectedGroup, selectedChild-1, false, null, null);
		}
		catch(Exception e)
		{
			
		}
		
		return ret;
	}
	
	/**
	 * Builds the row at selectedChild+1. Example: in a group of 3 children with child 2 selected,
	 * index 3 is out of range and null is returned.
	 */
	public View getPrevView()
	{
		View ret = null;
		
		try
		{
			ret = getChildView(selectedGroup, selectedChild+1, false, null, null);
		}
		catch(Exception e)
		{
			
		}
		
		return ret;
	}
	
	/**
	 * Stores the id and triggers a rebuild, which moves the highlight, the recording icon and the
	 * long-press delete listener to the row whose tag matches.
	 */
	public void setSelection(View sel, String archiveId)
	{
		sel.setSelected(true);
		selectedArchive = archiveId;
		
		notifyDataSetChanged();
	}
	
}
