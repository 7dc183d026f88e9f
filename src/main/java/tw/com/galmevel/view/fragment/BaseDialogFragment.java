/*
 * A dialog base class whose show() prints and swallows any exception from DialogFragment.show, so
 * a failed display never reaches the caller.
 */
package tw.com.galmevel.view.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public abstract class BaseDialogFragment extends DialogFragment {
    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
