/*
 * Shows an editable list of camera groups and sends create, rename and delete requests for them.
 * onCreate sets up the navigation bar and the handler, reads the group list and calls
 * populateGroups, which rebuilds every row from groups and selectedGroupId. Tapping a row's edit
 * icon stores that row in selectedGroupId through GroupSelectListener and rebuilds, so that row
 * alone shows a delete icon, a name field and an accept icon. Each request runs on a new thread
 * that posts show and hide codes to handler. Every hide code, on success or failure, reloads
 * groups from doUpdateDeviceListThread and rebuilds the rows on the handler's thread.
 */
package tw.com.galmevel.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;

public class EditGroupActivity extends DialogActivity {

	/*
	 * Handler 訊息代碼
	 */
	public final int msgShowLoading          = 0;
	/**
	 * Hide codes pair with the show code before them: 0 and 1 for creating, 2 and 3 for deleting,
	 * 4 and 5 for renaming; handleMessage reloads the groups and rebuilds the rows on each hide
	 * code.
	 */
	public final int msgHideLoading          = 1;
	public final int msgShowDeleteProgress   = 2;
	public final int msgHideDeleteProgress   = 3;
	public final int msgShowRenameProgress   = 4;
	public final int msgHideRenameProgress   = 5;

	/**
	 * The three show and hide pairs make the same progress-bar calls; they differ only in which
	 * message code handleMessage maps to them.
	 */
	public static void showLoading(EditGroupActivity activity) {
		activity.showProgressBar();
	}

	public static void hideLoading(EditGroupActivity activity) {
		activity.hideProgressBar();
	}

	public static void showDeleteProgress(EditGroupActivity activity) {
		activity.showProgressBar();
	}

	public static void hideDeleteProgress(EditGroupActivity activity) {
		activity.hideProgressBar();
	}

	public static void showRenameProgress(EditGroupActivity activity) {
		activity.showProgressBar();
	}

	public static void hideRenameProgress(EditGroupActivity activity) {
		activity.hideProgressBar();
	}

	/*
	 * data
	 */
	public JSONArray groups = new JSONArray();
	/**
	 * Row views that populateGroups builds for the groups, not including the add row; the list is
	 * cleared and refilled on each rebuild, and each view carries its group id and name as tags.
	 */
	public List<View> groupViews = Collections.synchronizedList(new ArrayList<View>());

	/*
	 * handler
	 */
	public Handler handler = null;

	/**
	 * Empty means no row is in edit mode. Rows are compared to this by value.
	 */
	public String selectedGroupId = "";
	/**
	 * Used in the delete confirmation title; GroupSelectListener sets it together with
	 * selectedGroupId, and a rename clears both once its post returns.
	 */
	public String selectedGroupName = "";

	/*
	 * 配置畫面上所有群組
	 */
	public void populateGroups() {
		// Must run on the UI thread because it removes and creates views; the handler and the
		// click listeners call it there.
		RelativeLayout groupView = (RelativeLayout)findViewById(R.id.groups);

		/*
		 * 清除已有的群組
		 */
		for (int gi = 0; gi < groupView.getChildCount(); gi++) {
			try {
				RelativeLayout group = (RelativeLayout)groupView.getChildAt(gi);
				group.removeAllViews();
			} catch (ClassCastException e) {
				// ignore
			}
		}

		groupView.removeAllViews();
		// Keeps groupViews matching the rows that are about to be rebuilt.
		groupViews.clear();

		/*
		 * 決定排版常數
		 */
		int maxScreenSize = getWindowManager().getDefaultDisplay().getWidth();
		int minScreenSize = getWindowManager().getDefaultDisplay().getHeight();
		// Row height is a tenth of the larger display side, so a 1080 by 1920 display gives 192
		// pixels in either orientation.
		int screenSize = (maxScreenSize > minScreenSize) ? (maxScreenSize / 10) : (minScreenSize / 10);

		/*
		 * 放一個加號
		 */
		RelativeLayout addGroup = new RelativeLayout(this);
		RelativeLayout.LayoutParams addGroupLayoutParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				screenSize);
		addGroup.setLayoutParams(addGroupLayoutParams);
		// The add row takes id 100 so the group rows below can chain their BELOW rules from it.
		addGroup.setId(100);

