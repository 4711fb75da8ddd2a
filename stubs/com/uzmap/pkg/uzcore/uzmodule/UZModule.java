// Stand-in for APICloud's com.uzmap.pkg.uzcore.uzmodule.UZModule: base of a native module created for a page.
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    public UZModule(UZWebView webView) {
    }

    /** The host calls this when it releases the module. */
    protected void onClean() {
    }
}
