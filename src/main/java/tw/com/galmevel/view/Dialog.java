/*
 * Shows alert dialogs through static helpers and, as an activity, pages through notifications read
 * from NotificationMap. On resume it builds the shared static dialogBuilder at the last
 * notification position and shows it. The Prev and Next listeners move the static currentIndex,
 * then update that same builder's title and message and show it again. Close resets the index to 0
 * and finishes the activity, and any key press also finishes it.
 */
package tw.com.galmevel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import java.lang.reflect.Method;

public class Dialog extends Activity {
	/**
	 * Zero-based position of the notification on screen, shared by the listeners through the
	 * static getter and setter; onResume sets it to size-1 and Close resets it to 0.
	 */
	public static int currentIndex;
	/**
	 * Builder created in onResume and reused by Prev and Next, which change its title and message
	 * and show a new dialog from it.
	 */
	public static AlertDialog.Builder dialogBuilder;
	/**
	 * Last dialog shown, kept so onResume can dismiss it before showing a fresh one.
	 */
	private AlertDialog shownDialog;
	
	/**
	 * The object is both the builder's Context (so it must be one, or the cast throws) and the
	 * receiver of the OK action. Any failure in the lookup or the call is only logged.
	 */
	public static void alertDialog(String msg, final Object object, final String method)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder((Context) object);
	    builder.setTitle("Galmevel");
	    builder.setMessage(msg);
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try 
                {
                    // getMethod matches only a public method with no parameters, including
                    // inherited ones, so the name must point to such a method.
                    Method m = object.getClass().getMethod(method);
                    m.invoke(object);
                } catch (Exception e) {
					Log.v("dialog", "error");
                }
            }
        });
	    
	    builder.create().show();
	}
	
	/**
	 * Same as above, but the Context is passed separately and an extra Cancel button does nothing
	 * beyond the dialog's own dismissal.
	 */
	public static void alertDialog(String msg, Context context, final Object object, final String method)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle("Galmevel");
	    builder.setMessage(msg);
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                try
                {
                    Method m = object.getClass().getMethod(method);
                    m.invoke(object);
                } catch (Exception e) {
					Log.v("dialog", "error");
				}
			}
		});
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
	    
	    builder.create().show();
	}
	
	public static AlertDialog.Builder getDialogBuilder()
	{
		return dialogBuilder;		
	}
	
	public static int getCurrentIndex()
	{
		return currentIndex;		
	}
	
	public static void setCurrentIndex(int index)
	{
		currentIndex = index;		
	}
	
	/**
	 * The OK listener is empty, so pressing it only closes the dialog.
	 */
	public static void infoDialog(String msg, Object object)
	{
		AlertDialog.Builder infoBuilder = new AlertDialog.Builder((Context) object);
		infoBuilder.setTitle("Galmevel");
		infoBuilder.setMessage(msg);
		infoBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		infoBuilder.create().show();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity sets no content view, so with the title bar removed only the dialog shown
        // in onResume is visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    
    @Override
	public void onResume() {
    
    super.onResume();
	Log.wtf("dialog", "Dialog resume");	
	
    // Pressing a dialog button dismisses the dialog, so this listener always shows a dialog again.
    // If the lookup at index-1 returns null, the unchanged builder is shown and the index stays.
    // Otherwise the index moves back one.
    DialogInterface.OnClickListener prevListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	Log.wtf("dialog", "Try to get notification list at "+String.valueOf(getCurrentIndex()-1));
        	String[] info = NotificationMap.GetNotification(getCurrentIndex()-1);
        	if(info == null)
        	{
        		shownDialog = getDialogBuilder().show();
        		return;
        	}
        	else
        		setCurrentIndex(getCurrentIndex()-1);
        	
        	try
        	{
        		// The title shows a one-based position over the list size, e.g. index 1 of 3 gives
        		// "(2/3) " followed by info[0].
        		String title = "("+String.valueOf(getCurrentIndex()+1)+"/"+String.valueOf(NotificationMap.GetNotificationListSize())+") ";
        		title = title.concat(info[0]);
        		
        		getDialogBuilder().setTitle(title);
        		getDialogBuilder().setMessage(info[1]);
    		
        		shownDialog = getDialogBuilder().show();
        	}
        	catch(Exception e)
        	{
        		// Any failure while rebuilding, such as info having fewer than two entries, closes
        		// the activity.
        		finish();
        	}
        }
    };
    
    // Mirrors the Prev listener but looks up index+1. At the end of the list the current
    // notification is simply shown again.
    DialogInterface.OnClickListener nextListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	Log.wtf("dialog", "Try to get notification list at "+String.valueOf(getCurrentIndex()+1));
        	String[] info = NotificationMap.GetNotification(getCurrentIndex()+1);
        	if(info == null)
        	{
        		shownDialog = getDialogBuilder().show();
        		return;
        	}
        	else
        		setCurrentIndex(getCurrentIndex()+1);
        	try
        	{
        		String title = "("+String.valueOf(getCurrentIndex()+1)+"/"+String.valueOf(NotificationMap.GetNotificationListSize())+") ";
        		title = title.concat(info[0]);
        		
        		getDialogBuilder().setTitle(title);
        		getDialogBuilder().setMessage(info[1]);
        		shownDialog = getDialogBuilder().show();
        	}
        	catch(Exception e)
        	{
        		finish();
        	}
        }
    };
    DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        		// Resets the shared index so it does not keep a stale position after the activity
        		// closes.
        		setCurrentIndex(0);
        		finish();
            }
    };
    // Every key event, including both the down and up of Back, finishes the activity. Returning
    // false leaves the event for the dialog to handle too.
    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener(){
    	@Override
    	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    		finish();
    		return false;
    	}
    };
    // Dismisses the dialog from an earlier resume so a second resume does not leave two dialogs
    // stacked.
    if(shownDialog != null)
    	shownDialog.dismiss();
    int size = NotificationMap.GetNotificationListSize();
    // Starts at the last position, e.g. size 3 gives index 2 and a title of "(3/3) ".
    setCurrentIndex(size-1);
    // With no notifications, or a null lookup below, the method returns before any dialog is
    // built, so nothing is shown.
    if(size == 0)
    	return;
    
    String[] info = NotificationMap.GetNotification(getCurrentIndex());
    if(info  == null)
    	return;
    
    String title = "("+String.valueOf(getCurrentIndex()+1)+"/"+String.valueOf(NotificationMap.GetNotificationListSize())+") ";
    title = title.concat(info[0]);
    
    dialogBuilder = new AlertDialog.Builder(this);

    dialogBuilder.setTitle(title);
    dialogBuilder.setMessage(info[1]);
    dialogBuilder.setPositiveButton("Prev", prevListener);
    dialogBuilder.setNeutralButton("Next", nextListener);
    dialogBuilder.setNegativeButton("Close", closeListener);
    dialogBuilder.setOnKeyListener(keyListener);
    shownDialog = dialogBuilder.show();
	}
}
