// Stand-in for the weex SDK's com.taobao.weex.WXSDKEngine (host of DCloud/weex modules): only the module base class.
package com.taobao.weex;

public class WXSDKEngine {

    /** A weex module the host destroys with its page. */
    public static abstract class DestroyableModule {
        /**
         * Weex's DestroyableModule extends WXModule; this stub's extends nothing and declares only
         * destroy().
         */
        public abstract void destroy();
    }
}
