/*
 * Binds an email field, a tips text and a send button to a ForgetPasswordViewModel: the view
 * model's live data enables the button, colours the email and sets the tip's text and colour,
 * while any edit of the email clears the tip and a click sends the field's current text for a
 * reset.
 */
package tw.com.galmevel.view.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.view.SimpleNavigationBar;
import tw.com.galmevel.view.viewmodel.ForgetPasswordViewModel;

/**
 * Asks the service to reset the password of an email address; the view model says how it went.
 * Extras: Title (the screen's title).
 */
public class ForgetPasswordActivity extends DialogActivity {

    public ForgetPasswordViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        SimpleNavigationBar navigationBar = findViewById(R.id.forget_password_navbar);
        navigationBar.initialize(this);
        navigationBar.setTitle(getIntent().getStringExtra("Title"));
        navigationBar.enableBackButton();

        EditText email = findViewById(R.id.forget_password_email);
        TextView tips = findViewById(R.id.forget_password_tips);
        Button send = findViewById(R.id.forget_password_send);

        // Scoped to this activity, the provider returns the same view model across configuration
        // changes, so the observers below get its latest values again.
        viewModel = new ViewModelProvider(this).get(ForgetPasswordViewModel.class);
        // Observers are tied to this activity's lifecycle and stop at destroy without manual
        // removal.
        viewModel.get_button_livedata().observe(this, send::setEnabled);
        viewModel.get_email_color_livedata().observe(this, email::setTextColor);
        // tip is a pair: first the text, second the colour int.
        viewModel.get_tips_livedata().observe(this, tip -> {
            tips.setText(tip.first);
            tips.setTextColor(tip.second);
        });

        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Every edit, even one that ends in the same text, clears the tip, so an old result
            // never stays under a changed address.
            @Override
            public void afterTextChanged(Editable s) {
                viewModel.clear_tips();
            }
        });
        // Reads the field when clicked, not when the listener is set.
        send.setOnClickListener(v -> viewModel.reset_password(email.getText().toString()));
    }
}
