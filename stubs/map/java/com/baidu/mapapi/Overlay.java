/* Plain stand-in for the Baidu map SDK (com.baidu.mapapi): the map renderer is not rebuilt here.
 * This is not the real SDK; it only has what the app's map screen uses. */
package com.baidu.mapapi;

import android.graphics.Canvas;

/** 地图图层：MapView 每次绘制时调用 draw。 */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
