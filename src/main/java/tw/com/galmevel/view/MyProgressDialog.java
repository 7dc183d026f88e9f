package tw.com.galmevel.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog: a spinner that the user cannot cancel while a request runs.
 */
public class MyProgressDialog extends ProgressDialog {

    public MyProgressDialog(Context context) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
