package tw.com.galmevel.view.react_native;

import tw.com.galmevel.view.activity.AsyncReactActivity;

/**
 * The JS bundle one React Native screen needs on top of the main bundle: where it comes from
 * (scriptType), the asset name or file path (scriptPath) and the source URL it is known by
 * (scriptUrl).
 */
public class RnBundle {
    public AsyncReactActivity.ScriptType scriptType;
    public String scriptPath;
    public String scriptUrl;

    public RnBundle() {
    }
}
