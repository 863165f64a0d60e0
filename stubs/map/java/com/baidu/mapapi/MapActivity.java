/* Plain stand-in for the Baidu map SDK (com.baidu.mapapi): the map renderer is not rebuilt here.
 * This is not the real SDK; it only has what the app's map screen uses. */
package com.baidu.mapapi;

import android.app.Activity;

/** 显示 MapView 的 Activity。 */
public abstract class MapActivity extends Activity {
	protected boolean initMapActivity(BMapManager manager) {
		return manager != null;
	}

	protected abstract boolean isRouteDisplayed();
}
