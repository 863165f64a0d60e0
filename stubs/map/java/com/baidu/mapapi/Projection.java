/* Plain stand-in for the Baidu map SDK (com.baidu.mapapi): the map renderer is not rebuilt here.
 * This is not the real SDK; it only has what the app's map screen uses. */
package com.baidu.mapapi;

import android.graphics.Point;

/** 经纬度与屏幕像素的换算（Web 墨卡托，256 像素的瓦片，以控制器的中心和缩放为准）。 */
public class Projection {
	private static final double EQUATOR_METERS = 40075016.686;
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, mapView.getController().getZoom());
	}

	private static double x(GeoPoint p) {
		return p.getLongitudeE6() / 1E6 / 360 + 0.5;
	}

	private static double y(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint c = mapView.getController().getCenter();
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + (x(in) - x(c)) * worldSize());
		out.y = (int) Math.round(mapView.getHeight() / 2.0 + (y(in) - y(c)) * worldSize());
		return out;
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters / EQUATOR_METERS * worldSize());
	}
}
