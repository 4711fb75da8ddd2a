// Stand-in for APICloud's com.uzmap.pkg.uzcore.UZWebView: the host page a module belongs to (nothing of it is used).
package com.uzmap.pkg.uzcore;

public class UZWebView {
}
