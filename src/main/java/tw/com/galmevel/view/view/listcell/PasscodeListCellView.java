/*
 * Builds and binds one passcode list row from the row_passcode layout: an icon, content text with
 * optional detail and description, a status shown as text or as an icon, numpad and QR markers,
 * and edit, share and delete buttons revealed by swiping. It is a holder rather than a View.
 * Callers chain the setters, each of which stores its value and rebinds the affected part at once,
 * then take the inflated view from create(), which reapplies every stored value. Row taps go to an
 * optional click or long-click listener, while the swipe buttons report through ListCellCallback
 * only when the swipe layout is fully open.
 */
package tw.com.galmevel.view.view.listcell;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.view.MySwipeLayout;

public class PasscodeListCellView {

    /**
     * Receives the three swipe-button actions; onEditClick shows when they fire.
     */
    public interface ListCellCallback {
        void onEditClicked();
        void onShareClicked();
        void onDeleteClicked();
    }

    public View rootView;
    // left part
    public ImageView iconImageView;
    public TextView contentTextView;
    public TextView detailTextView;
    public TextView descriptionTextView;
    // right part
    public TextView statusTextView;
    public ImageView statusIconView;
    public ImageView numpadIcon;
    public ImageView qrIcon;
    // container
    public RelativeLayout container;
    // swipe layout
    public MySwipeLayout swipeLayout;
    public ImageView editButton;
    public ImageView shareButton;
    public ImageView deleteButton;

    public boolean bigIcon;
    public boolean statusIsIcon;
    public boolean statusUnderline;
    public boolean hasDetail;
    public boolean hasDescription;

    public int backgroundColor;
    public int contentColor;
    public int statusColor;
    public int statusSize;

    /**
     * -1 means no resource has been chosen: bindIcon then leaves the icon view untouched, and
     * bindStatus keeps the status icon's current image.
     */
    public int iconRes;
    public int statusIconRes;

    public String contentText;
    public String detailText;
    public String descriptionText;
    public String statusText;

    public Context context;

    public PasscodeListCellView.ListCellCallback callback;
    public View.OnClickListener clickListener;
    public View.OnLongClickListener longClickListener;

    /**
     * Clears both flags, so bindContent hides detail and description; their stored text is kept
     * but goes unused while the flags are false.
     */
    public PasscodeListCellView setContentText(String contentText) {
        this.hasDetail = false;
        this.hasDescription = false;
        this.contentText = contentText;

        bindContent(hasDetail, hasDescription, contentColor, contentText, detailText, descriptionText);
        return this;
    }

    /**
     * Turns on detail only. descriptionText keeps its earlier value, which is null until the
     * three-argument form sets it, but it stays hidden.
     */
    public PasscodeListCellView setContentText(String contentText, String detailText) {
        this.hasDetail = true;
        this.hasDescription = false;

        this.contentText = contentText;
        this.detailText = detailText;

        bindContent(hasDetail, hasDescription, contentColor, contentText, detailText, descriptionText);
        return this;
    }

    public PasscodeListCellView setContentText(String contentText, String detailText, String descriptionText) {
        this.hasDetail = true;
        this.hasDescription = true;

        this.contentText = contentText;
        this.detailText = detailText;
        this.descriptionText = descriptionText;

        bindContent(hasDetail, hasDescription, contentColor, contentText, detailText, descriptionText);
        return this;
    }

    /**
     * The row is inflated with a null parent, so the root's layout_ attributes from the XML are
     * ignored. The constructor then sets defaults, finds each child view and wires click handling;
     * descriptionText is left null.
     */
    public PasscodeListCellView(Context context, LayoutInflater inflater) {

        this.context = context;
        rootView = inflater.inflate(R.layout.row_passcode, null);

        callback = null;

        this.bigIcon = true;
        this.statusIsIcon = false;
        this.hasDetail = false;
        this.hasDescription = false;

        this.iconRes = -1;
        this.statusIconRes = -1;
        this.contentText = "";
        this.detailText = "";
        this.statusText = "";

        this.clickListener = null;
        this.longClickListener = null;

        // initial color
        this.contentColor = this.context.getResources().getColor(R.color.galmevel_blue);
        this.statusColor = this.context.getResources().getColor(R.color.galmevel_blue);
        this.backgroundColor = this.context.getResources().getColor(R.color.lightest_grey);
        // Passed to TextView.setTextSize, which reads the value as scaled pixels.
        this.statusSize = 16;


        iconImageView = (ImageView) rootView.findViewById(R.id.list_content_icon);

        contentTextView = (TextView) rootView.findViewById(R.id.list_content_text);
        detailTextView = (TextView) rootView.findViewById(R.id.list_content_detail);
        descriptionTextView = (TextView) rootView.findViewById(R.id.list_content_description);

        statusTextView = (TextView) rootView.findViewById(R.id.list_content_status);
        statusIconView = (ImageView) rootView.findViewById(R.id.list_content_status_icon);

        container = (RelativeLayout) rootView.findViewById(R.id.list_content_container);


        swipeLayout = (MySwipeLayout) rootView.findViewById(R.id.list_content_swipelayout);
        editButton = (ImageView) rootView.findViewById(R.id.list_content_edit);
        shareButton = (ImageView) rootView.findViewById(R.id.list_content_share);
        deleteButton = (ImageView) rootView.findViewById(R.id.list_content_delete);


        numpadIcon = (ImageView) rootView.findViewById(R.id.passcode_row_numpad_icon);
        qrIcon = (ImageView) rootView.findViewById(R.id.passcode_row_qr_icon);


        // Initialize swipe function [START]
        LinearLayout contentRelativeLayout = (LinearLayout) rootView.findViewById(R.id.list_content_relativeLayout);
        // Taps on the content area and on the root both reach the same clickListener and
        // longClickListener.
        contentRelativeLayout.setOnClickListener((view -> onRowClick(view) ));
        contentRelativeLayout.setOnLongClickListener(view -> onRowLongClick(view));

        rootView.setOnClickListener((view -> onRootClick(view) ));
        rootView.setOnLongClickListener(view -> onRootLongClick(view));

        editButton.setOnClickListener((view -> onEditClick(view) ));
        shareButton.setOnClickListener((view -> onShareClick(view) ));
        deleteButton.setOnClickListener((view -> onDeleteClick(view) ));
        // Initialize swipe function [END]
    }

