/*
 * Shows a single one-time-passcode toggle backed by an AlwaysPasscodeViewModel, which is built in
 * onCreate from the arguments model_id, is_add_passcode and code. Taps on the toggle go to the
 * view model. Each value it then emits through isOneTimePasscode updates the toggle and is
 * reported, as a JSON object like {"onetime":"true"}, to the host when the host implements
 * PasscodeChangedCallback. A separate enabled flag from the view model turns the toggle on and
 * off.
 */
package tw.com.galmevel.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.callback.PasscodeChangedCallback;
import tw.com.galmevel.view.factory.PasscodeViewModelFactory;
import tw.com.galmevel.view.protocol.PasscodeFragment;
import tw.com.galmevel.view.view.CustomToggleView;
import tw.com.galmevel.view.viewmodel.AlwaysPasscodeViewModel;

public class AlwaysPasscodeFragment extends Fragment implements PasscodeFragment {
    public PasscodeChangedCallback callback = null;
    public AlwaysPasscodeViewModel viewModel;
    public final int mode = 0;

    public String modelId;

    /**
     * Adds the current one-time flag to the caller's object as a Boolean, unlike getPasscodeValue,
     * which writes the strings "true" or "false". This is skipped when there is no view model or
     * no flag.
     */
    @Override
    public void generatePasscodeData(JSONObject o) {
        if (viewModel != null && viewModel.isOneTimePasscode() != null) {
            try {
                o.put("onetime", viewModel.isOneTimePasscode().getValue());
            } catch (Exception i) {
                i.printStackTrace();
            }
        }
    }

    @Override
    public void updatePasscode(JSONObject currentPasscode) {
        return;
    }

    @Override
    public JSONObject getPasscodeValue() {
        JSONObject o = new JSONObject();
        try {
            // Maps the flag to a string, so true gives {"onetime":"true"}.
            o.put("onetime", viewModel.isOneTimePasscode().getValue() ? "true" : "false");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    private void onOneTimeToggled(int position, View view) {
        // The position is the id given to createToggle, which is 0 for the only toggle, so the -1
        // guard lets it through.
        if (position != -1) {
            viewModel.setOneTimePasscode();
        }
    }

    /**
     * Runs for every emitted value, including the one delivered when observation starts with a
     * value already set, so the host also hears the initial state.
     */
    private void updateToggle(CustomToggleView toggleView, Boolean b) {
        toggleView.setStatus(b);
        if (callback != null) {
            callback.onCodeChanged(getPasscodeValue());
        }
    }

    public static void setToggleEnabled(CustomToggleView toggleView, Boolean b) {
        toggleView.setEnabled(b);
    }

    public final CustomToggleView createToggle(ViewGroup parent, String title, int id) {
        // The click lambda captures the id, so onOneTimeToggled receives it as the position.
        CustomToggleView v = new CustomToggleView(this.getContext(), view -> onOneTimeToggled(id, view));
        v.setId(id);
        v.setTitle(title);
        parent.addView(v);
        return v;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof PasscodeChangedCallback) {
            this.callback = (PasscodeChangedCallback) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("AlwaysPasscodeFragment onCreate");

        final Bundle bundle = getArguments();

        modelId = bundle.getString("model_id", "");
        boolean addPasscode = bundle.getBoolean("is_add_passcode");
        String currentPass = bundle.getString("code", "");

        JSONObject currentPasscode;
        try {
            // A missing or malformed code string, such as "", fails to parse and falls back to an
            // empty JSON object.
            currentPasscode = new JSONObject(currentPass);
        } catch (Exception e) {
            currentPasscode = new JSONObject();
        }

        // The factory receives the application, the add flag and the parsed passcode, and it
        // builds the view model directly.
        PasscodeViewModelFactory factory = new PasscodeViewModelFactory(this.getActivity().getApplication(), addPasscode, currentPasscode);
        this.viewModel = factory.create(AlwaysPasscodeViewModel.class);
    }

    @Override
    public @Nullable
    View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        int left_margin = Utility.GetPX(this.getContext(), 16);
        int top_margin = Utility.GetPX(this.getContext(), 14);
        int right_margin = 0;
        int bottom_margin = Utility.GetPX(this.getContext(), 14);

        LinearLayout v = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setLayoutParams(params);

        LinearLayout.LayoutParams toggle_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        toggle_params.setMargins(left_margin, top_margin, right_margin, bottom_margin);

        CustomToggleView oneTimeToggle = createToggle(v, getString(R.string.onetime_passcode), 0);

        // With no model id, or with the model id "24", the toggle is hidden with INVISIBLE, so it
        // still takes up its space in the layout.
        if (modelId.isEmpty() || modelId.equals("24")) {
            oneTimeToggle.setVisibility(View.INVISIBLE);
        }

        // Observing with the view lifecycle owner stops updates after the view is destroyed.
        viewModel.isOneTimePasscode().observe(getViewLifecycleOwner(), b -> updateToggle(oneTimeToggle, b));
        // The enabled state is applied without notifying the host.
        viewModel.isOneTimePasscodeEnable().observe(getViewLifecycleOwner(), b -> setToggleEnabled(oneTimeToggle, b));
        return v;
    }
}
