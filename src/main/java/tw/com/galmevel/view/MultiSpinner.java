package tw.com.galmevel.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * A spinner that picks several items: a tap opens a list of check boxes, each toggle is
 * reported to the listener at once (one toggle per call), and the spinner shows the picked
 * items' texts. CameraSettingsActivity's "button_group" rows.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    public List<String> items;
    public boolean[] selected;
    public String allText;
    public MultiSpinnerListener listener;
    public AlertDialog dialog;

    public MultiSpinner(Context context) {
        super(context, MODE_DIALOG);
    }

    /** shownText is what the spinner shows until the first change; the listener gets the initial picks once. */
    public void setItems(String allText, String shownText, boolean[] checked, List<String> items, MultiSpinnerListener listener) {
        this.items = items;
        this.allText = allText;
        this.listener = listener;
        selected = checked.clone();
        showText(shownText);
        listener.onItemsSelected(selected);
    }

    public void SetItemState(int index, boolean checked) {
        selected[index] = checked;
        if (dialog != null)
            dialog.getListView().setItemChecked(index, checked);
    }

    @Override
    public void onClick(DialogInterface d, int which, boolean isChecked) {
        selected[which] = isChecked;
        listener.onItemsSelected(selected);
    }

    @Override
    public boolean performClick() {
        dialog = new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> showText(pickedText()))
                .show();
        return true;
    }

    public String pickedText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i])
                text.append(text.length() == 0 ? "" : ", ").append(items.get(i));
        }
        return text.toString();
    }

    public void showText(String text) {
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[]{text}));
    }
}
