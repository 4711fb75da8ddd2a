// Stand-in for the weex SDK's com.taobao.weex.bridge.JSCallback: hands a module's answer back to the page's JS.
package com.taobao.weex.bridge;

public interface JSCallback {
    /**
     * Weex also declares invokeAndKeepAlive; this stub has invoke only.
     */
    void invoke(Object data);
}