		RelativeLayout.LayoutParams aLayoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		aLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		aLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		aLayoutParams.leftMargin = 10;

		ImageView button = new ImageView(this);
		RelativeLayout.LayoutParams bLayoutParams = new RelativeLayout.LayoutParams(Utility.GetDP(this, 30),
				Utility.GetDP(this, 30));
		bLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		bLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		bLayoutParams.setMargins(Utility.GetDP(this, 20), 0, 0, 0);
		button.setLayoutParams(bLayoutParams);

		button.setImageResource(R.drawable.control_add_50p);
		// Asks for a name in a dialog; OK starts a thread that posts the name, an empty camera
		// list and method_type POST to the groups URL.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(EditGroupActivity.this);

				alert.setTitle(getString(R.string.InputGroupName));

				// Set an EditText view to get user input
				final EditText input = new EditText(EditGroupActivity.this);

				input.setInputType(InputType.TYPE_CLASS_TEXT);
				alert.setView(input);
				alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						Runnable updateThread = new Runnable() {
							@Override
							public void run() {

								String oldName = input.getText().toString();

								// An empty name ends the thread before any message is sent, so no
								// progress bar shows and the list is not rebuilt.
								if (oldName.length() <= 0) {
									return;
								}

								handler.sendEmptyMessage(msgShowLoading);

								String url = GalmevelAPI.get_restful_api_url("groups");

								String[] key = {
										"name"
										, "cameras"
										, "method_type"
								};

								String[] value = {
										oldName
										, "[]"
										, "POST"
								};

								try {
									String post = (String) HttpClient.HTTPPost(url, key, value, 5000, 10000, new String());

									// request_group_list is called before msgHideLoading is sent,
									// so the get_group_list call in handleMessage comes after it.
									doUpdateDeviceListThread.request_group_list();

									handler.sendEmptyMessage(msgHideLoading);

								} catch (Exception e) {
									// A failed request still sends the hide code, so the progress
									// bar goes away and the rows are rebuilt from the current
									// list.
									handler.sendEmptyMessage(msgHideLoading);
								}
							}
						};

