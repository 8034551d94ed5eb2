/*
 * Robolectric tests cover the next-bus lookup, the "where am I" map with its stops, routes and
 * buses, and the points-of-sale map, against the OperatorServer stub and a MapRenderer that
 * records markers, polylines and the camera. MapsApi.reloj fixes the time, so arrivals and bus
 * positions follow from the stub's network. The helpers turn markers and network stops into sorted
 * "lat,lon" sets, so what the map shows can be compared directly with what the network holds. Line
 * choosers are found by fragment tag and laid out by hand before their rows are read.
 */
package com.taltaro.cityss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.navigation.NavigationView;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.host.AppHost;
import com.taltaro.cityss.lineasjson.datos.Vehiculo;
import com.taltaro.cityss.map.MapFragment;
import com.taltaro.cityss.map2.MapItem;
import com.taltaro.cityss.parada.ParadaLineasFragment;
import com.taltaro.cityss.stubs.MapRenderer;
import com.taltaro.cityss.stubs.MapsApi;
import com.taltaro.cityss.stubs.Network;
import com.taltaro.cityss.stubs.OperatorServer;
import com.taltaro.globalsu.globalapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

	/**
	 * Reassigned inside a test when the server is restarted.
	 */
	private OperatorServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		// Every test starts at 10:00 on the same day; at() can move the clock later in a test.
		at(10, 0);
	}

	@After
	public void tearDown() {
		AppHost.stopServer();
	}

	/**
	 * MapsApi.reloj is static, so a time set in one test would outlive it; setUp resets it.
	 */
	private static void at(int hour, int minute) {
		ZoneId zone = ZoneId.of("Atlantic/Canary");
		// A fixed Clock returns the same instant on every read until at() is called again.
		MapsApi.reloj = Clock.fixed(ZonedDateTime.of(2025, 3, 10, hour, minute, 0, 0, zone).toInstant(), zone);
	}

	private static Fragment screen(ActivityMain main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.contenedor);
	}

	private static ParadaLineasFragment openMap(ActivityMain main) {
		main.findViewById(R.id.opcion_dondeEstoy).performClick();
		AppHost.idle();
		return (ParadaLineasFragment) screen(main);
	}

	// "lat,lon" of the shown markers of this kind
	private static TreeSet<String> shown(MapRenderer map, MapItem.MapItemType type) {
		// A sorted set makes comparisons order-free; two markers at one position count once.
		TreeSet<String> result = new TreeSet<>();
		// Only markers the renderer reports as shown are taken; each marker's tag is the app's
		// MapItem.
		for (MapRenderer.Shape s : map.shown(map.markers)) {
			if (((MapItem) s.tag()).type == type) result.add(s.position.latitude + "," + s.position.longitude);
		}
		return result;
	}

	/**
	 * Stops of the stub network inside the given bounds, i.e. what the map ought to show.
	 */
	private TreeSet<String> stops(LatLngBounds bounds) {
		TreeSet<String> result = new TreeSet<>();
		for (Network.Stop s : server.network.stops) if (bounds.contains(new LatLng(s.lat, s.lon))) result.add(s.lat + "," + s.lon);
		return result;
	}

	private TreeSet<String> stops(String... ids) {
		TreeSet<String> result = new TreeSet<>();
		for (String id : ids) result.add(server.network.stop(id).lat + "," + server.network.stop(id).lon);
		return result;
	}

	/**
	 * Removed markers are skipped so a stop drawn again is found by its new marker. Positions must
	 * be exactly equal, and a missing stop throws instead of returning null.
	 */
	private MapRenderer.Shape stopMarker(MapRenderer map, String id) {
		for (MapRenderer.Shape s : map.markers) {
			if (!s.removed && ((MapItem) s.tag()).type == MapItem.MapItemType.Parada && s.position.equals(new LatLng(server.network.stop(id).lat, server.network.stop(id).lon))) return s;
		}
		throw new AssertionError("no marker for stop " + id);
	}

	// The line chooser the screen shows, laid out
	private static RecyclerView lineChooser(Fragment screen) {
		// Lets the chooser dialog be created before it is looked up by tag.
		AppHost.idle();
		DialogFragment dialog = (DialogFragment) screen.getChildFragmentManager().findFragmentByTag("FiltroLineaDialogProximaParadaFragment");
		RecyclerView rows = dialog.getDialog().findViewById(R.id.listViewParadaInfoLineas);
		// A RecyclerView attaches no child rows until it is measured and laid out, so without a
		// fixed 1000×2000 layout getChildCount would be 0.
		rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1000, 2000);
		return rows;
	}

	// Each row's line label and text
	private static List<String> labels(RecyclerView rows) {
		// Rows in child order, each as "number text", e.g. "1 Teatro - Puerto".
		List<String> result = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			result.add(((TextView) rows.getChildAt(i).findViewById(R.id.filaVarianteTextViewNumero)).getText() + " "
					+ ((TextView) rows.getChildAt(i).findViewById(R.id.filaVarianteTextViewTexto)).getText());
		}
		return result;
	}

	private int requests(String prefix) {
		int n = 0;
		for (String r : server.log()) if (r.startsWith(prefix)) n++;
		return n;
	}

	@Test
	public void nextBusShowsTheArrivalsAtTheTypedStop() {
		ActivityMain main = AppHost.launch();
		main.findViewById(R.id.opcion_proximaGuagua).performClick();
		AppHost.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText number = dialog.findViewById(R.id.numero_parada);

		// Stop 99 is not in the network: a toast names it, the field is cleared and the dialog
		// stays open.
		number.setText("99");
		dialog.findViewById(R.id.buscar).performClick();
		AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000, "stop not found");
		assertEquals(main.getString(R.string.parada_no_encontrada) + " 99", ShadowToast.getTextOfLatestToast());
		assertEquals("", number.getText().toString());
		assertTrue(dialog.isShowing());

		number.setText("4");
		dialog.findViewById(R.id.buscar).performClick();
		AppHost.waitFor(() -> screen(main) instanceof ParadaLineasFragment, 5000, "next-bus screen");
		assertFalse(dialog.isShowing());
		assertEquals("Próxima guagua", main.getSupportActionBar().getTitle());
		assertEquals("Parada 4: Plaza de España", ((TextView) main.findViewById(R.id.paradaLineas_parada)).getText().toString());
		// At 10:00 line 1 (from 06:00 every 15 min, 3 min a stop) reaches stop 4, its 4th stop both ways, at 10:09;
		// line 2 (from 06:30 every 20 min, 4 min a stop) its 3rd stop at 10:18: the first two are shown
		TextView arrivals = main.findViewById(R.id.paradaLineas_proximas);
		// Arrivals come in later; " min" marks the filled text.
		AppHost.waitFor(() -> arrivals.getText().toString().contains(" min"), 5000, "arrivals");
		assertEquals(" 1  Teatro - Puerto en 9 min \n 1  Puerto - Teatro en 9 min \n", arrivals.getText().toString());

		MapRenderer map = AppHost.mapReady(screen(main));
		// Only the searched stop is shown, with the camera on it.
		assertEquals(stops("4"), shown(map, MapItem.MapItemType.Parada));
		assertEquals(new LatLng(28.1285, -15.4305), map.target);
	}

	@Test
	public void mapShowsTheStopsInViewAndTheRouteOfAChosenVariant() throws Exception {
		ActivityMain main = AppHost.launch();
		ParadaLineasFragment screen = openMap(main);
		assertEquals("Dónde estoy", main.getSupportActionBar().getTitle());
		MapRenderer map = AppHost.mapReady(screen);

		// The first view shows exactly the stops inside the visible bounds, four of them.
		assertEquals(stops(map.visibleBounds()), shown(map, MapItem.MapItemType.Parada));
		assertEquals(4, shown(map, MapItem.MapItemType.Parada).size());
		// the user moves the map: the stops now in view are shown, the others hidden
		map.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(28.1405, -15.4315)));
		// Lets the camera-move handling redraw the stop markers.
		AppHost.idle();
		assertEquals(stops(map.visibleBounds()), shown(map, MapItem.MapItemType.Parada));
		assertTrue(shown(map, MapItem.MapItemType.Parada).containsAll(stops("5", "6", "7", "8")));
		assertFalse(shown(map, MapItem.MapItemType.Parada).contains(stops("1").first()));

		// Tapping a stop marker selects it and loads its arrivals.
		map.tap(stopMarker(map, "6"));
		AppHost.waitFor(() -> ((TextView) main.findViewById(R.id.paradaLineas_proximas)).getText().toString().contains(" min"), 5000, "arrivals");
		assertEquals("Parada 6: Santa Catalina", ((TextView) main.findViewById(R.id.paradaLineas_parada)).getText().toString());
		shadowOf(main).clickMenuItem(R.id.mapa_recorridosParada);
		AppHost.waitFor(() -> screen.getChildFragmentManager().findFragmentByTag("FiltroLineaDialogProximaParadaFragment") != null, 5000, "variants");
		RecyclerView rows = lineChooser(screen);
		// Each line through stop 6 appears once per direction.
		assertEquals("[1 Teatro - Puerto, 1 Puerto - Teatro, 12 Puerto - Hospital, 12 Hospital - Puerto]", labels(rows).toString());
		// Row 2 is "12 Puerto - Hospital".
		rows.getChildAt(2).performClick();
		AppHost.waitFor(() -> !map.shown(map.polylines).isEmpty(), 5000, "route");

		// line 12's first variant: its track through its stops, and only its stops
		assertEquals(1, map.shown(map.polylines).size());
		// The polyline must pass through stops 7, 6, 5 and 10 in the variant's order.
		List<LatLng> track = new ArrayList<>();
		for (String id : new String[]{"7", "6", "5", "10"}) track.add(new LatLng(server.network.stop(id).lat, server.network.stop(id).lon));
		assertEquals(track, map.shown(map.polylines).get(0).points);
		assertEquals(stops("7", "6", "5", "10"), shown(map, MapItem.MapItemType.Parada));
		assertEquals(1, requests("GET concesiones/12"));
	}

	@Test
	public void theLinesOfTheSelectedStopAreAskedForEachStop() throws Exception {
		ActivityMain main = AppHost.launch();
		ParadaLineasFragment screen = openMap(main);
		MapRenderer map = AppHost.mapReady(screen);

		// With no stop selected the app warns and sends no request.
		shadowOf(main).clickMenuItem(R.id.mapa_lineasParada);
		AppHost.idle();
		assertEquals(main.getString(R.string.mapaDebeEscogerParada), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, requests("GET paradas/"));

		// Stop 1 becomes the selected stop for the menu item.
		map.tap(stopMarker(map, "1"));
		shadowOf(main).clickMenuItem(R.id.mapa_lineasParada);
		AppHost.waitFor(() -> screen.getChildFragmentManager().findFragmentByTag("FiltroLineaDialogProximaParadaFragment") != null, 5000, "lines");
		RecyclerView rows = lineChooser(screen);
		assertEquals("[1 Teatro - Puerto, 25 Teatro - Siete Palmas]", labels(rows).toString());
		rows.getChildAt(1).performClick();
		AppHost.waitFor(() -> requests("GET concesiones/25") == 1 && shown(map, MapItem.MapItemType.Parada).equals(stops("1", "9", "11", "12")), 5000, "line 25");
		// all of line 25's stops, no route
		assertEquals(stops("1", "9", "11", "12"), shown(map, MapItem.MapItemType.Parada));
		assertTrue(map.shown(map.polylines).isEmpty());

		map.tap(stopMarker(map, "9"));
		shadowOf(main).clickMenuItem(R.id.mapa_lineasParada);
		// A new request for stop 9 shows its chooser is built fresh, not from stop 1's lines.
		AppHost.waitFor(() -> requests("GET paradas/9/lineas") == 1
				&& screen.getChildFragmentManager().findFragmentByTag("FiltroLineaDialogProximaParadaFragment") != null, 5000, "lines of stop 9");
		rows = lineChooser(screen);
		assertEquals("[2 San Telmo - Las Canteras, 25 Teatro - Siete Palmas]", labels(rows).toString());
	}

	@Test
	public void arrivalsInMinutesAndAStopWithoutLinesKeepTheMap() throws Exception {
		// the server's other time form, "x min", and a reply without its answer for the stop's lines
		server.on("GET", "paradas/{numero}/vehiculos", request -> OperatorServer.Answer.ok(new JSONObject("{\"Respuesta\":{\"Vehiculos\":["
				+ "{\"Comercial\":\"1\",\"Concesion\":1,\"NombreLinea\":\"Teatro - Puerto\",\"Tiempo\":\"9 min\"}]}}")));
		// An empty object: the answer has no lines for the stop.
		server.on("GET", "paradas/{numero}/lineas", request -> OperatorServer.Answer.ok(new JSONObject()));
		ActivityMain main = AppHost.launch();
		ParadaLineasFragment screen = openMap(main);
		MapRenderer map = AppHost.mapReady(screen);

		map.tap(stopMarker(map, "1"));
		TextView arrivals = main.findViewById(R.id.paradaLineas_proximas);
		AppHost.waitFor(() -> arrivals.getText().toString().contains("Teatro - Puerto en 9 min"), 5000, "arrivals");
		shadowOf(main).clickMenuItem(R.id.mapa_lineasParada);
		// The loading dialog must be dismissed even though no lines came back.
		AppHost.waitFor(() -> requests("GET paradas/1/lineas") == 1 && !ShadowDialog.getLatestDialog().isShowing(), 5000, "lines of stop 1");
		// No chooser opens and the map screen stays.
		assertNull(screen.getChildFragmentManager().findFragmentByTag("FiltroLineaDialogProximaParadaFragment"));
		assertTrue(screen(main) instanceof ParadaLineasFragment);
	}

	@Test
	public void busesFollowTheServerAndVanishWhenTheirTripEnds() throws Exception {
		ActivityMain main = AppHost.launch();
		MapRenderer map = AppHost.mapReady(openMap(main));
		// The vehicles the stub serves for its network at the fixed clock.
		JSONArray served = MapsApi.vehicles(server.network);
		// More than the four stop markers in view means buses have been added.
		AppHost.waitFor(() -> map.markers.size() > 4, 5000, "buses");

		TreeSet<String> all = new TreeSet<>(), inView = new TreeSet<>();
		for (int i = 0; i < served.length(); i++) {
			JSONObject v = served.getJSONObject(i);
			// Positions come as strings under RLatitud and RLongitud.
			LatLng p = new LatLng(Double.parseDouble(v.getString("RLatitud")), Double.parseDouble(v.getString("RLongitud")));
			all.add(p.latitude + "," + p.longitude);
			if (map.visibleBounds().contains(p)) inView.add(p.latitude + "," + p.longitude);
		}
		TreeSet<String> drawn = new TreeSet<>();
		for (MapRenderer.Shape s : map.markers) if (((MapItem) s.tag()).type == MapItem.MapItemType.Bus) drawn.add(s.position.latitude + "," + s.position.longitude);
		// Every served bus gets a marker, even outside the view.
		assertEquals(all, drawn);
		// Only buses inside the visible bounds are shown.
		assertEquals(inView, shown(map, MapItem.MapItemType.Bus));
		// Guards against the check above passing with no bus in view.
		assertFalse(inView.isEmpty());

		// after the last buses of the day: the next update removes every bus from the map
		at(23, 30);
		// Advancing the main looper ten seconds runs the next scheduled vehicles update.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		AppHost.waitFor(() -> {
			for (MapRenderer.Shape s : map.markers) if (((MapItem) s.tag()).type == MapItem.MapItemType.Bus && !s.removed) return false;
			return true;
		}, 5000, "buses removed");
		// Two requests: the first load and this one update.
		assertEquals(2, requests("GET vehiculos"));
	}

	@Test
	public void aBusInfoWindowOpensItsLineSchedule() throws Exception {
		ActivityMain main = AppHost.launch();
		MapRenderer map = AppHost.mapReady(openMap(main));
		AppHost.waitFor(() -> map.markers.size() > 4, 5000, "buses");
		MapRenderer.Shape bus = null;
		// Picks the last bus marker; its tag data is a Vehiculo.
		for (MapRenderer.Shape s : map.markers) if (((MapItem) s.tag()).type == MapItem.MapItemType.Bus) bus = s;
		String line = ((com.taltaro.cityss.lineasjson.datos.Vehiculo) ((MapItem) bus.tag()).data).codigoConcesion;

		map.tapInfoWindow(bus);
		// The info window opens the schedule WebFragment, which requests that line's timetable.
		AppHost.waitFor(() -> screen(main) instanceof com.taltaro.cityss.fragments.web.WebFragment && requests("GET concesiones/" + line + "/horarios") == 1, 5000, "schedule");
		AppHost.waitFor(() -> shadowOf((android.webkit.WebView) main.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null, 5000, "page");
		// The page starts with departures from the first stop of the line's first variant.
		assertTrue(shadowOf((android.webkit.WebView) main.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains(
				"Salidas desde " + server.network.stop(server.network.line(line).variantes.get(0).paradas.get(0)).nombre));
		// No loading dialog may be left showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
	}

	@Test
	public void pointsOfSaleMapShowsAMarkerPerPoint() throws Exception {
		ActivityMain main = AppHost.launch();
		main.findViewById(R.id.boton_puntos_venta).performClick();
		AppHost.idle();
		assertTrue(screen(main) instanceof MapFragment);
		assertEquals("Puntos de venta", main.getSupportActionBar().getTitle());
		// The overlay shows the configured message for puntos_de_venta.
		assertEquals(View.VISIBLE, main.findViewById(R.id.map_overlay).getVisibility());
		assertEquals(Constantes.configuracion.listadoConfiguracionVista.get("puntos_de_venta").mensaje,
				((TextView) main.findViewById(R.id.textViewOverlay)).getText().toString());

		MapRenderer map = AppHost.mapReady(screen(main));
		// Expected points come from the stub's own mapas.json.
		JSONArray points = new JSONObject(OperatorServer.read("mapas.json")).getJSONArray("puntosVenta");
		AppHost.waitFor(() -> map.markers.size() == points.length(), 5000, "points of sale");
		TreeSet<String> expected = new TreeSet<>(), drawn = new TreeSet<>();
		for (int i = 0; i < points.length(); i++) {
			expected.add(points.getJSONObject(i).getString("nombre") + "@" + points.getJSONObject(i).getDouble("lat") + "," + points.getJSONObject(i).getDouble("lon"));
		}
		// Title and position together identify each point.
		for (MapRenderer.Shape s : map.shown(map.markers)) drawn.add(s.title + "@" + s.position.latitude + "," + s.position.longitude);
		assertEquals(expected, drawn);
	}

	@Test
	public void theLineChooserStaysOpenWhenTheScreenIsMadeAgain() throws Exception {
		ActivityMain main = AppHost.launch();
		ParadaLineasFragment screen = openMap(main);
		MapRenderer map = AppHost.mapReady(screen);
		map.tap(stopMarker(map, "1"));
		shadowOf(main).clickMenuItem(R.id.mapa_lineasParada);
		AppHost.waitFor(() -> screen.getChildFragmentManager().findFragmentByTag("FiltroLineaDialogProximaParadaFragment") != null, 5000, "lines");

		// the device turns with the chooser open: the activity is made again, the chooser with it
		main.recreate();
		// Recreation is finished only after the looper runs.
		AppHost.idle();
		// getInstance must now return the new activity.
		assertNotSame(main, ActivityMain.getInstance());
		// The chooser is restored in the new activity's screen with the same rows.
		assertEquals("[1 Teatro - Puerto, 25 Teatro - Siete Palmas]", labels(lineChooser(screen(ActivityMain.getInstance()))).toString());
	}

	@Test
	public void aTappedBusIsDrawnAgainAfterTheLineNetworkIsShown() throws Exception {
		ActivityMain main = AppHost.launch();
		ParadaLineasFragment screen = openMap(main);
		MapRenderer map = AppHost.mapReady(screen);
		AppHost.waitFor(() -> map.markers.size() > 4, 5000, "buses");
		MapRenderer.Shape bus = null;
		// Picks the last shown bus.
		for (MapRenderer.Shape s : map.shown(map.markers)) if (((MapItem) s.tag()).type == MapItem.MapItemType.Bus) bus = s;
		// The id is kept because the redrawn bus will be a new marker object.
		String id = ((Vehiculo) ((MapItem) bus.tag()).data).idVehiculo;
		// Tapping a bus draws its route.
		map.tap(bus);
		AppHost.waitFor(() -> !map.shown(map.polylines).isEmpty(), 5000, "the bus's route");

		// the user shows a line of the network: the tapped bus leaves the map until the next update
		shadowOf(main).clickMenuItem(R.id.mapa_redLineas);
		AppHost.waitFor(() -> screen.getChildFragmentManager().findFragmentByTag("FiltroLineaDialogProximaParadaFragment") != null, 5000, "lines");
		// Row 0 is the first line of the network.
		lineChooser(screen).getChildAt(0).performClick();
		MapRenderer.Shape tapped = bus;
		// Showing the line removes the tapped bus's marker.
		AppHost.waitFor(() -> tapped.removed, 5000, "the line");
		// The next update, ten seconds on, draws buses again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		AppHost.waitFor(() -> {
			for (MapRenderer.Shape s : map.markers) {
				if (!s.removed && ((MapItem) s.tag()).data instanceof Vehiculo && id.equals(((Vehiculo) ((MapItem) s.tag()).data).idVehiculo)) return true;
			}
			return false;
		}, 5000, "the bus drawn again");
		// Two requests: the first load and the update that redrew the bus.
		assertEquals(2, requests("GET vehiculos"));
	}

	@Test
	public void pointsOfSaleLoadWhenTheMapIsMadeAgainAfterAFailedRequest() throws Exception {
		ActivityMain main = AppHost.launch();
		main.findViewById(R.id.boton_puntos_venta).performClick();
		AppHost.idle();
		Fragment screen = screen(main);
		// the server is down: the request fails and the user is told
		AppHost.stopServer();
		// The map gets ready with no server, so the points request fails.
		AppHost.mapReady(screen);
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& main.getString(R.string.error_generico_servidor).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000, "error");

		// back up: the user opens the favourites and returns, the map is made again and asks again
		server = AppHost.startServer();
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favoritos, 0);
		// The favourites screen replaces the map screen before back returns to it.
		AppHost.idle();
		main.onBackPressed();
		AppHost.idle();
		// The same fragment instance comes back; only its view and map are made again.
		assertSame(screen, screen(main));
		// The new map must trigger a fresh request that now succeeds.
		MapRenderer map = AppHost.mapReady(screen);
		JSONArray points = new JSONObject(OperatorServer.read("mapas.json")).getJSONArray("puntosVenta");
		AppHost.waitFor(() -> map.shown(map.markers).size() == points.length(), 5000, "points of sale");
	}

	@Test
	public void pointsOfSaleStillLoadingWhenTheUserLeavesAreShownOnReturn() throws Exception {
		ActivityMain main = AppHost.launch();
		main.findViewById(R.id.boton_puntos_venta).performClick();
		AppHost.idle();
		// the map is ready and the user leaves before the answer comes
		MapRenderer map = new MapRenderer();
		((OnMapReadyCallback) screen(main)).onMapReady(map.map);
		// The answer arrives while the user is away or after returning.
		AppHost.leaveAndReturn(main);

		JSONArray points = new JSONObject(OperatorServer.read("mapas.json")).getJSONArray("puntosVenta");
		// The points must land on the renderer that was ready before the user left.
		AppHost.waitFor(() -> map.shown(map.markers).size() == points.length(), 5000, "points of sale");
		// No loading dialog may be left showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
	}
}
