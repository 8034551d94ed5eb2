/*
 * Robolectric tests drive the lines-and-schedules flow and the service status screen against the
 * local OperatorServer stub, which is started before and stopped after each test. The helpers walk
 * the main menu to a line's row, read the HTML last loaded into the WebView, and check that page
 * for ordered text and counted regex matches. Tests that need other schedule data register a
 * handler with server.on before opening the screen, so the app's request gets that answer instead.
 */
package com.taltaro.cityss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.host.AppHost;
import com.taltaro.cityss.menu.MenuInicioFragment;
import com.taltaro.cityss.stubs.OperatorServer;
import com.taltaro.globalsu.globalapp.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LinesTest {

	/**
	 * Reassigned in setUp for every test; its log() holds requests as strings such as "GET
	 * concesiones/1/horarios", which the tests search.
	 */
	private OperatorServer server;

	@Before
	public void setUp() throws Exception {
		// A fresh server per test keeps handlers registered with on() in one test from reaching
		// the next.
		server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		// Stopped after each test, paired with the start in setUp.
		AppHost.stopServer();
	}

	/**
	 * Returns the data passed to the WebView's last loadDataWithBaseURL, or null when the layout
	 * has no webView or nothing was loaded yet; tests read null as "no schedule page shown".
	 */
	private static String page(ActivityMain main) {
		WebView web = main.findViewById(R.id.webView);
		ShadowWebView.LoadDataWithBaseURL data = web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL();
		return data == null ? null : data.data;
	}

	private static String text(ActivityMain main, String id) {
		// The id is resolved by name at run time because group views are numbered (finalGrupo1,
		// principioGrupo4…); an unknown name gives id 0, and the lookup then fails with an
		// exception instead of returning text.
		return ((TextView) main.findViewById(main.getResources().getIdentifier(id, "id", main.getPackageName()))).getText().toString();
	}

	// Main menu "lines and schedules", the group whose range holds the line, then the line's row
	private static ActivityMain openLine(String line) {
		ActivityMain main = AppHost.launch();
		main.findViewById(R.id.opcion_lineasYHorarios).performClick();
		// An empty end label on the first group means the groups have not arrived from the server
		// yet.
		AppHost.waitFor(() -> !text(main, "finalGrupo1").isEmpty(), 10000, "the groups of lines");
		// The loop stops at the first group whose end is at least the line number: if finalGrupo1
		// read 10 and finalGrupo2 read 20, line "12" passes group 1 and opens group 2. A number
		// past the last group runs into a missing id and throws.
		int n = Integer.parseInt(line), group = 1;
		while (n > Integer.parseInt(text(main, "finalGrupo" + group))) group++;
		((View) main.findViewById(main.getResources().getIdentifier("principioGrupo" + group, "id", main.getPackageName())).getParent()).performClick();
		// Lets the clicked group fill the concession list before its rows are read.
		AppHost.idle();
		RecyclerView list = main.findViewById(R.id.listadoConcesiones);
		// Only rows currently attached to the RecyclerView are searched; if the line's row is not
		// among them nothing is clicked and the activity is returned as it is.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (line.equals(((TextView) row.findViewById(R.id.numeroConcesion)).getText().toString())) row.performClick();
		}
		AppHost.idle();
		return main;
	}

	/**
	 * Adds a wait for the schedule HTML; openLine alone is used where the page must never load.
	 */
	private static ActivityMain openSchedule(String line) {
		ActivityMain main = openLine(line);
		AppHost.waitFor(() -> page(main) != null, 10000, "the schedule page");
		return main;
	}

	/**
	 * Each text must start after the previous match's start, so a repeated name such as "Teatro
	 * Pérez Galdós" matches a later occurrence. A missing text gives -1, which is never greater
	 * than at, so the assertion fails naming it.
	 */
	private static void assertInOrder(String page, String... texts) {
		int at = -1;
		for (String t : texts) {
			int next = page.indexOf(t, at + 1);
			assertTrue(t + " after position " + at, next > at);
			at = next;
		}
	}

	/**
	 * Counts non-overlapping matches, as Matcher.find resumes after each one.
	 */
	private static int count(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		int n = 0;
		while (m.find()) n++;
		return n;
	}

	@Test
	public void lineScheduleFromTheMainMenuShowsEachDirection() {
		ActivityMain main = openSchedule("1");

		assertEquals("Líneas y horarios", main.getSupportActionBar().getTitle());
		assertTrue(server.log().contains("GET concesiones/1/horarios"));
		// The first tab's page is the outbound direction; its 65 time cells are 16 hours at four
		// departures an hour plus the closing 22:00.
		String ida = page(main);
		assertTrue(ida.contains("Teatro Pérez Galdós"));
		assertInOrder(ida, "Salidas desde Teatro Pérez Galdós", "06:00", "06:15", "22:00",
				"Teatro Pérez Galdós", "San Telmo", "Avenida Marítima", "Plaza de España", "Mesa y López", "Santa Catalina", "Puerto");
		// every 15 minutes from 06:00 to 22:00
		assertEquals(65, count(ida, ">\\d\\d:\\d\\d</td>"));

		// One tab per direction, labelled by its destination.
		TabLayout sentidos = main.findViewById(R.id.sentidos);
		assertEquals(2, sentidos.getTabCount());
		assertEquals("Puerto", sentidos.getTabAt(0).getText().toString());
		// Selecting the second tab reloads the WebView with the return direction, so page(main) is
		// read again.
		sentidos.getTabAt(1).select();
		AppHost.idle();
		assertInOrder(page(main), "Salidas desde Puerto", "06:00", "Puerto", "Santa Catalina", "San Telmo", "Teatro Pérez Galdós");
	}

	@Test
	public void serviceStatusFromTheMainMenu() {
		ActivityMain main = AppHost.launch();
		main.findViewById(R.id.boton_estado_servicio).performClick();
		AppHost.idle();

		assertEquals("Estado del servicio", main.getSupportActionBar().getTitle());
		// The status screen is HTML in the same WebView, checked for the operator's link.
		assertTrue(page(main).contains("href=\"https://twitter.com/lineas_ejemplo\""));
	}

	@Test
	public void schedulePageShowsNoServiceNotesLegendAndTripColours() throws Exception {
		// The first direction has no Tipologias entries, so no departures. The second has trip
		// kinds N and C with colours, and an "08:00" with no kind.
		final String json = "{\"Horarios\":["
				+ "{\"Linea_ID\":\"Teatro - Puerto\",\"Sentido\":\"Puerto\",\"Nodo\":\"Teatro, Las Palmas\",\"Aviso\":\"\",\"Observaciones\":\"\","
				+ "\"TiposTrayectos\":[{\"Tipo\":\"N\",\"Color\":\"#E2001A\",\"Observaciones\":\"\"}],"
				+ "\"ListaParadas\":[{\"NombreParada\":\"Teatro\",\"Tipo\":[\"N\"]},{\"NombreParada\":\"Puerto\",\"Tipo\":[\"N\"]}],\"Tipologias\":[]},"
				+ "{\"Linea_ID\":\"Puerto - Teatro\",\"Sentido\":\"Teatro\",\"Nodo\":\"Puerto\",\"Aviso\":\"Obras en la Avenida Marítima\","
				+ "\"Observaciones\":\"Los festivos, horario de domingo\","
				+ "\"TiposTrayectos\":[{\"Tipo\":\"N\",\"Color\":\"#E2001A\",\"Observaciones\":\"Recorrido completo\"},"
				+ "{\"Tipo\":\"C\",\"Color\":\"#F2B705\",\"Observaciones\":\"Hasta San Telmo\"}],"
				+ "\"ListaParadas\":[{\"NombreParada\":\"Puerto\",\"Tipo\":[\"N\",\"C\"]},{\"NombreParada\":\"San Telmo\",\"Tipo\":[\"N\",\"C\"]},"
				+ "{\"NombreParada\":\"Teatro\",\"Tipo\":[\"N\"]}],"
				+ "\"Tipologias\":[{\"Tipologia\":\"Laborables\",\"Hora\":[\"07:00#N\",\"07:30#C\",\"08:00\"]}]}]}";
		// The {codigo} pattern answers every line's schedule request with this JSON.
		server.on("GET", "concesiones/{codigo}/horarios", request -> OperatorServer.Answer.ok(new JSONObject(json)));

		ActivityMain main = openSchedule("1");
		String sinServicio = page(main);
		// A direction without departures shows a no-service message naming its origin in capitals,
		// and no time cells.
		assertTrue(sinServicio.contains("No hay servicio desde TEATRO"));
		assertEquals(0, count(sinServicio, ">\\d\\d:\\d\\d</td>"));

		((TabLayout) main.findViewById(R.id.sentidos)).getTabAt(1).select();
		AppHost.idle();
		String p = page(main);
		assertTrue(p.contains("<div class=\"aviso\">Obras en la Avenida Marítima</div>"));
		assertTrue(p.contains("<div class=\"observaciones\">Los festivos, horario de domingo</div>"));
		assertInOrder(p, "Recorrido completo", "bolacolor_N", "Hasta San Telmo", "bolacolor_C");
		// each departure carries its trip's colour; one without a kind keeps the last one
		assertInOrder(p, "bolacolor_N  cambiarTexto\">07:00", "bolacolor_C  cambiarTexto\">07:30", "bolacolor_C  cambiarTexto\">08:00");
		// white text on the dark red, black on the yellow, and the line's own colour in the header
		assertTrue(p.contains(".bolacolor_N{margin-top:-2px!important;background:#E2001A!important;color:#FFFFFF;}"));
		assertTrue(p.contains(".bolacolor_C{margin-top:-2px!important;background:#F2B705!important;color:#000000;}"));
		assertTrue(p.contains(".colorfondo1 {background:#E2001A; color:#FFFFFF}"));
		assertFalse(p.contains("##"));
		// the short trip's line is drawn from the first stop to San Telmo only
		assertEquals(2, count(p, "dibujo_linea_C gradient"));
		// Segments match the stops whose Tipo list holds the kind: N is at all three stops, C at
		// Puerto and San Telmo only.
		assertEquals(3, count(p, "dibujo_linea_N gradient"));
	}

	@Test
	public void schedulePageWithoutNoticesOrATripColourAndWithADollarSign() throws Exception {
		// Kind N has no Color, and the direction has no Aviso or Observaciones keys.
		final String json = "{\"Horarios\":[{\"Linea_ID\":\"Teatro - Puerto\",\"Sentido\":\"Puerto\",\"Nodo\":\"Teatro\","
				+ "\"TiposTrayectos\":[{\"Tipo\":\"N\",\"Observaciones\":\"Recorrido completo\"},"
				+ "{\"Tipo\":\"E\",\"Color\":\"#F2B705\",\"Observaciones\":\"Expreso: suplemento de 1 US$\"}],"
				+ "\"ListaParadas\":[{\"NombreParada\":\"Teatro\",\"Tipo\":[\"N\",\"E\"]},{\"NombreParada\":\"Puerto\",\"Tipo\":[\"N\",\"E\"]}],"
				+ "\"Tipologias\":[{\"Tipologia\":\"Laborables\",\"Hora\":[\"07:00#N\",\"07:30#E\"]}]}]}";
		server.on("GET", "concesiones/{codigo}/horarios", request -> OperatorServer.Answer.ok(new JSONObject(json)));

		String p = page(openSchedule("1"));
		// The "US$" note must come through verbatim in the legend.
		assertInOrder(p, "Recorrido completo", "bolacolor_N", "Expreso: suplemento de 1 US$", "bolacolor_E");
		// A kind without a colour gets a transparent background and black text.
		assertTrue(p.contains(".bolacolor_N{margin-top:-2px!important;background:transparent!important;color:#000000;}"));
		// Absent notice keys must leave no bracketed placeholder in the page.
		assertFalse(p.contains("[AVISO]"));
		assertFalse(p.contains("[OBSERVACIONES]"));
	}

	@Test
	public void leavingTheGroupsBeforeTheLinesArriveKeepsTheMainMenu() throws Exception {
		// Reads the default lines payload straight from the stub so the delayed handler can return
		// the same data.
		JSONObject lines = new JSONObject(new String(new URL(server.url() + "concesiones").openStream().readAllBytes(), StandardCharsets.UTF_8));
		// Holds the handler's reply until it is released, so the user can leave while the request
		// is in flight.
		CountDownLatch reply = new CountDownLatch(1);
		server.on("GET", "concesiones", request -> {
			reply.await();
			return OperatorServer.Answer.ok(lines);
		});
		ActivityMain main = AppHost.launch();
		main.findViewById(R.id.opcion_lineasYHorarios).performClick();
		// Both the logged request and the loading dialog are needed before back is pressed.
		AppHost.waitFor(() -> server.log().contains("GET concesiones") && ShadowAlertDialog.getLatestAlertDialog() != null, 5000, "the lines asked");
		// back closes the loading dialog, back again the screen; then the server answers
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		main.onBackPressed();
		AppHost.idle();
		// The reply goes out only after the groups screen has been closed.
		AppHost.release(reply);

		// The late answer must not push the groups screen back over the home menu.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contenedor) instanceof MenuInicioFragment);
		assertEquals("Cityss", main.getSupportActionBar().getTitle());
	}

	@Test
	public void emptyGroupAndScheduleErrors() {
		ActivityMain main = AppHost.launch();
		main.findViewById(R.id.opcion_lineasYHorarios).performClick();
		AppHost.waitFor(() -> !text(main, "finalGrupo1").isEmpty(), 10000, "the groups of lines");
		// The fourth group starts at 31; clicking it is expected to show the empty-group warning.
		assertEquals("31", text(main, "principioGrupo4"));
		main.findViewById(R.id.cuartoGrupo).performClick();
		AppHost.idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.warning_text).getVisibility());
		// Closing the warning returns to the group list.
		main.findViewById(R.id.cerrarFragment).performClick();
		AppHost.idle();
		assertNotNull(main.findViewById(R.id.primerGrupo));

		// Every schedule request now fails with HTTP 500.
		server.on("GET", "concesiones/{codigo}/horarios", request -> new OperatorServer.Answer(500, new JSONObject()));
		// openLine rather than openSchedule, since no page will ever load.
		ActivityMain other = openLine("12");
		String message = other.getString(R.string.error_generico_servidor);
		// Waits for the generic server-error dialog; the message is compared as text because
		// getMessage returns a CharSequence.
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000, "the error dialog");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(page(other));
		assertTrue(server.log().contains("GET concesiones/12/horarios"));
	}
}
