/*
 * A screen for changing the account password, with old, new and repeat fields. Done checks the
 * fields on the UI thread. It then posts them to the password endpoint on a new thread. That
 * thread reports back through handler messages, which show and hide a progress dialog. On success
 * the new password is saved through UserData and the screen closes; otherwise the server's reply
 * is shown as an alert.
 */
package tw.com.galmevel.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.amplitude.api.Amplitude;

public class ChangePasswordActivity extends AppCompatActivity
{
	/**
	 * The worker thread sends these codes as handler messages: LOADING first, then exactly one of
	 * OK or FAILED.
	 */
	public static final int CHANGE_PASSWORD_LOADING	= 0;
	public static final int CHANGE_PASSWORD_OK			= 1;
	public static final int CHANGE_PASSWORD_FAILED		= 2;
	/**
	 * Stays null until the first LOADING message creates it, so onKeyDown and onDestroy must allow
	 * for null.
	 */
	public					 MyProgressDialog progressDialog		= null;
	public					 Handler					handler					= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		
		ImageView imageCancel = findViewById(R.id.cancel);
		imageCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
		
		ImageView imageDone = findViewById(R.id.done);
		imageDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				changePassword();
			}
		});
		
		// Built without a Looper argument, so it runs on the thread calling onCreate, the main
		// thread. One worker sends its messages in order, so the dialog made on LOADING exists
		// before OK or FAILED hides it.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (Thread.currentThread().isInterrupted())
					return;
				
				switch (msg.what)
				{
					case CHANGE_PASSWORD_LOADING:
						progressDialog = new MyProgressDialog(ChangePasswordActivity.this);
						progressDialog.show();
						break;
					
					case CHANGE_PASSWORD_OK:
						progressDialog.hide();
						progressDialog.dismiss();
						EditText new_password = findViewById(R.id.new_password);
						// The new password is read again from the field when the reply arrives,
						// not taken from the value that was sent.
						UserData.set_password(new_password.getText().toString());
						UserData.save_user_data(ChangePasswordActivity.this);
						finish();
						break;
					
					case CHANGE_PASSWORD_FAILED:
						progressDialog.hide();
						progressDialog.dismiss();
						// A screen destroyed meanwhile (e.g. rotated) can no longer show a dialog.
						if (!isDestroyed())
							Dialog.alertDialog((String) msg.obj, ChangePasswordActivity.this, null);
						break;
				}
			}
		};
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// While a request's dialog is showing, Back does nothing. Before any request,
			// progressDialog is null and isShowing throws, so the catch closes the screen instead.
			case KeyEvent.KEYCODE_BACK:
				try
				{
					if (progressDialog.isShowing() == false)
						finish();
				}
				catch (Exception ex)
				{
					finish();
				}
				return (false);
		}
		
		// Every key other than Back is passed to super.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// The dialog of a request still running goes with the screen; its reply still stores the
		// new password.
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// With this class the events are "Stop_ChangePasswordActivity" here and
		// "Start_ChangePasswordActivity" in onResume.
		String className = this.getClass().getSimpleName();
		Amplitude.getInstance().logEvent("Stop_" + className);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		String className = this.getClass().getSimpleName();
		Amplitude.getInstance().logEvent("Start_" + className);
	}
	
	/**
	 * The checks run in order: old password empty, new password empty, repeat mismatch. The first
	 * failure shows its alert and returns without starting a request.
	 */
	public void changePassword()
	{
		EditText old_password = findViewById(R.id.old_password);
		EditText new_password = findViewById(R.id.new_password);
		EditText repeat_new_password = findViewById(R.id.repeat_new_password);
		String old_passwordString = old_password.getText().toString();
		String new_passwordString = new_password.getText().toString();
		String repeat_new_passwordString = repeat_new_password.getText().toString();
		
		if (old_passwordString.isEmpty() == true)
		{
			Dialog.alertDialog(getResources().getString(R.string.OldPasswordRequired), this, null);
			return;
		}
		
		if (new_passwordString.isEmpty() == true)
		{
			Dialog.alertDialog(getResources().getString(R.string.NewPasswordRequired), this, null);
			return;
		}
		
		if (new_passwordString.equals(repeat_new_passwordString) == false)
		{
			Dialog.alertDialog(getResources().getString(R.string.NewPasswordInconsistent), this, null);
			return;
		}
		
		Runnable changeRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				handler.sendEmptyMessage(CHANGE_PASSWORD_LOADING);
				EditText old_password = findViewById(R.id.old_password);
				EditText new_password = findViewById(R.id.new_password);
				EditText repeat_new_password = findViewById(R.id.repeat_new_password);
				// The runnable reads the fields again instead of capturing the values checked
				// above.
				String old_passwordString = old_password.getText().toString();
				String new_passwordString = new_password.getText().toString();
				String repeat_new_passwordString = repeat_new_password.getText().toString();
				
				String url = GalmevelAPI.get_restful_api_url("user/password");
				String[] parameters = {"old_password", "new_password", "confirm_new_password", "lang"};
				String[] values = {old_passwordString, new_passwordString, repeat_new_passwordString, UserData.get_language()};
				String response = (String) HttpClient.HTTPPost(url, parameters, values, 5000, 50000, new String());
				
				// A null or empty reply counts as success. Any other text is taken as the error
				// message and shown to the user.
				if ((response == null) || (response.length() <= 0))
				{
					handler.sendEmptyMessage(CHANGE_PASSWORD_OK);
				}
				else
				{
					Message msg = new Message();
					msg.what = CHANGE_PASSWORD_FAILED;
					msg.obj = response;
					
					handler.sendMessage(msg);
				}
			}
		};
		
		// Each tap that passes validation starts its own thread.
		new Thread(changeRunnable).start();
	}
}
