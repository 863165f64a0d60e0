/* Plain stand-in for the Baidu map SDK (com.baidu.mapapi): the map renderer is not rebuilt here.
 * This is not the real SDK; it only has what the app's map screen uses. */
package com.baidu.mapapi;

/** 保存地图的缩放级别（3..19）和中心点，变化后重绘地图。 */
public class MapController {
	private final MapView mapView;
	private int zoom = 12;
	private GeoPoint center = new GeoPoint(39915000, 116404000); // 默认中心：北京

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int level) {
		zoom = Math.max(3, Math.min(19, level));
		changed();
		return zoom;
	}

	public int getZoom() {
		return zoom;
	}

	public boolean zoomIn() {
		return zoom != setZoom(zoom + 1);
	}

	public boolean zoomOut() {
		return zoom != setZoom(zoom - 1);
	}

	public void setCenter(GeoPoint point) {
		center = point;
		changed();
	}

	// 无动画，直接移到该点
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public GeoPoint getCenter() {
		return center;
	}

	private void changed() {
		mapView.requestLayout(); // 子 View 随坐标重新摆放
		mapView.invalidate();
	}
}
