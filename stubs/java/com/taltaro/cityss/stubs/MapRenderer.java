// Stand-in for the Google Maps renderer of Google Play services, which is not on these machines. Its GoogleMap
// keeps the markers and polylines the app adds (position, points, title, visibility, info window, tag), a camera
// (target and zoom) moved by the camera updates, and answers the visible region of a 1080x1920 px screen around
// it; camera-idle, marker and info-window listeners are called as a user's moves and taps would call them.
// BitmapDescriptorFactory and CameraUpdateFactory get delegates that only wrap what they are given.
package com.taltaro.cityss.stubs;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzad;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzat;
import com.google.android.gms.maps.internal.zzp;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class MapRenderer {

	private static final int WIDTH = 1080, HEIGHT = 1920;

	// A marker or a polyline as drawn
	public static class Shape {
		public LatLng position;
		public List<LatLng> points;
		public String title;
		public boolean visible, removed, infoWindow;
		IObjectWrapper tag;
		Object delegate;

		public boolean shown() {
			return visible && !removed;
		}

		// What the app tagged the marker with
		public Object tag() {
			return tag == null ? null : ObjectWrapper.unwrap(tag);
		}
	}

	public final List<Shape> markers = new ArrayList<>();
	public final List<Shape> polylines = new ArrayList<>();
	public LatLng target = new LatLng(0, 0);
	public float zoom = 2;
	public final GoogleMap map;
	private Object markerClick, infoWindowClick, cameraIdle;

	public MapRenderer() {
		CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (p, m, a) -> ObjectWrapper.wrap(new Object[]{m.getName(), a})));
		BitmapDescriptorFactory.zza(proxy(zzi.class, (p, m, a) -> ObjectWrapper.wrap(a)));
		map = new GoogleMap(proxy(IGoogleMapDelegate.class, (p, m, a) -> map(m.getName(), a)));
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
			if (m.getDeclaringClass() == Object.class) {
				return m.getName().equals("equals") ? (Object) (p == a[0]) : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getName();
			}
			Object value = handler.invoke(p, m, a);
			Class<?> r = m.getReturnType();
			if (value != null || !r.isPrimitive()) return value;
			if (r == boolean.class) return false;
			if (r == float.class) return 0f;
			// Calls that the handlers don't cover return false or zero for primitive types and
			// null otherwise, whereas the real map reports the values that were set.
			return r == void.class ? null : (Object) 0;
		});
	}

	private Object map(String method, Object[] a) {
		switch (method) {
			case "addMarker": {
				MarkerOptions o = (MarkerOptions) a[0];
				Shape s = new Shape();
				s.position = o.getPosition();
				s.title = o.getTitle();
				s.visible = o.isVisible();
				markers.add(s);
				s.delegate = proxy(zzx.class, (p, m, args) -> marker(s, m.getName(), args));
				return s.delegate;
			}
			case "addPolyline": {
				PolylineOptions o = (PolylineOptions) a[0];
				Shape s = new Shape();
				s.points = new ArrayList<>(o.getPoints());
				s.visible = o.isVisible();
				polylines.add(s);
				s.delegate = proxy(zzad.class, (p, m, args) -> polyline(s, m.getName(), args));
				return s.delegate;
			}
			case "moveCamera":
			case "animateCamera":
			case "animateCameraWithCallback":
			case "animateCameraWithDurationAndCallback":
				move((Object[]) ObjectWrapper.unwrap((IObjectWrapper) a[0]));
				return null;
			case "getCameraPosition":
				return new CameraPosition(target, zoom, 0, 0);
			case "getProjection":
				return proxy(IProjectionDelegate.class, (p, m, args) -> "getVisibleRegion".equals(m.getName()) ? visibleRegion() : null);
			case "getUiSettings":
				// UI settings ignore every call, so their getters always read false, unlike the
				// real map, whose settings keep what was set.
				return proxy(IUiSettingsDelegate.class, (p, m, args) -> null);
			case "setOnMarkerClickListener":
				markerClick = a[0];
				return null;
			case "setOnInfoWindowClickListener":
				infoWindowClick = a[0];
				return null;
			case "setOnCameraIdleListener":
				cameraIdle = a[0];
				return null;
			case "clear":
				for (Shape s : markers) s.removed = true;
				for (Shape s : polylines) s.removed = true;
				return null;
			default:
				return null;
		}
	}

	private Object marker(Shape s, String method, Object[] a) {
		switch (method) {
			case "zzi": return s.position;
			case "zzu": s.position = (LatLng) a[0]; return null;
			case "zzz": s.visible = (Boolean) a[0]; return null;
			case "zzG": return s.visible;
			case "zzB": s.infoWindow = true; return null;
			case "zzm": s.infoWindow = false; return null;
			case "zzF": return s.infoWindow;
			case "zzn": s.removed = true; return null;
			case "zzx": s.tag = (IObjectWrapper) a[0]; return null;
			case "zzh": return s.tag;
			case "zzl": return s.title;
			case "zzj": return "m" + markers.indexOf(s);
			case "zzg": return System.identityHashCode(s);
			case "zzC": return a[0] == s.delegate;
			default: return null;
		}
	}

	private Object polyline(Shape s, String method, Object[] a) {
		switch (method) {
			case "zzn": return s.points;
			case "zzv": s.points = new ArrayList<>((List<LatLng>) a[0]); return null;
			case "zzy": s.visible = (Boolean) a[0]; return null;
			case "zzE": return s.visible;
			case "zzo": s.removed = true; return null;
			case "zzl": return "p" + polylines.indexOf(s);
			case "zzh": return System.identityHashCode(s);
			case "zzB": return a[0] == s.delegate;
			default: return null;
		}
	}

	// A camera update: [factory method, its arguments]; then the camera comes to rest
	private void move(Object[] update) {
		Object[] args = (Object[]) update[1];
		switch ((String) update[0]) {
			case "newLatLng": target = (LatLng) args[0]; break;
			case "newLatLngZoom": target = (LatLng) args[0]; zoom = (Float) args[1]; break;
			case "zoomTo": zoom = (Float) args[0]; break;
			case "newCameraPosition": target = ((CameraPosition) args[0]).target; zoom = ((CameraPosition) args[0]).zoom; break;
			// Other camera updates, such as bounds or scrolls, leave the camera where it is,
			// though the real map moves for them; camera-idle is still posted.
			default: break;
		}
		// Camera moves take effect at once, and the callback passed to an animated move is never
		// called. The real map animates the move and then calls that callback's onFinish.
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				if (cameraIdle != null) ((zzp) cameraIdle).zzb();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	// What a screen of WIDTH x HEIGHT pixels shows around the camera (256 px tiles, 2^zoom of them around the world)
	public LatLngBounds visibleBounds() {
		double width = 360.0 * WIDTH / (256 * Math.pow(2, zoom));
		double height = width * HEIGHT / WIDTH * Math.cos(Math.toRadians(target.latitude));
		return new LatLngBounds(new LatLng(target.latitude - height / 2, target.longitude - width / 2),
				new LatLng(target.latitude + height / 2, target.longitude + width / 2));
	}

	private VisibleRegion visibleRegion() {
		LatLngBounds b = visibleBounds();
		return new VisibleRegion(b.southwest, new LatLng(b.southwest.latitude, b.northeast.longitude),
				new LatLng(b.northeast.latitude, b.southwest.longitude), b.northeast, b);
	}

	// A user's tap on a marker: the app's listener, and the info window unless the listener took the tap
	public void tap(Shape marker) throws Exception {
		boolean taken = markerClick != null && ((zzat) markerClick).zzb((zzx) marker.delegate);
		// When the listener doesn't take the tap, only the info window opens. By default, the real
		// map also moves the camera to the marker.
		if (!taken) marker.infoWindow = true;
	}

	public void tapInfoWindow(Shape marker) throws Exception {
		if (infoWindowClick != null) ((com.google.android.gms.maps.internal.zzad) infoWindowClick).zzb((zzx) marker.delegate);
	}

	public List<Shape> shown(List<Shape> shapes) {
		List<Shape> result = new ArrayList<>();
		for (Shape s : shapes) if (s.shown()) result.add(s);
		return result;
	}

	public Shape marker(String title) {
		for (Shape s : markers) if (!s.removed && title.equals(s.title)) return s;
		return null;
	}
}