    private void onRowClick(View view) {
        if (this.clickListener != null) {
            clickListener.onClick(view);
        }
    }

    /**
     * Returns false when no listener is set, so the long press is reported as not handled.
     */
    private boolean onRowLongClick(View view) {
        if (longClickListener != null) {
            return longClickListener.onLongClick(view);
        }
        return false;
    }

    private void onRootClick(View view) {
        if (this.clickListener != null) {
            clickListener.onClick(view);
        }
    }

    private boolean onRootLongClick(View view) {
        if (longClickListener != null) {
            return longClickListener.onLongClick(view);
        }
        return false;
    }

    /**
     * Fires only when a callback is set and the swipe layout is fully Open, so a tap while the
     * layout is closed or mid-swipe is dropped. Share and delete follow the same rule.
     */
    private void onEditClick(View view) {
        if (this.callback != null && isOpen()) {
            this.callback.onEditClicked();
        }
    }
    private void onShareClick(View view) {
        if (this.callback != null && isOpen()) {
            this.callback.onShareClicked();
        }
    }
    private void onDeleteClick(View view) {
        if (this.callback != null && isOpen()) {
            this.callback.onDeleteClicked();
        }
    }

    public void close() {
        this.swipeLayout.close();

    }

    /**
     * Reapplies every stored value before returning rootView. This makes values that no setter
     * bound, such as setStatusSize, reach the views.
     */
    public View create() {

        bindIcon(iconRes, bigIcon);
        bindContent(hasDetail, hasDescription, contentColor, contentText, detailText, descriptionText);
        bindStatus(statusIsIcon, statusIconRes, statusColor, statusSize, statusText, statusUnderline);
        setContainerBackground(backgroundColor);

        return rootView;
    }

    public ImageView getIconImageView() {
        return iconImageView;
    }


    public TextView getStatusTextView() {
        return statusTextView;
    }

    /**
     * True only for SwipeLayout.Status.Open; a partly dragged layout counts as not open.
     */
    public boolean isOpen() {
        return (swipeLayout.getOpenStatus() == SwipeLayout.Status.Open);
    }

    public final void setContainerBackground(int backgroundColor) {
        container.setBackgroundColor(backgroundColor);
    }

    public void open() {
        swipeLayout.open();
    }

