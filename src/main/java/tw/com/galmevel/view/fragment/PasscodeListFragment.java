/*
 * Shows a device's passcodes in a sectioned list with swipe-to-refresh. onCreateView reads the
 * device arguments, builds a view model for that device id, observes its loading flag and access
 * list, and then requests the passcode, sharing and accountless lists. Each access-list update
 * goes through updateData, which sorts the entries into always, schedule and recurring groups and
 * hands them to the adapter. The adapter flattens the groups into header rows and data rows, adds
 * a dummy row and a spacer, builds each data row from its own view model subscription, and
 * forwards row taps to the host's callback. All row subscriptions share the fragment's
 * CompositeDisposable, which onDestroy clears.
 */
package tw.com.galmevel.view.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.factory.DeviceViewModelFactory;
import tw.com.galmevel.view.util.PasscodeUtil;
import tw.com.galmevel.view.view.MySwipeRefreshLayout;
import tw.com.galmevel.view.view.listcell.PasscodeListCellView;
import tw.com.galmevel.view.viewmodel.PasscodeListCellViewModel;
import tw.com.galmevel.view.viewmodel.PasscodeListFragmentViewModel;

/**
 * Acts as its own pull-to-refresh listener and list scroll listener, so the pull gesture can be
 * switched off while the list is scrolled away from the top.
 */
