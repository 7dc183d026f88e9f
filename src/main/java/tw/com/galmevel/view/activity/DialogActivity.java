/*
 * Keeps one progress dialog per screen, made on the first showProgressBar and reused after; show,
 * hide and query each accept a dialog that is absent or already in the wanted state, and onDestroy
 * hides it first.
 */
package tw.com.galmevel.view.activity;

import android.app.ProgressDialog;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.galmevel.view.MyProgressDialog;

/**
 * Base of the app's screens: a progress dialog that callers show and hide around their requests,
 * and the Up button that closes the screen.
 */
public class DialogActivity extends AppCompatActivity {

    public MyProgressDialog progressDialog = null;

    /**
     * Builds the dialog lazily, then skips show while the activity is finishing, so no dialog
     * opens on a screen that is closing.
     */
    public void showProgressBar() {
        if (progressDialog == null) {
            progressDialog = new MyProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public void hideProgressBar() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean isProgressBarShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public int getScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up button; returning true marks the item handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super, so the dialog's window does not outlive its activity.
        hideProgressBar();
        super.onDestroy();
    }
}