						new Thread(updateThread).start();
					}
				});
				alert.setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				alert.show();
			}
		});
		addGroup.addView(button);

		TextView aButton = new TextView(this);
		RelativeLayout.LayoutParams cLayoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		cLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		cLayoutParams.setMargins(Utility.GetDP(this, 80), 0, 0, 0);
		aButton.setLayoutParams(cLayoutParams);
		aButton.setText(getString(R.string.CreateNewGroup));
		aButton.setTextColor(Color.GRAY);
		aButton.setTextSize(15);
		addGroup.addView(aButton);

		groupView.addView(addGroup);

		/*
		 * 配置所有群組
		 */
		int idCounter = addGroup.getId() + 1; // 第一個ID 固定留給新增群組那一列
		for (int gi = 0; gi < this.groups.length(); gi++) {
			String id, name;
			try {
				id = this.groups.getJSONObject(gi).getString("id");
				name = this.groups.getJSONObject(gi).getString("name");
			} catch (Exception e) {
				// An entry without a string id or name is skipped without using up an id, so the
				// next row still sits below the last row added.
				continue;
			}

			/*
			 * 群組本體
			 */
			RelativeLayout group = new RelativeLayout(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
					screenSize);
			layoutParams.addRule(RelativeLayout.BELOW, idCounter - 1);
			group.setLayoutParams(layoutParams);
			group.setId(idCounter);

			ImageView button0 = new ImageView(this);
			RelativeLayout.LayoutParams button0LayoutParams = new RelativeLayout.LayoutParams(Utility.GetDP(this, 30),
					Utility.GetDP(this, 30));
			button0LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			button0LayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			button0LayoutParams.setMargins(Utility.GetDP(this, 20), 0, 0, 0);
			button0.setLayoutParams(button0LayoutParams);

			// Only the row whose id equals selectedGroupId gets the delete handler; every other
			// row gets a plain icon with no click action.
			if (id.equals(this.selectedGroupId)) {
				button0.setImageResource(R.drawable.icon_menu_tra);
				button0.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder alert = new AlertDialog.Builder(EditGroupActivity.this);

						// The title uses selectedGroupName, the name stored when this row was
						// selected.
						alert.setTitle(String.format(getString(R.string.DeleteGroupConfirm), selectedGroupName));

						alert.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								Runnable updateThread = new Runnable() {
									@Override
									public void run() {

										handler.sendEmptyMessage(msgShowDeleteProgress);

										// The URL is built from selectedGroupId when the thread
										// runs; a delete does not clear the selection.
										String url = GalmevelAPI.get_restful_api_url("groups/" + selectedGroupId);

										String[] key = {
												"method_type"
										};

										String[] value = {
												"DELETE"
										};

										try {
											String post = (String) HttpClient.HTTPPost(url, key, value, 5000, 10000, new String());

											doUpdateDeviceListThread.request_group_list();

											handler.sendEmptyMessage(msgHideDeleteProgress);

										} catch (Exception e) {
											handler.sendEmptyMessage(msgHideDeleteProgress);
										}
									}
								};

								new Thread(updateThread).start();
							}
						});
						alert.setNegativeButton(getString(R.string.No),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						alert.show();
					}
				});
			} else {
				button0.setImageResource(R.drawable.control_group_01);
			}
			group.addView(button0);

			EditText aTextEdit = null;
			// The selected row shows its name in an EditText so it can be changed; other rows show
			// a TextView, and both are half the display width wide.
			if (id.equals(this.selectedGroupId)) {
				aTextEdit = new EditText(this);
				RelativeLayout.LayoutParams aLayoutParams2 = new RelativeLayout.LayoutParams(maxScreenSize/2,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				aLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				aLayoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
				aLayoutParams2.setMargins(Utility.GetDP(this, 80), 0, 0, 0);
				aTextEdit.setLayoutParams(aLayoutParams2);
				aTextEdit.setText(name);
				aTextEdit.setTextColor(Color.GRAY);
				aTextEdit.setTextSize(15);
				group.addView(aTextEdit);

			} else {
				TextView aButton2 = new TextView(this);
				RelativeLayout.LayoutParams aLayoutParams2 = new RelativeLayout.LayoutParams(maxScreenSize/2,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				aLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				aLayoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
				aLayoutParams2.setMargins(Utility.GetDP(this, 80), 0, 0, 0);
				aButton2.setLayoutParams(aLayoutParams2);
				aButton2.setText(name);
				aButton2.setTextColor(Color.GRAY);
				aButton2.setTextSize(15);
				group.addView(aButton2);
			}

			ImageView button2 = new ImageView(this);
			RelativeLayout.LayoutParams button2LayoutParams = new RelativeLayout.LayoutParams(Utility.GetDP(this, 30),
					Utility.GetDP(this, 30));
			button2LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			button2LayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			button2LayoutParams.setMargins(0, 0, Utility.GetDP(this, 20), 0);
			button2.setLayoutParams(button2LayoutParams);

			// The accept icon hands this row's EditText to EditNameListener, which reads the new
			// name from it; the edit icon on other rows selects that row instead.
			if (id.equals(this.selectedGroupId)) {
				button2.setImageResource(R.drawable.icon_accept_50p_01);
				button2.setOnClickListener(new EditNameListener(aTextEdit));
			} else {
				button2.setImageResource(R.drawable.icon_menu_edit);
				button2.setOnClickListener(new GroupSelectListener(id, name));
			}
			group.addView(button2);

			// The tags let code that holds a row view read back its group id and name.
			group.setTag(R.id.GROUP_ID_KEY, id);
			group.setTag(R.id.GROUP_NAME_KEY, name);
			groupView.addView(group);
			groupViews.add(group);

			idCounter++;
		}
	}

	/*
	 * 當設備改變螢幕方向時，需要修改佈局
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rebuilding recomputes the row height and text width from the new display size.
		populateGroups(); // re-populate UI
	}

	/*
	 * onCreate時設定導覽列，載入群組清單並配置畫面
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_group);

		SimpleNavigationBar navigationBar = (SimpleNavigationBar) findViewById(R.id.edit_group_nav_bar);
		navigationBar.initialize(this);
		navigationBar.setTitle(getString(R.string.EditGroups));
		navigationBar.enableCancelButton();

		// Created in onCreate, so it handles messages on the UI thread; the request threads only
		// post codes to it and leave all view work here.
		handler = new Handler() {
			public void handleMessage(Message msg)
			{
				if (Thread.currentThread().isInterrupted())
					return;

				switch (msg.what)
				{
				case msgShowLoading:
					showLoading(EditGroupActivity.this);
					break;

				case msgHideLoading:
					hideLoading(EditGroupActivity.this);
					// Each hide code reloads groups before rebuilding so that created, deleted or
					// renamed groups show up.
					groups = doUpdateDeviceListThread.get_group_list();
					populateGroups();
					break;

				case msgShowDeleteProgress:
					showDeleteProgress(EditGroupActivity.this);
					break;

				case msgHideDeleteProgress:
					hideDeleteProgress(EditGroupActivity.this);
					groups = doUpdateDeviceListThread.get_group_list();
					populateGroups();
					break;

				case msgShowRenameProgress:
					showRenameProgress(EditGroupActivity.this);
					break;

				case msgHideRenameProgress:
					hideRenameProgress(EditGroupActivity.this);
					groups = doUpdateDeviceListThread.get_group_list();
					populateGroups();
					break;

				default:
					break;
				}
			}
		};

		/*
		 * get groups
		 */
		this.groups = doUpdateDeviceListThread.get_group_list();

		/*
		 * populate UI
		 */
		this.populateGroups();
	}

	/**
	 * Selecting a row only changes selectedGroupId and selectedGroupName and rebuilds; a row that
	 * was in edit mode returns to normal, and unsaved text in its field is dropped.
	 */
	public class GroupSelectListener implements View.OnClickListener {

		public String groupId;
		public String groupName;

		public GroupSelectListener(String id, String name) {
			this.groupId = id;
			this.groupName = name;
		}

		public void onClick(View v) {

			selectedGroupId = this.groupId;
			selectedGroupName = this.groupName;
			populateGroups();
		}
	}

	/**
	 * Holds the EditText of the selected row; its text is read on the request thread after OK is
	 * pressed, not when the listener is built.
	 */
	public class EditNameListener implements View.OnClickListener {

		public EditText editText;

		public EditNameListener(EditText e) {
			editText = e;
		}

		public void onClick(View v) {

			AlertDialog.Builder alert = new AlertDialog.Builder(EditGroupActivity.this);

			alert.setTitle(getString(R.string.ChangeName));

			alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/*
					 * request name change
					 */
					Runnable updateThread = new Runnable() {
						@Override
						public void run() {

							String oldName = editText.getText().toString();

							if (oldName.length() <= 0) {
								return;
							}

							handler.sendEmptyMessage(msgShowRenameProgress);

							String url = GalmevelAPI.get_restful_api_url("groups/" + selectedGroupId);

							try {
								// The group's current member ids, as doUpdateDeviceListThread
								// reports them, are sent back together with the new name.
								JSONArray group_id_array = doUpdateDeviceListThread.get_group_member_ids(selectedGroupId);

								// The body holds name, method_type and one cameras[i][id] entry
								// per member id; with three members the arrays have five entries,
								// the last three keyed cameras[0][id] to cameras[2][id].
								String[] key = new String[group_id_array.length() + 2];
								String[] value = new String[group_id_array.length() + 2];

								int k = 0, v = 0;
								key[k++] = "name";
								value[v++] = oldName;

								key[k++] = "method_type";
								value[v++] = "PUT";

								for (int index = 0; index < group_id_array.length(); index++) {
									key[k++] = String.format("cameras[%d][id]", index);
									value[v++] = group_id_array.getString(index);
								}

								String post = (String) HttpClient.HTTPPost(url, key, value, 5000, 10000, new String());

								// The selection is cleared only after the post returns, so if the
								// post throws, the row is still in edit mode when the list is
								// rebuilt.
								selectedGroupId = "";
								selectedGroupName = "";

								doUpdateDeviceListThread.request_group_list();

								handler.sendEmptyMessage(msgHideRenameProgress);

							} catch (Exception e) {
								handler.sendEmptyMessage(msgHideRenameProgress);
							}
						}
					};

					new Thread(updateThread).start();
				}
			});
			alert.setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();

		}
	}
}
