/*
 * Drives ActivityMain under Robolectric, with the AppHost server started before each test and
 * stopped after it. Each menu button and drawer entry goes through opensAndReturns, which runs the
 * click and idles. It then checks the fragment type in the contenedor container, presses Back, and
 * checks that the main menu and its "Cityss" title are back. That lets many entries run one after
 * another in the same activity. The second test follows the path from login to registration to the
 * terms link, and checks that the WebView loads the server's terms page.
 */
package com.taltaro.cityss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.taltaro.cityss.account.LoginFragment;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.adapters.RutaInicioFragment;
import com.taltaro.cityss.card.CardFragment;
import com.taltaro.cityss.fragments.web.WebFragment;
import com.taltaro.cityss.grupos.LineasGruposFragment;
import com.taltaro.cityss.host.AppHost;
import com.taltaro.cityss.map.MapFragment;
import com.taltaro.cityss.menu.MenuInicioFragment;
import com.taltaro.cityss.parada.ParadaLineasFragment;
import com.taltaro.cityss.proxparada.NearbyStopFragment;
import com.taltaro.cityss.swipe.FavoritosFragment;
import com.taltaro.cityss.tarifas.TarifasFragment;
import com.taltaro.cityss.tutorial.TutorialFragment;
import com.taltaro.globalsu.globalapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/**
	 * The activity under test, replaced in every setUp; every helper below reads its views or
	 * fragment manager.
	 */
	private ActivityMain main;

	@Before
	public void setUp() throws Exception {
		// Started before launch and stopped in tearDown, so each test runs with a server started
		// for it alone.
		AppHost.startServer();
		main = AppHost.launch();
	}

	@After
	public void tearDown() {
		AppHost.stopServer();
	}

	private Fragment screen() {
		// The fragment now attached to the contenedor container, or null if none is there.
		return main.getSupportFragmentManager().findFragmentById(R.id.contenedor);
	}

	// Opens the entry, checks the screen it shows, and goes back to the main menu
	private void opensAndReturns(Runnable entry, Class<?> expected) {
		entry.run();
		AppHost.idle();
		// The simple class name is the assertion message, so a failure names the screen that was
		// expected.
		assertTrue(expected.getSimpleName(), expected.isInstance(screen()));
		// Back must restore the main menu and its title, so the next call starts from the same
		// screen.
		main.onBackPressed();
		AppHost.idle();
		assertTrue(screen() instanceof MenuInicioFragment);
		assertEquals("Cityss", main.getSupportActionBar().getTitle());
	}

	private void menu(int id, Class<?> expected) {
		// Clicks the main-menu view directly, with no touch events.
		opensAndReturns(() -> main.findViewById(id).performClick(), expected);
	}

	private void drawer(int id, Class<?> expected) {
		// Runs the drawer item by id without opening the drawer; flags 0 asks for no extra
		// behaviour.
		opensAndReturns(() -> ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0), expected);
	}

	@Test
	public void menuAndDrawerEntriesOpenTheirScreensAndBackReturns() {
		menu(R.id.opcion_dondeEstoy, ParadaLineasFragment.class);
		menu(R.id.opcion_dondeQuieroIr, RutaInicioFragment.class);
		menu(R.id.opcion_lineasYHorarios, LineasGruposFragment.class);
		menu(R.id.opcion_proximaParada, NearbyStopFragment.class);
		menu(R.id.boton_tarifas, TarifasFragment.class);
		menu(R.id.boton_saldo, CardFragment.class);
		menu(R.id.boton_puntos_venta, MapFragment.class);
		menu(R.id.boton_estado_servicio, WebFragment.class);
		// This entry shows a dialog and stays on the main menu, so it is checked here rather than
		// through menu().
		main.findViewById(R.id.opcion_proximaGuagua).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(screen() instanceof MenuInicioFragment);

		Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
		// At launch the drawer offers login and hides the profile and mobile-ticket items.
		assertTrue(drawer.findItem(R.id.nav_iniciar_sesion).isVisible());
		assertFalse(drawer.findItem(R.id.nav_perfil).isVisible());
		assertFalse(drawer.findItem(R.id.nav_ticket_movil).isVisible());
		drawer(R.id.nav_favoritos, FavoritosFragment.class);
		drawer(R.id.nav_ayuda, TutorialFragment.class);
		drawer(R.id.nav_iniciar_sesion, LoginFragment.class);

		// Back on the main menu finishes the activity rather than opening another screen.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void termsOpenFromRegistration() {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_iniciar_sesion, 0);
		AppHost.idle();
		// Each view is looked up only after idling, because it belongs to the screen the previous
		// click opened.
		main.findViewById(R.id.activityIniciarSesion_bRegistrarse).performClick();
		AppHost.idle();
		main.findViewById(R.id.activityRegistroUsuario_tCondiciones).performClick();
		AppHost.idle();

		assertTrue(screen() instanceof WebFragment);
		assertEquals(main.getString(R.string.web_terminos_condiciones), main.getSupportActionBar().getTitle());
		// The last URL the WebView shadow recorded must be the local server's base URL followed by
		// "terminos".
		assertEquals(AppHost.server.url() + "terminos", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
