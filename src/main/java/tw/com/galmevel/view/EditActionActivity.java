/*
 * Shows the details of one action group whose rules arrive as a JSON array string in the intent
 * extras. renderActions groups the rules by action id and draws a coloured tag row per group,
 * followed by one row per device. The play button sends a press request on a worker thread. The
 * delete confirmation removes every rule on a worker thread and reports back through the handler.
 * Back, home, a finished delete and an edit that reports a reset all return a "reset_action" flag
 * to the caller and finish.
 */
package tw.com.galmevel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;

public class EditActionActivity extends DialogActivity {
	public final String tag = "EditAction";
	/** Handler message codes */
	public final int msgShowProgress = 3;
	/**
	 * On this message the handler hides the progress bar and finishes with reset_action set to
	 * true.
	 */
	public final int msgDone = 4;
	/** Intent request code */
	public final int requestEditAction = 5;
	/** Local UI handler */
	public Handler handler = null;
	/**
	 * Held by the delete thread for its whole loop over actionData.
	 */
	public ReentrantLock actionLock = new ReentrantLock();  // Locking action list update
	public String actionGroupId = null;
	/**
	 * Each entry is a rule object read here for its "id" and "name" fields and an "action" object
	 * with "id" and "device_id".
	 */
	public JSONArray actionData = new JSONArray();  // List of device action datas
	/**
	 * Set from the edit activity's result and passed back as reset_action on Back or home.
	 */
	public boolean actionReset = false;
	
	/** Implements play click listener **/
	public class PlayClickListener implements View.OnClickListener{
		public ImageView playButton;
		public ProgressBar loadingBar;
		public String groupId = "";
		/**
		 * Set by showLoading and cleared by hideLoading and by the worker thread. While it is set,
		 * further clicks are ignored.
		 */
		public boolean playing;
		public Handler uiHandler;
		
