// Stand-in for the hybrid web-app engine that loads the plug-in: the engine can't be had, so this
// holds only what the plug-in uses. The base of every plug-in, which answers the page's script.
package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;

import org.zywx.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {

	protected Context mContext;
	protected EBrowserView mBrwView;

	public EUExBase(Context context, EBrowserView view) {
		mContext = context;
		mBrwView = view;
	}

	protected abstract boolean clean();

	/** Hands the page the call name(opCode,dataType,'data'). */
	public void jsCallback(String name, int opCode, int dataType, String data) {
		mBrwView.loadUrl("javascript:" + name + "(" + opCode + "," + dataType + ",'" + data + "')");
	}
}
