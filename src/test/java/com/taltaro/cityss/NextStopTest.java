/*
 * Tests the next-stop feature against the OperatorServer stub that AppHost starts. Location fixes
 * are simulated through Robolectric's LocationManager shadow, and the server's request log shows
 * what the app asked for. Both location permissions are granted before launch; one test then takes
 * them back one at a time. A typical path opens the nearby-lines list from the main menu with a
 * fix, then picks a line row by its text. It then reads that line's stop list, where the current
 * stop is found by its text colour. The lists are awaited with AppHost.waitFor, with timeouts in
 * milliseconds, rather than read right after idling.
 */
package com.taltaro.cityss;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.host.AppHost;
import com.taltaro.cityss.menu.MenuInicioFragment;
import com.taltaro.cityss.proxparada.NearbyStopFragment;
import com.taltaro.cityss.proxparada.StopFragment;
import com.taltaro.cityss.stubs.OperatorServer;
import com.taltaro.globalsu.globalapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NextStopTest {

	/**
	 * Kept to read its request log and, in one test, to change its answers.
	 */
	private OperatorServer server;
	private ActivityMain main;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		// Granted before launch so the activity starts with location allowed; a later test denies
		// them again on this same application.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		main = AppHost.launch();
	}

	@After
	public void tearDown() {
		AppHost.stopServer();
	}

	// A GPS fix; the device delivers one every 5 s at most
	private static void fix(double lat, double lon, float accuracy) {
		// Each call moves the main looper clock on by 5 s, so timers the app scheduled, such as a
		// 10 s refresh, can fire while fixes are sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		// Stamped with the current wall-clock and elapsed-realtime values, so the fix's age is
		// zero whichever clock measures it.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		AppHost.idle();
	}

	private Fragment screen() {
		return main.getSupportFragmentManager().findFragmentById(R.id.contenedor);
	}

	private int requests(String prefix) {
		int n = 0;
		// Counts log entries that start with the prefix; for example, "GET lineas/1-1/posicion"
		// counts every position request for that line, whatever its query.
		for (String r : server.log()) if (r.startsWith(prefix)) n++;
		return n;
	}

	// The rows of a list as their texts, each row's TextViews joined by " "
	private static List<String> rows(RecyclerView list) {
		List<String> rows = new ArrayList<>();
		// Reads only the child views now laid out, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++) {
			RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
			TextView number = h.itemView.findViewById(R.id.filaVarianteTextViewNumero);
			TextView text = h.itemView.findViewById(R.id.filaVarianteTextViewTexto);
			// Line rows have a number view and are read as "number text", for example "2 San Telmo
			// - Las Canteras"; stop rows lack it and give their stop name, so one helper reads
			// both lists.
			rows.add(number == null ? ((TextView) h.itemView.findViewById(R.id.filaparaprox_textViewParada)).getText().toString()
					: number.getText() + " " + text.getText());
		}
		return rows;
	}

	// The stop shown as where the user is (teal; black ahead, grey passed)
	private static String currentStop(RecyclerView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.filaparaprox_textViewParada);
			// The current stop is recognised only by the exact colour rgb(1, 137, 151); null when
			// no laid-out row has it.
			if (name.getCurrentTextColor() == Color.rgb(1, 137, 151)) return name.getText().toString();
		}
		return null;
	}

	private RecyclerView openNearbyLines(double lat, double lon) {
		main.findViewById(R.id.opcion_proximaParada).performClick();
		AppHost.idle();
		fix(lat, lon, 10f);
		// A 10 m accurate fix is sent after the screen opens; then waits up to 10 s for the first
		// line row.
		AppHost.waitFor(() -> ((RecyclerView) main.findViewById(R.id.listViewProxParada1)).getChildCount() > 0, 10000, "nearby lines");
		return main.findViewById(R.id.listViewProxParada1);
	}

	private RecyclerView openLine(RecyclerView lines, String row) {
		// Clicks the laid-out row whose text equals row; if it is absent, indexOf gives -1,
		// getChildAt returns null and the click throws a NullPointerException.
		lines.getChildAt(rows(lines).indexOf(row)).performClick();
		AppHost.idle();
		// The stop list exists only once the line's screen is shown, so its presence is checked
		// before its children.
		AppHost.waitFor(() -> main.findViewById(R.id.listViewProximaParadaFinal) != null
				&& ((RecyclerView) main.findViewById(R.id.listViewProximaParadaFinal)).getChildCount() > 0, 10000, "the line's stops");
		return main.findViewById(R.id.listViewProximaParadaFinal);
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String latestMessage() {
		// Reads the standard message view of the latest dialog, whichever dialog class shows it.
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return message.getText().toString();
	}

	@Test
	public void nearbyLinesThenTheChosenLineShowsWhereIAm() {
		// 60 m from Mesa y López, the only stop within 150 m: lines 1, 2 and 12 stop there both ways
		RecyclerView lines = openNearbyLines(28.1325, -15.4338);

		assertTrue(screen() instanceof NearbyStopFragment);
		assertEquals("Próxima parada", main.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("1 Teatro - Puerto", "1 Puerto - Teatro", "2 San Telmo - Las Canteras",
				"2 Las Canteras - San Telmo", "12 Puerto - Hospital", "12 Hospital - Puerto"), rows(lines));

		RecyclerView stops = openLine(lines, "2 San Telmo - Las Canteras");

		assertTrue(screen() instanceof StopFragment);
		// The chosen line is requested under code 2-1 with the user's coordinates written exactly
		// as given.
		assertTrue(server.log().contains("GET lineas/2-1/posicion?lat=28.1325&lon=-15.4338"));
		assertEquals(Arrays.asList("San Telmo", "Tomás Morales", "Plaza de España", "Mesa y López", "Las Canteras"), rows(stops));
		assertEquals("Mesa y López", currentStop(stops));
		assertEquals("2", ((TextView) main.findViewById(R.id.filaVarianteTextViewNumero)).getText().toString());

		main.findViewById(R.id.proxParada2imageViewFavorito).performClick();
		// The star on the line screen stores the line under the same 2-1 code in the shared
		// favourites state.
		assertTrue(MyApplication.state.favoritos.contieneLinea("2-1"));
		main.handleBackPress();
		AppHost.idle();
	}

	@Test
	public void onlyAnAccurateFixIsUsedAndNoLineNearbyOffersRetry() {
		main.findViewById(R.id.opcion_proximaParada).performClick();
		AppHost.idle();

		// A fix 50 m accurate is not enough: no request, the user is asked to retry
		fix(28.1325, -15.4338, 50f);
		assertEquals(0, requests("GET lineascercanas"));
		// Compared with the app's own string resource, so the check does not depend on wording or
		// locale.
		assertEquals(main.getString(R.string.miLinea_proxparada_mensajeReintentarGPS), latestMessage());

		// Retrying takes the latest fix: accurate, but far from every stop
		fix(28.0, -15.6, 5f);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// A further 2.5 s on the looper lets delayed steps of the retry run before the wait
		// starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		String noLines = main.getString(R.string.miLinea_proxparada_mensajeReintentar);
		// Exactly one nearby-lines request is expected, from the retry alone, and the dialog must
		// then switch to the no-lines message.
		AppHost.waitFor(() -> requests("GET lineascercanas") == 1 && noLines.equals(latestMessage()), 10000, "no lines nearby");
		// The radius sent is 150, and the coordinates keep the form given, for example 28.0 with
		// its decimal.
		assertTrue(server.log().contains("GET lineascercanas?lat=28.0&lon=-15.6&radio=150"));
		assertEquals(0, ((RecyclerView) main.findViewById(R.id.listViewProxParada1)).getChildCount());

		// The negative button gives up and returns to the main menu.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertTrue(screen() instanceof MenuInicioFragment);
	}

	@Test
	public void theStopsAreRefreshedWithTheLatestLocationUntilTheScreenCloses() {
		// At Plaza de España on line 1 towards Puerto
		RecyclerView stops = openLine(openNearbyLines(28.1285, -15.4305), "1 Teatro - Puerto");
		assertEquals("Plaza de España", currentStop(stops));
		// One position request so far: the one made when the line opened.
		assertEquals(1, requests("GET lineas/1-1/posicion"));

		// The bus moves on to Santa Catalina: the next refresh (10 s) asks with the new place
		fix(28.1405, -15.4315, 10f);
		AppHost.waitFor(() -> "Santa Catalina".equals(currentStop(stops)), 15000, "refresh");
		assertTrue(server.log().contains("GET lineas/1-1/posicion?lat=28.1405&lon=-15.4315"));
		// Two requests expected: the one made when the line opened and this refresh.
		assertEquals(2, requests("GET lineas/1-1/posicion"));

		// Once the screen closes, no more refreshes
		main.handleBackPress();
		AppHost.idle();
		// waitFor serves only as a delay here: its condition turns true once 11 s of wall-clock
		// time have passed, more than one 10 s period.
		long end = System.currentTimeMillis() + 11000;
		AppHost.waitFor(() -> System.currentTimeMillis() > end, 15000, "one period");
		assertEquals(2, requests("GET lineas/1-1/posicion"));
	}

	@Test
	public void approximateLocationIsEnoughAndBothLocationsAreAsked() {
		// The user allowed the approximate location only: the lines nearby are found all the same
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
		// Six rows, the same lines the first test finds with the fine permission.
		assertEquals(6, openNearbyLines(28.1325, -15.4338).getChildCount());
		main.handleBackPress();
		AppHost.idle();

		// With no location allowed the app asks for both, as recent Android versions require
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_COARSE_LOCATION);
		main.findViewById(R.id.opcion_proximaParada).performClick();
		AppHost.idle();
		// The requested permissions are compared as an ordered list: fine first, then coarse.
		assertEquals(Arrays.asList(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void theStopsEmptyWhenTheServerReturnsNoneOnARefresh() throws Exception {
		RecyclerView stops = openLine(openNearbyLines(28.1285, -15.4305), "1 Teatro - Puerto");

		// The next refresh (10 s) finds no stops: the list shows none
		server.on("GET", "lineas/{codigo}/posicion", request -> OperatorServer.Answer.ok(new JSONObject().put("Paradas", new JSONArray())));
		// The second request alone is not enough; the laid-out list must also have dropped to no
		// rows.
		AppHost.waitFor(() -> requests("GET lineas/1-1/posicion") == 2 && stops.getChildCount() == 0, 15000, "the list emptied");
		main.handleBackPress();
		AppHost.idle();
	}
}
