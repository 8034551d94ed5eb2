/*
 * Checks the app's start-up by launching it through AppHost against a local operator server that
 * is started before each test and stopped after it. Each AppHost.launch clears the app's
 * singletons and reruns the Application's onCreate, but the app's files and preferences remain, so
 * two launches in one test behave like two runs of the app on one device. The tests count the
 * server's logged requests and the stops held by LocalDataStore to tell a fresh download from a
 * load off disk.
 */
package com.taltaro.cityss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.widget.CheckBox;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.host.AppHost;
import com.taltaro.cityss.menu.MenuInicioFragment;
import com.taltaro.cityss.store.LocalDataStore;
import com.taltaro.cityss.stubs.Network;
import com.taltaro.cityss.stubs.OperatorServer;
import com.taltaro.globalsu.globalapp.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private OperatorServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		AppHost.stopServer();
	}

	/**
	 * The box spans latitude -90 to 90 and longitude -180 to 179.9, so any stored stop in that
	 * range is counted, not only those near a map view.
	 */
	private static int stopsLoaded() {
		return LocalDataStore.getInstance().getParadasInBounds(new LatLngBounds(new LatLng(-90, -180), new LatLng(90, 179.9))).size();
	}

	/**
	 * Matches by prefix against the server's log, so "GET paradas" counts every stops request
	 * whatever follows in its path.
	 */
	private int requests(String prefix) {
		int n = 0;
		for (String r : server.log()) if (r.startsWith(prefix)) n++;
		return n;
	}

	private static OperatorServer.Answer failure() {
		return new OperatorServer.Answer(500, new JSONObject());
	}

	@Test
	public void splashLoadsConfigurationAndStopsThenShowsMainMenu() {
		ActivityMain main = AppHost.launch();

		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contenedor) instanceof MenuInicioFragment);
		assertEquals("Cityss", main.getSupportActionBar().getTitle());
		assertEquals(server.network.stops.size(), stopsLoaded());
		assertEquals(1, requests("GET paradas"));
		assertEquals("#018997", Constantes.configuracion.listadoConfiguracionVista.get("puntos_de_venta").colorfondo);
	}

	@Test
	public void configurationErrorStartsAnyway() {
		server.on("GET", "configuracion", request -> failure());

		ActivityMain main = AppHost.launch();

		assertNotNull(main);
		assertTrue(Constantes.configuracion.listadoConfiguracionVista.isEmpty());
		assertEquals(server.network.stops.size(), stopsLoaded());
	}

	@Test
	public void versionErrorLoadsTheStopsOnDisk() {
		AppHost.launch();
		server.on("GET", "version", request -> failure());

		// On this second launch the version request fails, and the count of one download then
		// shows that the stops came from the file the first launch saved.
		AppHost.launch();

		assertEquals(1, requests("GET paradas"));
		assertEquals(server.network.stops.size(), stopsLoaded());
	}

	@Test
	public void stopsAreDownloadedOnlyWhenTheirVersionChanges() throws Exception {
		AppHost.launch();
		AppHost.launch();
		assertEquals(1, requests("GET paradas"));

		Network.Stop added = new Network.Stop();
		added.id = "99";
		added.nombre = "Nueva parada";
		added.lat = 28.12;
		added.lon = -15.43;
		server.network.stops.add(added);
		AppHost.launch();

		assertEquals(2, requests("GET paradas"));
		assertEquals(13, stopsLoaded());
	}

	@Test
	public void aCacheOlderThanTheAppIsReplaced() {
		AppHost.launch();
		// Only a saved value reaches the next launch, because launch starts over from what is
		// stored in preferences.
		MyApplication.state.appPreferences.setCacheVersion("190101000000");
		MyApplication.state.appPreferences.save();
		File stops = new File(RuntimeEnvironment.getApplication().getFilesDir(), "paradas.json");

		AppHost.launch();

		assertEquals(2, requests("GET paradas"));
		assertTrue(stops.exists());
		assertEquals(server.network.stops.size(), stopsLoaded());
	}

	@Test
	public void locationDisabledPromptCanBeSilenced() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(false);

		AppHost.launch();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);
		((CheckBox) prompt.findViewById(R.id.confirm_check)).setChecked(true);
		// Once the don't-ask-again box is ticked, the settings button turns off and cancel is the
		// way out. ShadowAlertDialog.reset then clears the record, so a null below means the
		// second launch showed no prompt.
		assertFalse(prompt.findViewById(R.id.btn_config).isEnabled());
		prompt.findViewById(R.id.btn_cancelar).performClick();
		ShadowAlertDialog.reset();

		AppHost.launch();

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
