// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): instead of
// rendering a JS component, the root view shows the component name on the first line and then
// each launch option as key=value (keys sorted), in one TextView.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactRootView extends FrameLayout {
    private final TextView mText;

    public ReactRootView(Context context) {
        super(context);
        mText = new TextView(context);
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The manager is ignored. React Native's root view starts creating the ReactContext here when
     * that has not yet begun.
     */
    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
                                      @Nullable Bundle initialProperties) {
        StringBuilder text = new StringBuilder(String.valueOf(moduleName));
        if (initialProperties != null) {
            List<String> keys = new ArrayList<>(initialProperties.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                text.append('\n').append(key).append('=').append(initialProperties.get(key));
            }
        }
        mText.setText(text);
    }

    public void unmountReactApplication() {
        mText.setText("");
    }
}
