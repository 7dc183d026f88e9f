/*
 * Sends the sign-up form for RegisterActivity: Volley calls getParams when it builds the POST
 * body, and it reads the activity's email and password fields at that moment. The email doubles as
 * username, with fixed language and version values; the activity reference is held for the
 * request's lifetime.
 */
package tw.com.galmevel.view.activity;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class RegistrationRequest extends StringRequest
{
    private final RegisterActivity activity;

    public RegistrationRequest(RegisterActivity activity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
    {
        super(method, url, listener, errorListener);
        this.activity = activity;
    }

    @Override
    public Map<String,String> getParams()
    {
        Map<String,String> params = new HashMap<>();
        // Username and email both come from the email field, so the two values always match.
        params.put("username", RegisterActivity.getEmailField(activity).getText().toString());
        params.put("email", RegisterActivity.getEmailField(activity).getText().toString());
        params.put("password", RegisterActivity.getPasswordField(activity).getText().toString());
        params.put("lang", "tw");
        params.put("version", "2");
        return params;
    }
}
