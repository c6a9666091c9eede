// Stand-in for the hybrid web-app engine that loads the plug-in: the engine can't be had, so this
// holds only what the plug-in uses. The page's web view, to which callbacks are handed.
package org.zywx.wbpalmstar.engine;

import android.content.Context;
import android.webkit.WebView;

public class EBrowserView extends WebView {

	public EBrowserView(Context context) {
		super(context);
	}
}