    // shows detail and description only when present; otherwise the content text fills the row
    public final void bindContent(boolean hasDetail, boolean hasDescription, int contentColor, String contentText, String detailText, String descriptionText) {

        // With detail, the content gets fresh params that fill the width and wrap the height,
        // which clears the fixed height and margins set by the other branch. Without detail, the
        // content text is set to 18 sp, given a fixed height of 56 units through Utility.GetPX,
        // and its margins are zeroed. That branch casts the existing params, so the text view's
        // parent must be a LinearLayout.
        if (hasDetail) {

            contentTextView.setTextColor(contentColor);
            contentTextView.setText(contentText);
            detailTextView.setText(detailText);
            detailTextView.setVisibility(View.VISIBLE);

            if (hasDescription) {
                descriptionTextView.setText(descriptionText);
                descriptionTextView.setVisibility(View.VISIBLE);
            } else {
                descriptionTextView.setVisibility(View.GONE);
            }

            contentTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            contentTextView.setTextColor(contentColor);
            contentTextView.setText(contentText);
            contentTextView.setTextSize(18);
            detailTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);

            int height = Utility.GetPX(context, 56);
            ((LinearLayout.LayoutParams)contentTextView.getLayoutParams()).height = height;
            ((LinearLayout.LayoutParams)contentTextView.getLayoutParams()).setMargins(0,0, 0, 0);
            contentTextView.requestLayout();
        }

    }

    public final void bindIcon(int iconRes, boolean bigIcon) {

        // With -1, nothing changes, not even the size. For example, calling useSmallIcon() before
        // setIcon(res) stores bigIcon as false, and the later setIcon then binds a 24-unit square;
        // with the default bigIcon of true it binds a 40-unit square.
        if (iconRes != -1) {
            // ICON
            if (bigIcon) {
                int width = Utility.GetPX(context, 40);
                iconImageView.getLayoutParams().width = width;
                iconImageView.getLayoutParams().height = width;
                iconImageView.requestLayout();
            } else {
                int width = Utility.GetPX(context, 24);
                iconImageView.getLayoutParams().width = width;
                iconImageView.getLayoutParams().height = width;
                iconImageView.requestLayout();
            }
            iconImageView.setImageResource(iconRes);
        }
    }

    public final void bindStatus(boolean statusIsIcon, int statusIconRes, int statusColor, int statusSize, String statusText, boolean statusUnderline) {

        // Icon mode hides the text view, and text mode hides the icon and applies colour, size and
        // text, so the two status forms never show together.
        if (statusIsIcon) {
            statusTextView.setVisibility(View.GONE);
            statusIconView.setVisibility(View.VISIBLE);

            if (statusIconRes != -1) {
                statusIconView.setImageResource(statusIconRes);
            }

        } else {
            statusTextView.setVisibility(View.VISIBLE);
            statusIconView.setVisibility(View.GONE);
            statusTextView.setTextColor(statusColor);
            statusTextView.setTextSize(statusSize);

            // The UnderlineSpan runs from index 0 to the length, underlining the whole status; for
            // a 7-character text that is 0 to 7.
            if (statusUnderline) {
                SpannableString spanText = new SpannableString(statusText);
                spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), 0);
                statusTextView.setText(spanText);
            } else {
                statusTextView.setText(statusText);
            }
        }
    }

    /**
     * Colours the container view rather than rootView.
     */
    public PasscodeListCellView setBackgroundColor(int backGroundColor) {
        this.backgroundColor = backGroundColor;
        setContainerBackground(this.backgroundColor);
        return this;
    }

    public PasscodeListCellView setContentColor(int contentColor) {
        this.contentColor = contentColor;
        bindContent(hasDetail, hasDescription, contentColor, contentText, detailText, descriptionText);
        return this;
    }

    public PasscodeListCellView setIcon(int iconRes) {
        this.iconRes = iconRes;
        bindIcon(iconRes, bigIcon);
        return this;
    }

    /**
     * Callback for the swipe buttons; with null, their taps do nothing.
     */
    public void setListener(ListCellCallback callback) {
        this.callback = callback;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Rebinds the whole status; the colour shows only in text mode.
     */
    public PasscodeListCellView setStatusColor(int statusColor) {
        this.statusColor = statusColor;
        bindStatus(statusIsIcon, statusIconRes, statusColor, statusSize, statusText, statusUnderline);
        return this;
    }

    public PasscodeListCellView setStatusIcon(int statusIconRes) {
        this.statusIsIcon = true;
        this.statusIconRes = statusIconRes;
        bindStatus(statusIsIcon, statusIconRes, statusColor, statusSize, statusText, statusUnderline);
        return this;
    }


    /**
     * Only stores the size. It reaches the view on the next bindStatus, called from create() or
     * from any other status setter.
     */
    public PasscodeListCellView setStatusSize(int statusSize) {
        this.statusSize = statusSize;
        return this;
    }


    /**
     * Switches to text mode and hides any status icon set earlier; setStatusIcon does the reverse.
     */
    public PasscodeListCellView setStatusText(String statusText) {
        this.statusIsIcon = false;

        this.statusText = statusText;
        bindStatus(statusIsIcon, statusIconRes, statusColor, statusSize, statusText, statusUnderline);
        return this;
    }

    public PasscodeListCellView setStatusUnderline(boolean underLine) {
        this.statusUnderline = underLine;
        bindStatus(statusIsIcon, statusIconRes, statusColor, statusSize, statusText, statusUnderline);
        return this;
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden marker takes no space in the row;
     * showQRCodeIcon does the same.
     */
    public void showNumpadIcon(boolean show) {
        numpadIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showQRCodeIcon(boolean show) {
        qrIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebinds at once with the stored iconRes, so the size change takes effect now only if an icon
     * is already set.
     */
    public PasscodeListCellView useBigIcon() {
        this.bigIcon = true;
        bindIcon(iconRes, bigIcon);
        return this;
    }

    public PasscodeListCellView useSmallIcon() {
        bigIcon = false;
        bindIcon(iconRes, bigIcon);
        return this;
    }

}
