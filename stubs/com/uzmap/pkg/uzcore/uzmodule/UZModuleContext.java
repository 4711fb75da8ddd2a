// Stand-in for APICloud's com.uzmap.pkg.uzcore.uzmodule.UZModuleContext: one JS call's options, and the way its
// answer goes back; here to the Listener of whoever created it.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

    public interface Listener {
        /** success: ret set, err null; error: err set. */
        void onResult(boolean success, JSONObject ret, JSONObject err);
    }

    private final JSONObject mOptions;
    private final Listener mListener;

    public UZModuleContext(JSONObject options, Listener listener) {
        mOptions = options;
        mListener = listener;
    }

    /** "" when absent. */
    public String optString(String name) {
        return mOptions.optString(name);
    }

    public boolean optBoolean(String name) {
        return mOptions.optBoolean(name);
    }

    public JSONObject optJSONObject(String name) {
        return mOptions.optJSONObject(name);
    }

    public void success(JSONObject ret, boolean delete) {
        // delete is ignored here, unlike APICloud, where it decides whether the JS callback stays
        // for later answers.
        mListener.onResult(true, ret, null);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        mListener.onResult(false, ret, err);
    }
}
