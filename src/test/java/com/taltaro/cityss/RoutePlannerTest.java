/*
 * Tests the route planner screen against stub servers held by AppHost, reading each directions
 * query from AppHost.directions.log(). Each test sets the default time zone to Atlantic/Canary and
 * restores the old one afterwards. The times picked in the dialog, the expected epoch seconds and
 * the route-row times therefore all use one zone. search() clears earlier alert dialogs, clicks
 * search and waits until the results list has an adapter or a message shows. It returns the query
 * that click caused, or null. The tests cover plain and arrival-time searches, favourites, renamed
 * home and work places, validation messages, the current location, and a search that finishes
 * while the app is away.
 */
package com.taltaro.cityss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.host.AppHost;
import com.taltaro.cityss.lineasjson.favoritos.RutaFavorita;
import com.taltaro.cityss.lineasjson.googledirections.Route;
import com.taltaro.cityss.util.RouteHelper;
import com.taltaro.globalsu.globalapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {

	/**
	 * Serves both as the default zone and for computing expected epoch times; the two must match
	 * for the query times to agree.
	 */
	private static final ZoneId CANARIAS = ZoneId.of("Atlantic/Canary");
	private TimeZone zone;
	private ActivityMain main;

	@Before
	public void setUp() throws Exception {
		// The JVM-wide default is saved so tearDown can restore it; otherwise the change would
		// carry into later tests.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(CANARIAS));
		AppHost.startServer();
		main = AppHost.launch();
	}

	@After
	public void tearDown() {
		AppHost.stopServer();
		TimeZone.setDefault(zone);
	}

	private void open() {
		main.findViewById(R.id.opcion_dondeQuieroIr).performClick();
		AppHost.idle();
	}

	private EditText field(int id) {
		return main.findViewById(id);
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		AppHost.idle();
	}

	private ListView results() {
		return main.findViewById(R.id.rutaResultados);
	}

	// Searches and waits for the routes (or a message); returns the directions query sent, or null
	private String search() {
		// Log size before the click: any new query is the entry at that index.
		int before = AppHost.directions.log().size();
		// Clearing earlier dialogs stops message() from reporting one left over from a previous
		// search.
		ShadowAlertDialog.reset();
		click(R.id.rutaBuscar);
		AppHost.waitFor(() -> results().getAdapter() != null || message() != null, 10000, "routes");
		// Null means no query was sent, as happens for missing, equal or unknown places.
		return AppHost.directions.log().size() > before ? AppHost.directions.log().get(before) : null;
	}

	private static String message() {
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Progress dialogs, dismissed dialogs and dialogs without a message all count as no
		// message, so a loading spinner does not end the wait in search().
		return d == null || d instanceof android.app.ProgressDialog || !d.isShowing() || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
	}

	private static String text(int id, Object... args) {
		// Formats a string resource with its arguments, for example rutasLugarDesconocido with
		// "Casa".
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	// Picks departure or arrival at a local time of 15 July 2030 in the date/time dialog
	private long pickTime(boolean arrival, int hour) {
		click(R.id.rutaFechaHora);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.fechaHoraButtonSeleccionar).performClick();
		// DatePicker months count from 0, so the 6 below is July, while LocalDateTime further down
		// uses 7.
		d.findViewById(arrival ? R.id.fechaHoraButtonLlegada : R.id.fechaHoraButtonSalida).performClick();
		((DatePicker) d.findViewById(R.id.fechaHoraDatePicker)).updateDate(2030, 6, 15);
		((TimePicker) d.findViewById(R.id.fechaHoraTimePicker)).setHour(hour);
		((TimePicker) d.findViewById(R.id.fechaHoraTimePicker)).setMinute(0);
		d.findViewById(R.id.fechaHoraButtonOK).performClick();
		AppHost.idle();
		// Expected epoch seconds; 15 July 2030 at 08:00 in the Canary zone, which is UTC+1 in
		// July, is 07:00 UTC.
		return LocalDateTime.of(2030, 7, 15, hour, 0).atZone(CANARIAS).toEpochSecond();
	}

	// Each route row: its line boxes and times, e.g. "1 08:03-08:23"
	private String route(int i) {
		// The Route comes from the adapter and the row is built fresh with getView, so no row
		// needs to be laid out on screen.
		Route r = (Route) results().getAdapter().getItem(i);
		View row = results().getAdapter().getView(i, null, results());
		TextView box = row.findViewById(R.id.ruta_resultados_custom_textViewComercial);
		// Only the first leg's times are used; the box text comes first, for example the line
		// number.
		return box.getText() + " " + r.getLegs().get(0).getDepartureTime().getText() + "-" + r.getLegs().get(0).getArrivalTime().getText();
	}

	@Test
	public void plansARouteFromTheMainMenu() {
		open();
		assertEquals(text(R.string.miLinea_menu_DondeQuieroIr), main.getSupportActionBar().getTitle());
		field(R.id.rutaOrigen).setText("San Telmo");
		field(R.id.rutaDestino).setText("Las Canteras");
		long time = pickTime(false, 8);

		String query = search();

		// time / 100 drops the last two digits of the epoch seconds, so contains() checks the sent
		// value's leading digits whatever two follow.
		assertTrue(query, query.contains("origin=San%20Telmo&destination=Las%20Canteras&mode=transit&departure_time=" + time / 100));
		// Line 1 to Santa Catalina and a walk (bus at 08:03) arrives before line 2 to the door (bus at 08:10)
		assertEquals(2, results().getAdapter().getCount());
		assertEquals("1 08:03-08:23", route(0));
		assertEquals("2 08:10-08:26", route(1));
	}

	@Test
	public void arrivingAtATimeAsksForTheArrivalAndDepartingForTheDeparture() {
		open();
		field(R.id.rutaOrigen).setText("San Telmo");
		field(R.id.rutaDestino).setText("Las Canteras");
		long time = pickTime(true, 9);
		assertEquals(text(R.string.rutasLlegada, "15/07 09:00"), ((TextView) main.findViewById(R.id.rutaFechaHora)).getText().toString());

		String query = search();

		assertTrue(query, query.contains("&arrival_time=" + time / 100));
		// A query carries either arrival_time or departure_time, never both here.
		assertFalse(query.contains("departure_time"));
		assertEquals("1 08:33-08:53", route(0));
		assertEquals("2 08:30-08:46", route(1));

		// Changing the time searches again, now for a departure
		int before = AppHost.directions.log().size();
		pickTime(false, 9);
		// No search click: picking a new time alone must start another query, detected by the log
		// growing.
		AppHost.waitFor(() -> AppHost.directions.log().size() > before, 10000, "search again");
		// Both picks are 09:00 on the same day, so the time computed earlier also gives the
		// departure's value.
		assertTrue(AppHost.directions.log().get(before).contains("&departure_time=" + time / 100));
	}

	@Test
	public void theStarKeepsTheRouteThatOpensAndRunsAgain() {
		open();
		field(R.id.rutaOrigen).setText("Teatro Pérez Galdós");
		field(R.id.rutaDestino).setText("Puerto");
		pickTime(true, 12);
		search();
		ImageView star = main.findViewById(R.id.rutaFavorito);
		// Drawables are compared by the resource they were created from: empty before the click,
		// filled after it.
		assertEquals(R.drawable.ic_i_favoritos_vacio, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		assertEquals(R.drawable.ic_i_favoritos_relleno, shadowOf(star.getDrawable()).getCreatedFromResId());

		// After a restart the favourite is there; the favourites screen opens it this way
		main = AppHost.launch();
		// Reloads favourites with the new activity; sincronizar() gives the list read below.
		MyApplication.state.loadFavorites(main, true);
		RutaFavorita saved = MyApplication.state.favoritos.sincronizar().getRutasFavoritas().get(0);
		assertEquals("Teatro Pérez Galdós", saved.getOrigen());
		Bundle args = new Bundle();
		args.putSerializable("EXTRA_RUTA", saved);
		int before = AppHost.directions.log().size();
		// Opens the planner as the favourites screen would, with the saved route under EXTRA_RUTA;
		// the screen must then search on its own.
		main.navigate(ActivityMain.Destination.rutainicio, args, null, 0);
		AppHost.waitFor(() -> results().getAdapter() != null, 10000, "the favourite's routes");

		// The saved arrival mode carries over, so the new query uses arrival_time.
		assertTrue(AppHost.directions.log().get(before).contains("arrival_time="));
		assertEquals("Puerto", field(R.id.rutaDestino).getText().toString());
		assertTrue(route(0).startsWith("1 "));
		star = main.findViewById(R.id.rutaFavorito);
		assertEquals(R.drawable.ic_i_favoritos_relleno, shadowOf(star.getDrawable()).getCreatedFromResId());

		// The star again removes it, for good
		star.performClick();
		// A second restart and reload show that the removal was stored, not only held in memory.
		main = AppHost.launch();
		MyApplication.state.loadFavorites(main, true);
		assertFalse(MyApplication.state.favoritos.contieneRuta(saved));
	}

	@Test
	public void homeAndWorkAreSavedRenamedUsedAndDeleted() {
		open();
		field(R.id.rutaOrigen).setText("San Telmo");
		field(R.id.rutaOrigen).requestFocus();
		// Home is saved while the origin field, holding San Telmo, has focus; work likewise from
		// the destination field.
		click(R.id.rutaGuardarCasa);
		field(R.id.rutaDestino).setText("Puerto");
		field(R.id.rutaDestino).requestFocus();
		click(R.id.rutaGuardarTrabajo);

		// Rename home; the name lasts after a restart
		RecyclerView places = main.findViewById(R.id.rutaLugares);
		places.getChildAt(0).findViewById(R.id.filaCasaTrabajoEditar).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.newtitle)).setText("Mi casa");
		edit.findViewById(R.id.confirmar).performClick();
		main = AppHost.launch();
		open();
		places = main.findViewById(R.id.rutaLugares);
		// After the relaunch the list is measured and laid out by hand at 1000 by 1000, so
		// getChildAt finds row views.
		places.measure(0, 0);
		places.layout(0, 0, 1000, 1000);
		assertEquals(2, places.getAdapter().getItemCount());
		assertEquals("Mi casa", ((TextView) places.getChildAt(0).findViewById(R.id.filaCasaTrabajoTitulo)).getText().toString());
		assertEquals("San Telmo", ((TextView) places.getChildAt(0).findViewById(R.id.filaCasaTrabajoDescripcion)).getText().toString());

		// Home to work: the request takes their addresses, the route their keys (a favourite shows "Casa")
		field(R.id.rutaOrigen).requestFocus();
		// Clicking a place fills the focused field with its title, such as "Mi casa", while the
		// query below carries its address.
		places.getChildAt(0).performClick();
		field(R.id.rutaDestino).requestFocus();
		places.getChildAt(1).performClick();
		assertEquals("Mi casa", field(R.id.rutaOrigen).getText().toString());
		assertTrue(search().contains("origin=San%20Telmo&destination=Puerto"));
		main.findViewById(R.id.rutaFavorito).performClick();
		RutaFavorita saved = MyApplication.state.favoritos.sincronizar().getRutasFavoritas().get(0);
		// resolvePlaceName maps the stored origin back to "Casa" even though home was renamed "Mi
		// casa".
		assertEquals("Casa", new RouteHelper(main).resolvePlaceName(saved.getOrigen()));
		assertEquals("Trabajo", new RouteHelper(main).resolvePlaceName(saved.getDestino()));

		// Deleted home: a route from home cannot be searched
		places.getChildAt(0).findViewById(R.id.deleteButtom).performClick();
		AppHost.idle();
		// Only work is left.
		assertEquals(1, MyApplication.state.getLugares().size());
		// With home gone the origin no longer resolves, no query is sent, and the message names
		// the place "Casa".
		assertNull(search());
		assertEquals(text(R.string.rutasLugarDesconocido, "Casa"), message());
	}

	@Test
	public void missingOrSamePlacesAndUnknownPlacesTakeTheErrorPath() {
		open();
		field(R.id.rutaOrigen).setText("San Telmo");
		// Only the origin is filled: no query, and the missing-data message shows.
		assertNull(search());
		assertEquals(text(R.string.rutasFaltanDatos), message());

		field(R.id.rutaDestino).setText("san telmo");
		// "san telmo" counts as the same place as "San Telmo", so no query is sent.
		assertNull(search());
		assertEquals(text(R.string.rutasOrigenIgualDestino), message());

		field(R.id.rutaDestino).setText("Calle Inventada 7");
		// This query is sent; the stub finds no route, so the list gets no adapter and the
		// no-results message shows.
		search();
		assertEquals(text(R.string.rutasSinResultados), message());
		assertNull(results().getAdapter());

		// The current location: unknown until there is a fix, then sent as lat,lng
		field(R.id.rutaDestino).setText("Puerto");
		field(R.id.rutaOrigen).requestFocus();
		// The current-location button fills the focused origin; with no permission or fix there is
		// no position to send.
		click(R.id.rutaUbicacionActual);
		assertNull(search());
		assertEquals(text(R.string.rutasLugarDesconocido, text(R.string.rutasTextoUbicacionActual)), message());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Hands the activity a permission answer directly, with request code 1 and empty arrays,
		// after granting both permissions on the shadow.
		main.onRequestPermissionsResult(1, new String[0], new int[0]);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(28.1404);
		here.setLongitude(-15.4312);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		AppHost.idle();
		// The position is sent as lat,lng with the comma encoded as %2C.
		assertTrue(search().contains("origin=28.1404%2C-15.4312&destination=Puerto"));
		assertTrue(results().getAdapter().getCount() > 0);
	}

	@Test
	public void routesSearchedJustBeforeLeavingTheAppAreShownOnReturn() {
		open();
		field(R.id.rutaOrigen).setText("San Telmo");
		field(R.id.rutaDestino).setText("Las Canteras");
		main.findViewById(R.id.rutaBuscar).performClick();
		// Leaves and returns right after the click, without idling, so the answer arrives while
		// the app is away.
		AppHost.leaveAndReturn(main);

		AppHost.waitFor(() -> results().getAdapter() != null, 10000, "routes");
		assertEquals(2, results().getAdapter().getCount());
		// No dialog, a progress dialog included, may still be showing after the return.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
	}
}
