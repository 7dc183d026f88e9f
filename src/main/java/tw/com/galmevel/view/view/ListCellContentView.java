/*
 * Inflates one list row and hands out its icon and three text views, so callers can chain settings
 * and then take the row's root view from create(). Every setter changes the inflated views at once
 * and returns the same wrapper. Only the root view can take a click listener.
 */
package tw.com.galmevel.view.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;

/**
 * Builder-style wrapper around the inflated row_list_content (icon, one or two text lines and a
 * status text), the plain row of lists without swipe buttons; same calls as PasscodeListCellView.
 */
public class ListCellContentView {

    public Context context;
    public View rootView;
    public ImageView iconImageView;
    public TextView contentTextView;
    public TextView detailTextView;
    public TextView statusTextView;

    public ListCellContentView(Context context, LayoutInflater inflater) {
        this.context = context;
        // With a null parent the root's own layout attributes are dropped. The icon's layout
        // params still come from its parent inside the row, so setIconSize can resize them.
        rootView = inflater.inflate(R.layout.row_list_content, null);
        iconImageView = (ImageView) rootView.findViewById(R.id.list_content_icon);
        contentTextView = (TextView) rootView.findViewById(R.id.list_content_text);
        detailTextView = (TextView) rootView.findViewById(R.id.list_content_detail);
        statusTextView = (TextView) rootView.findViewById(R.id.list_content_status);
    }

    public ListCellContentView useBigIcon() {
        return setIconSize(40);
    }

    public ListCellContentView useSmallIcon() {
        return setIconSize(24);
    }

    /**
     * Sets width and height to the same converted size, so the icon is always square; for example,
     * useBigIcon asks for 40 dp on each side.
     */
    private ListCellContentView setIconSize(int dp) {
        int width = Utility.GetDP(context, dp);
        iconImageView.getLayoutParams().width = width;
        iconImageView.getLayoutParams().height = width;
        return this;
    }

    public ListCellContentView setContentColor(int color) {
        contentTextView.setTextColor(color);
        return this;
    }

    public ListCellContentView setStatusColor(int color) {
        statusTextView.setTextColor(color);
        return this;
    }

    /** In sp. */
    public ListCellContentView setStatusSize(int size) {
        statusTextView.setTextSize(size);
        return this;
    }

    public ListCellContentView setIcon(int iconRes) {
        iconImageView.setImageResource(iconRes);
        return this;
    }

    /**
     * The one-line form hides the detail with GONE, so it takes no space. The order of calls
     * matters: this call after the two-line form hides a detail that was shown.
     */
    public ListCellContentView setContentText(String contentText) {
        contentTextView.setText(contentText);
        detailTextView.setVisibility(View.GONE);
        return this;
    }

    /**
     * Shows the detail again, so a reused row can switch back from the one-line form.
     */
    public ListCellContentView setContentText(String contentText, String detailText) {
        contentTextView.setText(contentText);
        detailTextView.setText(detailText);
        detailTextView.setVisibility(View.VISIBLE);
        return this;
    }

    public ListCellContentView setStatusText(String statusText) {
        statusTextView.setText(statusText);
        return this;
    }

    /** Underlines the status, which marks a row whose alias can be edited. */
    public ListCellContentView setStatusUnderline(boolean underline) {
        if (underline) {
            // OR-ing the flag in and masking it out with AND-NOT leave all other paint flags, such
            // as anti-aliasing, as they were.
            statusTextView.setPaintFlags(statusTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            statusTextView.setPaintFlags(statusTextView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
        return this;
    }

    /**
     * Returns the same root on every call; each wrapper builds only one row.
     */
    public View create() {
        return rootView;
    }

    /**
     * The listener goes on the whole row, not on the icon or a text view.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        rootView.setOnClickListener(listener);
    }
}
