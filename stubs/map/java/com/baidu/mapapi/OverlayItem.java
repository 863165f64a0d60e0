/* Plain stand-in for the Baidu map SDK (com.baidu.mapapi): the map renderer is not rebuilt here.
 * This is not the real SDK; it only has what the app's map screen uses. */
package com.baidu.mapapi;

/** ItemizedOverlay 中的一个标注点。 */
public class OverlayItem {
	private final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point; // 标题和说明不显示
	}

	public GeoPoint getPoint() {
		return point;
	}
}