public class PasscodeListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    public ListView listView;
    public SectionListViewAdapter adapter;
    public MySwipeRefreshLayout refreshLayout;
    public ProgressBar progressBar;
    /**
     * Filled from the arguments bundle in onCreateView under "device_id"; the same id keys the
     * view model.
     */
    public String deviceId;
    public String modelId;
    /**
     * Starts from the "is_online" argument and is replaced later through setGatewayStatus.
     */
    public boolean isOnline;

    /**
     * Only assigned in onCreateView, so refresh can only run after the view has been created.
     */
    public PasscodeListFragmentViewModel viewModel;

    //
    // Callback
    //
    public interface PasscodeListFragmentCallback {
        /**
         * The host activity implements this interface and onAttach picks it up; in this fragment
         * only onClickPasscodeItem is invoked, from a row tap.
         */
        void onShareClicked(final JSONObject content, final Bitmap codeBitmap);
        void onDeleteClicked(final JSONObject content);
        void onClickPasscodeItem(final JSONObject content);
        void onClickAddPasscodeButton();
        void onClickShareButton();
        void onClickCardButton();
    }
    /**
     * Stays null when the attaching context does not implement the interface.
     */
    public PasscodeListFragmentCallback callback = null;

    //
    // SwipeRefreshLayout.OnRefreshListener
    //
    @Override
    public void onRefresh() {
        // Only requests new data; the results come back through the LiveData observers set up in
        // onCreateView.
        this.refresh();
    }

    //
    // AbsListView.OnScrollListener
    //
    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) { }

    /**
     * Switches pull-to-refresh on and off only when the estimated offset crosses 10 px, so the
     * setter is not called on every scroll event.
     */
    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        // Estimates the offset from the list's own top and height. For example, top 0, height 800
        // and first visible position 2 give 1600, which disables refresh; back at position 0 the
        // value is 0, which enables it again.
        int scrollY = -absListView.getTop() + absListView.getFirstVisiblePosition() * absListView.getHeight();

        if (this.refreshLayout.canRefresh()) {
            if (scrollY >= 10) {
                this.refreshLayout.setCanRefresh(false);
            }
        } else {
            if (scrollY < 10) {
                this.refreshLayout.setCanRefresh(true);
            }
        }
    }

    //
    // Data
    //

    public String shareInfo;

    //
    // Update methods
    //

    public void setGatewayStatus(boolean isOnline) {
        // Stores the new state first so that refreshButtonText sees it.
        this.isOnline = isOnline;

        this.refreshButtonText();
    }

    public void refreshButtonText() {

    }

    /**
     * While loading, the centre spinner is shown and the swipe indicator is stopped, so only one
     * progress indicator is visible at a time.
     */
    private void updateLoadingState(Boolean isLoading) {

        if (isLoading) {
            this.progressBar.setVisibility(View.VISIBLE);
            this.refreshLayout.setRefreshing(false);
        } else {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * These static accessors let the inner adapter reach fragment state through
     * PasscodeListFragment.this.
     */
    public static CompositeDisposable getDisposables(PasscodeListFragment fragment) {
        return fragment.disposables;
    }

    public static PasscodeListFragmentCallback getCallback(PasscodeListFragment fragment) {
        return fragment.callback;
    }

    public static String getModelId(PasscodeListFragment fragment) {
        return fragment.modelId;
    }

    /**
     * Target of the access-list observer; each emission rebuilds the whole list.
     */
    private void onAccessListChanged(JSONObject passcodeAccess) {
        this.updateData(passcodeAccess);
    }

    /**
     * Splits the access list into always, schedule and recurring passcodes and refreshes the list.
     */
    public void updateData(final JSONObject query_result) {

        // A null result leaves the list as it was.
        if (query_result == null) {
            return;
        }

        timber.log.Timber.d("updateData: %s", query_result.toString());

        // Rows need a Context and string resources, so the update is skipped once the fragment is
        // detached or has no context.
        if (!isDetached() && (getContext() != null)) {

            this.refreshButtonText();

            ArrayList<JSONObject> always_data = new ArrayList<>();
            ArrayList<JSONObject> schedule_data = new ArrayList<>();
            ArrayList<JSONObject> recurring_data = new ArrayList<>();
            // Both lists stay null when their key is missing or holds something other than an
            // ArrayList; the loops below then add nothing.
            ArrayList<JSONObject> sharing_data = null;
            ArrayList<JSONObject> passcode_data = null;

            try {
                // The value is cast to ArrayList, not read as a JSONArray. A missing key throws
                // JSONException and a wrong type throws ClassCastException; both are caught here.
                sharing_data = (ArrayList<JSONObject>) query_result.get("share");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Shared entries are added to the always group before any passcode, so they appear
            // first in that section.
            for (int i = 0; (sharing_data != null) && (i < sharing_data.size()); ++i) {
                final JSONObject sharing = sharing_data.get(i);
                timber.log.Timber.d("sharing data: %s", sharing.toString());
                always_data.add(sharing);
            }

            // get data from query_result
            try {
                passcode_data = (ArrayList<JSONObject>) query_result.get("passcode");
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int i = 0; (passcode_data != null) && (i < passcode_data.size()); ++i) {
                final JSONObject passcode = passcode_data.get(i);
                // Types 0 and 2 go to always, 1 to schedule and 3 to recurring; any other type is
                // logged and left out of the list.
                int type = PasscodeUtil.getPasscodeType(passcode);

                if (type == 1) {
                    schedule_data.add(passcode);
                }
                else
                if (type == 3) {
                    recurring_data.add(passcode);
                }
                else
                if ((type == 0) || (type == 2)) {
                    always_data.add(passcode);
                }
                else {
                    Log.e("DoorLockListFrag", "InValidPasscode: " + passcode.toString());
                }
            }


            // All three keys are always put, even with empty lists, because adapter.updateData
            // calls size() on each of them.
            HashMap<String, ArrayList<JSONObject>> passcodes = new HashMap<>();
            passcodes.put("schedule", schedule_data);
            passcodes.put("always", always_data);
            passcodes.put("recurring", recurring_data);
            this.adapter.updateData(passcodes);
        }
    }

    /**
     * Created in onCreateView; it collects every row's subscription and is cleared in onDestroy.
     */
    public CompositeDisposable disposables;

    //
    // Fragment methods
    //

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Only a host that implements the callback is kept, so row taps reach it only in that
        // case.
        if (context instanceof PasscodeListFragmentCallback) {
            this.callback = (PasscodeListFragmentCallback) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_door_lock_list, null);

        this.listView = (ListView) view.findViewById(R.id.passcode_listview);
        this.refreshLayout = (MySwipeRefreshLayout) view.findViewById(R.id.door_lock_list_refreshview);
        this.progressBar = (ProgressBar) view.findViewById(R.id.door_lock_list_spinner);

        this.adapter = new SectionListViewAdapter();
        this.listView.setAdapter(this.adapter);
        this.listView.setOnScrollListener(this);

        this.refreshLayout.setOnRefreshListener(this);

        // Needs an arguments bundle. Missing string keys give null and a missing "is_online" gives
        // false.
        this.deviceId = this.getArguments().getString("device_id");
        this.modelId = this.getArguments().getString("model_id");
        this.isOnline = this.getArguments().getBoolean("is_online");
        this.shareInfo = this.getArguments().getString("share");

        this.disposables = new CompositeDisposable();

        this.viewModel = (new DeviceViewModelFactory(this.deviceId)).create(PasscodeListFragmentViewModel.class);
        // The observers are bound to the view lifecycle, so they stop delivering once the view is
        // destroyed.
        this.viewModel.isUpdating().observe(getViewLifecycleOwner(), (isLoading) -> this.updateLoadingState(isLoading));
        this.viewModel.getAccessList().observe(getViewLifecycleOwner(), (passcodeAccess) -> this.onAccessListChanged(passcodeAccess));

        // The first load is requested after both observers are attached, so its results reach the
        // list.
        this.refresh();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposing the shared container cancels every row subscription added by createCellView.
        this.disposables.clear();
    }

    /**
     * The three list requests are issued one after another, and their results arrive through the
     * view model's observed data.
     */
    public void refresh() {
        this.viewModel.updatePasscodeList();
        this.viewModel.updateSharingList();
        this.viewModel.updateAccountlessList();
    }

    /**
     * Turns the grouped passcodes into one flat row list and builds a fresh view for every row it
     * is asked for.
     */
    public class SectionListViewAdapter extends BaseAdapter {

        /**
         * Flattened rows: each non-empty group adds a header and then its entries, and the list
         * always ends with a dummy cell.
         */
        public ArrayList<ListCell> cells = new ArrayList<>();
        public HashMap<String, ArrayList<JSONObject>> cellMap = new HashMap<>();
        public ArrayList<String> titles = new ArrayList<>();

        @Override
        public int getCount() {
            // For example, an always group with 2 entries and no other groups gives 4 cells
            // (header, 2 entries, dummy), so the count is 5.
            return this.cells.size() + 1; // The last item is a blank spacer.
        }

        @Override
        public Object getItem(int i) {

            // Positions past the cells belong to the spacer, which has no item.
            if (i >= this.cells.size()) {
                return null;
            }

            return this.cells.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * currentView is never reused, so every call builds a new row. For a data row that also
         * means a new cell view model and a new subscription in the fragment's disposables.
         */
        @Override
        public View getView(final int index, View currentView, ViewGroup viewGroup) {
            // The last item is a blank spacer.
            if (index >= this.cells.size()) {
                LinearLayout layout = new LinearLayout(PasscodeListFragment.this.getContext());
                // The closing spacer is 12 dp high.
                layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utility.GetDP(PasscodeListFragment.this.getContext(), 12)));
                return layout;
            }

            final ListCell cell = (ListCell) this.getItem(index);
            View view = null;

            if (cell.isHeader) {
                view = this.createTitleView(PasscodeListFragment.this.getLayoutInflater(), cell, index);
            } else {
                if (cell.type == ListCell.TYPE_DUMMY) {
                    view = this.createDummyView();
                } else {
                    view = this.createCellView(PasscodeListFragment.this.getLayoutInflater(), cell, index, PasscodeListFragment.getCallback(PasscodeListFragment.this));
                }
            }

            // createCellView returns null for a cell without data; a hidden, zero-height, disabled
            // view stands in for it so the row count stays the same.
            if (view == null) {
                view = new View(PasscodeListFragment.this.getContext());
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Utility.GetDP(PasscodeListFragment.this.getContext(), 0)));
                view.setVisibility(View.GONE);
                view.setClickable(false);
                view.setEnabled(false);
            }

            return view;
        }

        /**
         * Blank 84 dp row used for the trailing dummy cell; it takes no clicks.
         */
        public View createDummyView() {
            View view = new View(PasscodeListFragment.this.getContext());
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utility.GetDP(PasscodeListFragment.this.getContext(), 84)));
            view.setClickable(false);
            view.setEnabled(false);
            return view;
        }

        /**
         * TYPE_ALWAYS and any other type fall to the last branch, where models that
         * Utility.isPowerlock accepts get a different title.
         */
        public View createTitleView(LayoutInflater inflater, final ListCell cell, int index) {
            View currentView = inflater.inflate(R.layout.list_title, null);

            TextView textView = (TextView) currentView.findViewById(R.id.list_title_left);

            if (cell.type == ListCell.TYPE_SCHEDULE) {
                textView.setText(PasscodeListFragment.this.getString(R.string.ScheduledPasscode));
            } else if (cell.type == ListCell.TYPE_RECURRING) {
                textView.setText(PasscodeListFragment.this.getString(R.string.RecurringPasscode));
            } else {

                if (Utility.isPowerlock(PasscodeListFragment.getModelId(PasscodeListFragment.this))) {
                    textView.setText(PasscodeListFragment.this.getString(R.string.AlwaysPasscode_powerlock));
                } else {
                    textView.setText(PasscodeListFragment.this.getString(R.string.AlwaysPasscode));
                }
            }

            return currentView;
        }

        public View createCellView(LayoutInflater inflater, final ListCell cell, final int index,
                                              final PasscodeListFragmentCallback callback) {

            final JSONObject passcode = cell.data;

            // Header-style cells carry no data, so no row can be built for them.
            if (passcode == null) {
                return null;
            }

            timber.log.Timber.d("Passcode cell content: %s", passcode.toString());

            PasscodeListCellViewModel viewModel = null;

            // Passes 0 to the cell view model when the entry has a "code" field and 1 otherwise.
            if (passcode.has("code")) {
                viewModel = new PasscodeListCellViewModel(PasscodeListFragment.this.getContext(), cell, passcode, 0);
            } else {
                viewModel = new PasscodeListCellViewModel(PasscodeListFragment.this.getContext(), cell, passcode, 1);
            }

            // The cell view model's data is observed on the main thread and each emission rebinds
            // this row through bindCell; the subscription is added to the fragment's disposables.
            final PasscodeListCellView listCell = new PasscodeListCellView(PasscodeListFragment.this.getContext(), inflater);

            // binding
            PasscodeListFragment.getDisposables(PasscodeListFragment.this).add(viewModel.getData()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((data) -> bindCell(listCell, cell, data)));

            View view = listCell.create();

            listCell.setListener(new PasscodeListCellView.ListCellCallback() {
                @Override
                public void onShareClicked() {

                }

                @Override
                public void onEditClicked() {

                }

                @Override
                public void onDeleteClicked() {

                }
            });

            // The row index is captured now and looked up again when the row is tapped.
            listCell.setOnClickListener((view1) -> this.onCellClicked(listCell, callback, index, view1));

            // Called only after the subscription above is in place.
            viewModel.refresh();

            return view;
        }

        /**
         * Copies the fields of the cell view model's output onto the row view: icon and size,
         * background, status icon or text, content lines, and colours.
         */
        public static void bindCell(PasscodeListCellView view,
                                    final ListCell cell,
                                    PasscodeListCellViewModel.PasscodeListCellViewProtocol content) {

            timber.log.Timber.d("Passcode receive passcode content: %s", content.toString());

            // icon
            view.setIcon(content.icon_id);
            if (content.use_big_icon) {
                view.useBigIcon();
            } else {
                view.useSmallIcon();
            }

            // color
            view.setBackgroundColor(content.background_color);

            // status
            if (content.is_show_status_icon) {
                // A status icon replaces the status text; only one of the two is set.
                view.setStatusIcon(content.status_icon_id);
            } else {
                view.setStatusText(content.status_text);
            }

            // content
            if (content.contents.size() == 1) {
                // One, two or three content lines are passed, depending on the size of contents.
                view.setContentText(content.contents.get(0));
            } else if (content.contents.size() == 2) {
                view.setContentText(content.contents.get(0), content.contents.get(1));
            } else {
                view.setContentText(content.contents.get(0), content.contents.get(1), content.contents.get(2));
            }

            // Content and status use the same text colour.
            view.setContentColor(content.status_text_color);
            view.setStatusColor(content.status_text_color);

            // The QR code and numpad icons are changed only for entries whose data has a non-empty
            // "schedule" or "recurring" string.
            if (!cell.data.optString("schedule", "").isEmpty() || !cell.data.optString("recurring", "").isEmpty()) {
                view.showQRCodeIcon(content.is_show_qrcode_icon);
                view.showNumpadIcon(content.is_show_numpad_icon);
            }
        }

        /**
         * A tap on an open row only closes it; a tap on a closed row sends that cell's data to the
         * host callback.
         */
        private void onCellClicked(final PasscodeListCellView view, final PasscodeListFragmentCallback callback, final int position, View currentView) {

            if (view.isOpen()) {
                view.close();
            } else {
                final ListCell data = (ListCell) this.getItem(position);

                callback.onClickPasscodeItem(data.data);
            }
        }

        @Override
        public boolean isEnabled(int i) {

            // The spacer and header rows are disabled, so they take no clicks; the dummy row is
            // not a header and stays enabled.
            if (i >= this.cells.size()) {
                return false;
            }

            ListCell cell = this.cells.get(i);

            return !cell.isHeader;
        }

        /**
         * Rebuilds the rows from scratch in the order always, schedule, recurring. The schedule
         * and recurring lists are sorted in place, so the caller's map is changed. All three keys
         * must be present.
         */
        public void updateData(HashMap<String, ArrayList<JSONObject>> passcodes) {
            this.cellMap.clear();
            this.titles.clear();
            this.cells.clear();

            this.cellMap = passcodes;

            // For example, always with 2 entries, schedule empty and recurring with 1 entry give 6
            // cells: always header, 2 entries, recurring header, 1 entry, dummy.
            if (passcodes.get("always").size() > 0) {
                ListCell title = new ListCell(true, "always", ListCell.TYPE_ALWAYS);
                this.cells.add(title);

                for (int i = 0; i < passcodes.get("always").size(); i++) {
                    ListCell cell = new ListCell(false, passcodes.get("always").get(i), ListCell.TYPE_ALWAYS);
                    this.cells.add(cell);
                }
            }

            if (passcodes.get("schedule").size() > 0) {
                PasscodeUtil.sortPasscodeByTimestamp(passcodes.get("schedule"));

                ListCell title = new ListCell(true, "schedule", ListCell.TYPE_SCHEDULE);
                this.cells.add(title);

                for (int i = 0; i < passcodes.get("schedule").size(); i++) {
                    ListCell cell = new ListCell(false, passcodes.get("schedule").get(i), ListCell.TYPE_SCHEDULE);
                    this.cells.add(cell);
                }
            }

            if (passcodes.get("recurring").size() > 0) {
                PasscodeUtil.sortPasscodeByTimestamp(passcodes.get("recurring"));

                ListCell title = new ListCell(true, "recurring", ListCell.TYPE_RECURRING);
                this.cells.add(title);

                for (int i = 0; i < passcodes.get("recurring").size(); i++) {
                    ListCell cell = new ListCell(false, passcodes.get("recurring").get(i), ListCell.TYPE_RECURRING);
                    this.cells.add(cell);
                }
            }

            // The dummy cell uses the title constructor, so its data is null; getView checks its
            // type before any row would be built from data.
            ListCell cell = new ListCell(false, "", ListCell.TYPE_DUMMY);
            this.cells.add(cell);

            // Tells the ListView to redraw all rows from the rebuilt cells.
            this.notifyDataSetChanged();
        }

        /**
         * One row: a header or dummy cell (title, no data) or a passcode row (data, with a status
         * derived from it).
         */
        public class ListCell {
            public static final int TYPE_DUMMY = -2;
            public static final int TYPE_TITLE = -1;
            public static final int TYPE_SCHEDULE = 0;
            public static final int TYPE_ALWAYS = 1;
            public static final int TYPE_RECURRING = 2;

            /**
             * Row status values; header and dummy cells use STATUS_NONE.
             */
            public static final int STATUS_NONE = -1;
            public static final int STATUS_OK = 0;
            public static final int STATUS_PENGIND_ADD = 1;
            public static final int STATUS_PENDING_DELETE = 2;
            public static final int STATUS_FAIL = 3;
            public static final int STATUS_REMOVED = 4;
            public static final int STATUS_NOT_YET = 5;

            public boolean isHeader;
            public JSONObject data;
            public String title;
            public int type;
            public int status;

            /**
             * Passcode row constructor. The status is read from the entry's "status" string: a
             * missing field counts as "success", and any string not matched below becomes
             * STATUS_FAIL. For example, "removed" gives STATUS_REMOVED.
             */
            public ListCell(boolean header, JSONObject json, int type) {
                this.isHeader = header;
                this.data = json;
                this.title = "";
                this.type = type;
                this.status = STATUS_OK;

                String status = json.optString("status", "success");
                if (status.equals("success")) {
                    this.status = STATUS_OK;
                } else if (status.equals("pending")) {
                    this.status = STATUS_PENGIND_ADD;
                } else if (status.equals("pending")) {
                    this.status = STATUS_PENDING_DELETE;
                } else if (status.equals("fail")) {
                    this.status = STATUS_FAIL;
                } else if (status.equals("removed")) {
                    this.status = STATUS_REMOVED;
                } else if (status.equals("not_yet")) {
                    this.status = STATUS_NOT_YET;
                } else {
                    this.status = STATUS_FAIL;
                }
            }

            /**
             * Header and dummy constructor: it stores only the title and type, leaves data null
             * and sets the status to STATUS_NONE.
             */
            public ListCell(boolean header, String title, int type) {
                this.isHeader = header;
                this.data = null;
                this.title = title;
                this.type = type;
                this.status = STATUS_NONE;
            }

            @NonNull
            @Override
            public String toString() {
                // Used in log output to show every field of a row.
                return "ListCell{" +
                        "isHeader=" + isHeader +
                        ", data=" + data +
                        ", title='" + title + '\'' +
                        ", type=" + type +
                        ", status=" + status +
                        '}';
            }
        }
    }
}