		public PlayClickListener(ImageView button, ProgressBar bar, String groupId)
		{
			playButton = button;
			loadingBar = bar;
			this.groupId = groupId;
			playing = false;
			
			// Created in the constructor, which runs on the UI thread during onCreate, so the
			// handler is bound to the main looper. Messages from the worker therefore run
			// hideLoading on the UI thread.
			uiHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					hideLoading();
				}
			};
		}
		
		public void showLoading()
		{
			playing = true;
			playButton.setImageResource(R.drawable.status_play_loading);
			loadingBar.setVisibility(View.VISIBLE);
		}
		
		public void hideLoading()
		{
			playing = false;
			playButton.setImageResource(R.drawable.btn_action_play);
			loadingBar.setVisibility(View.GONE);
		}
		
		@Override
		public void onClick(View v) 
		{
			// Skip click event if it's still playing
			if(playing)
				return;
			
			showLoading();
			
			Runnable r = new Runnable()
			{
				@Override
				public void run() 
				{
					// The request carries the group id as a query parameter. Its response is
					// stored but never read.
					String url = GalmevelAPI.get_restful_api_url("rules/press");
					url += "&group_id="+groupId;
					String result = (String) HttpClient.HTTPGet(url, 5000, 60000, new String());
					// The handler ignores the message contents, so any message restores the play
					// button.
					Message msg = new Message();
					msg.obj = playButton;
					uiHandler.sendMessage(msg);
					playing = false;
				}
			};
			Thread t = new Thread(r);
			t.start();
		}
	}
	
	public static void showProgressBarFor(EditActionActivity target)
	{
		target.showProgressBar();
	}

	public static void hideProgressBarFor(EditActionActivity target)
	{
		target.hideProgressBar();
	}
	
	public void showDeleteConfirmation()
	{
		try
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(getString(R.string.DeleteAction))
			.setPositiveButton(R.string.Yes, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// The deletes run off the UI thread. Progress is shown and hidden
							// through handler messages because views can only be touched on the UI
							// thread.
							Runnable r = new Runnable()
							{
								@Override
								public void run() 
								{
									handler.sendEmptyMessage(msgShowProgress);
									actionLock.lock();
									
									for(int i=0; i<actionData.length(); i++)
									{
										try
										{
											// Each rule is deleted by its own id through a POST
											// carrying method_type=DELETE. A failure for one rule
											// is ignored and the loop moves on to the next.
											String url = GalmevelAPI.get_restful_api_url("rules/"+actionData.getJSONObject(i).getString("id"));
											String result = (String) HttpClient.HTTPPost(url, new String[]{"method_type"}, new String[]{"DELETE"}, 5000, 15000, new String());
										}
										catch(Exception e)
										{
											
										}
									}
									
									actionLock.unlock();
									// Sent after the loop whatever the outcome of each request, so
									// the activity always closes and tells the caller to reload.
									handler.sendEmptyMessage(msgDone);
								}
							};
							
							Thread t = new Thread(r);
							t.start();
						}
					})
			.setNegativeButton(R.string.No, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
						}
					});
			
			b.show();
		}
		catch(Exception e)
		{
		
		}
	}
	
	/**
	 * Rebuilds the action list from actionData. Groups follow HashMap iteration order, not the
	 * array order, while rows inside a group keep the array order.
	 */
	public void renderActions()
	{
		ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
		LinearLayout ll = (LinearLayout) findViewById(R.id.actions);
		
		// Empties each RelativeLayout child before removing the children. Any other child type
		// throws ClassCastException, which is ignored.
		for(int i=0; i<ll.getChildCount(); i++)
			try
			{
				RelativeLayout layout = (RelativeLayout) ll.getChildAt(i);
				layout.removeAllViews();
			}
			catch(ClassCastException cce)
			{
				
			}
		ll.removeAllViews();
		 		
		DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m);
		// The row height is a fifteenth of the screen, e.g. 1920 px tall gives 128 px rows.
		int screenHeight = m.heightPixels;
		
		// Maps each action id to the rules that share it. A rule without action.id throws and is
		// left out.
		Map<String, JSONArray> actions = new HashMap<String, JSONArray>();
		for(int i=0; i<actionData.length(); i++)
		{
			try
			{
				JSONObject obj = actionData.getJSONObject(i);
				String id = obj.getJSONObject("action").getString("id");
				
				if(actions.containsKey(id))
				{
					JSONArray array = (JSONArray) actions.get(id);
					array.put(obj);
				}
				else
				{
					actions.put(id, new JSONArray());
					JSONArray array = (JSONArray) actions.get(id);
					array.put(obj);
				}
				
				
			}
			catch(Exception e)
			{
				
			}
		}
		
		// Show tag
		
		int actionRowHeight = screenHeight / 15;
		
		Iterator<Entry<String, JSONArray>> i2 = actions.entrySet().iterator();
		while(i2.hasNext())
		{
			Map.Entry pairs = (Map.Entry)i2.next();
			String id = (String) pairs.getKey();
			JSONArray action = (JSONArray) pairs.getValue();
			// If this lookup or its template_name_text is missing, the tag row is still added but
			// with empty text.
			JSONObject obj = doUpdateActionListThread.get_action_data(id);
			
		    // Setup tag
			TextView tag = new TextView(this);
			tag.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, actionRowHeight));
			String tag_name = "";
			try
			{
				tag_name = obj.getString("template_name_text");
			}
			catch(Exception e)
			{
				
			}
			tag.setText(tag_name);
			tag.setBackgroundColor(Color.rgb(0, 165, 230));
			tag.setTextColor(Color.WHITE);
			tag.setGravity(Gravity.CENTER_VERTICAL);
			ll.addView(tag);
			
			Bitmap actionImage = null;
			
			try
			{
				// Takes the value of the first description entry whose index is "image" as the
				// cache key. That one bitmap is reused for every row in the group.
				JSONArray desc_array = doUpdateActionListThread.get_action_data(id).getJSONArray("description");
				for(int i1=0; i1<desc_array.length(); i1++)
				{
					JSONObject desc_obj = desc_array.getJSONObject(i1);
					if(desc_obj.getString("index").equalsIgnoreCase("image"))
					{
						actionImage = ImageCache.getImage(desc_obj.getString("value"));
						break;
					}
				}
			}
			catch(Exception e)
			{
				
			}
			
			for(int i1=0; i1<action.length(); i1++)
			{
				LinearLayout.LayoutParams lemp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, actionRowHeight);
				LinearLayout row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setLayoutParams(lemp);
				row.setBackgroundColor(Color.WHITE);
				
				ImageView v = new ImageView(this);
				v.setLayoutParams(new LinearLayout.LayoutParams(actionRowHeight, actionRowHeight));
				
				// Without an image the empty ImageView is still added, so the text column stays
				// aligned.
				if(actionImage != null)
				{
					v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					v.setAdjustViewBounds(true);
					v.setImageBitmap(actionImage);
					v.setBackgroundResource(R.drawable.icon_play_01);
				}
				
				row.addView(v);
				
				TextView info = new TextView(this);
				info.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, actionRowHeight));
				
				String device_name = "";
				String gateway_name = "";
				try
				{
					JSONObject ja = action.getJSONObject(i1);
					String a = ja.getJSONObject("action").getString("device_id");
					JSONObject x = doUpdateDeviceListThread.get_device_data(a);
					device_name = x.getString("name");
					gateway_name = doUpdateDeviceListThread.get_device_gateway_name(a);
				}
				catch(Exception e)
				{
					// If the device or gateway lookup fails, the row is built but skipped without
					// being added.
					continue;
				}
				
				
				// Shows the device name in black above the gateway name in grey.
				String summary = String.format("<font color=#000000>%s</font><br><font color=#aaaaaa>%s</font>", device_name, gateway_name);
				info.setText(Html.fromHtml(summary));
				info.setGravity(Gravity.CENTER_VERTICAL);
				row.addView(info);
				
				ll.addView(row);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == requestEditAction)
			try  // User has modified this action group
			{	
				// If the edit activity returned no intent, data is null and the resulting
				// exception is caught, leaving actionReset unchanged.
				actionReset = data.getBooleanExtra("reset_action", false);
				
				// A reset from the edit screen is forwarded straight to this activity's caller.
				if(actionReset)
				{
					Intent i = new Intent();
					i.putExtra("reset_action", actionReset);
					setResult(Activity.RESULT_OK, i);
					finish();
				}
			}
			catch(Exception e)
			{
				
			}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_action);

		// Setup navigation bar
		SimpleNavigationBar navBar = (SimpleNavigationBar) findViewById(R.id.edit_action_navbar);
		navBar.initialize(this);
		navBar.setTitle(getString(R.string.ActionDetails));
		navBar.enableBackButton();
		
		Bundle extras = getIntent().getExtras();
		actionGroupId = extras.getString("action_group_id");

		String action_string = extras.getString("action_group_data");
		try
		{
			// If parsing fails, finish() does not stop onCreate, so the rest runs with the empty
			// array from the field initializer.
			actionData = new JSONArray(action_string);
		}
		catch(Exception e)
		{
			finish();
		}
		
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				// Skips the message when the thread has been interrupted.
				if(!Thread.currentThread().isInterrupted())
				{
					switch(msg.what)
					{
						case msgShowProgress:
						{
							showProgressBarFor(EditActionActivity.this);
							break;
						}
						case msgDone:
						{
							hideProgressBarFor(EditActionActivity.this);
							// Actions are updated, pass to previous view for reload table view
							Intent i = new Intent();
							i.putExtra("reset_action", true);
							setResult(Activity.RESULT_OK, i);
							finish();
							break;
						}
					}
				}
			}
		};
		
		/// Setup action description ///
		try
		{
			((TextView)findViewById(R.id.description)).setText(actionData.getJSONObject(0).getString("name"));
		}
		catch(Exception e)
		{
			
		}
		
		/// Setup play listener ///
		ImageView playButton = (ImageView) findViewById(R.id.play_action);
		ProgressBar loadingBar = (ProgressBar) findViewById(R.id.play_loading);
		// The listener keeps the group id from the extras, so play presses this group's rules.
		playButton.setOnClickListener(new PlayClickListener(playButton, loadingBar, actionGroupId));  
		
		/// Setup action view ///
		renderActions();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e)
	{
		switch(keyCode)
		{
			// Sets the result before finishing. The event is still passed to super below.
			case KeyEvent.KEYCODE_BACK:
			{
				Intent i = new Intent();
				i.putExtra("reset_action", actionReset);
				setResult(Activity.RESULT_OK, i);
				finish();
				break;
			}
		}
		// Every other key is passed to super.
		return super.onKeyDown(keyCode, e);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.clear();
		try 
		{
			// The edit and delete menu is added only when the user data field keyholder equals
			// "1", ignoring case. Otherwise the menu stays empty.
			if(UserData.get_user_data().getString("keyholder").equalsIgnoreCase("1"))
				getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Rebuilt each time the menu is prepared, so it follows the current user data.
		menu.clear();
		try 
		{
			if(UserData.get_user_data().getString("keyholder").equalsIgnoreCase("1"))
				getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.menu_action_edit)
		{
			// Modify this rule
			Intent intent = new Intent();
			Bundle args = new Bundle();
			args.putString("action_group_id", actionGroupId);
			args.putString("action_group_data", actionData.toString());
			intent.putExtras(args);
			intent.setClass(this, EditActionDetailActivity.class);
			// The request code lets onActivityResult pick out this edit's result.
			startActivityForResult(intent, requestEditAction);
		}
		else if(item.getItemId() == R.id.menu_action_delete)
		{
			showDeleteConfirmation();
		}
		else if(item.getItemId() == android.R.id.home)
		{
			// The home button returns the same result as Back.
			Intent i = new Intent();
			i.putExtra("reset_action", actionReset);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
}
