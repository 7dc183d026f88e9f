/*
 * Builds the web interface's HTTP request task from outside its enclosing class.
 */
package tw.com.galmevel.view;

import java.util.ArrayList;

public class HttpCommandTask extends WebActivity.WebViewInterface.HttpRequestAsyncTask
{
    public HttpCommandTask(WebActivity.WebViewInterface webInterface, String requestCode, ArrayList commands)
    {
        // The inner superclass needs its enclosing WebViewInterface instance passed explicitly.
        webInterface.super(requestCode, commands);
    }

    @Override
    public void onPostExecute(String s)
    {
            super.onPostExecute(s);
    }
}
