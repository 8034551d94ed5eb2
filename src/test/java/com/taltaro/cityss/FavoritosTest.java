/*
 * Exercises the card balance, favourites, fares, help and language screens under Robolectric
 * against a stub server that setUp starts for every test. Each test launches ActivityMain itself,
 * often more than once, to show what survives a restart: favourites, the help flag and the chosen
 * language. openCard and query drive the balance form. query stops waiting at the first of four
 * outcomes, so one helper serves both success and failure. Favourites are checked through the
 * RecyclerView's adapter count and its child rows, in the order the list shows them.
 */
package com.taltaro.cityss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.card.CardFragment;
import com.taltaro.cityss.host.AppHost;
import com.taltaro.cityss.idioma.IdiomaDialogFragment;
import com.taltaro.cityss.lineasjson.favoritos.ConcesionFavorita;
import com.taltaro.cityss.lineasjson.favoritos.RutaFavorita;
import com.taltaro.cityss.menu.MenuInicioFragment;
import com.taltaro.cityss.parada.ParadaLineasFragment;
import com.taltaro.cityss.stubs.OperatorServer;
import com.taltaro.cityss.swipe.FavoritosFragment;
import com.taltaro.globalsu.globalapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FavoritosTest {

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
	 * The fragment in the main container; its class tells which screen is shown.
	 */
	private static Fragment screen(ActivityMain main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.contenedor);
	}

	private static String text(ActivityMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the drawer item's action without opening the drawer.
	 */
	private static void drawer(ActivityMain main, int item) {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		AppHost.idle();
	}

	// Main menu "saldo": the card types arrive from the server
	private static ActivityMain openCard() {
		ActivityMain main = AppHost.launch();
		main.findViewById(R.id.boton_saldo).performClick();
		// The spinner has more than one entry only after the card types have arrived; position 0
		// is the placeholder that cardChecksAndKinds answers with "Seleccione el tipo de tarjeta".
		AppHost.waitFor(() -> ((Spinner) main.findViewById(R.id.activityTarjeta_spTarjeta)).getCount() > 1, 5000, "card types");
		return main;
	}

	private static void query(ActivityMain main, int type, String code, String nif) {
		// Forgets earlier dialogs so that message() cannot report the answer to a previous query.
		ShadowAlertDialog.reset();
		((Spinner) main.findViewById(R.id.activityTarjeta_spTarjeta)).setSelection(type);
		AppHost.idle();
		((EditText) main.findViewById(R.id.activityTarjeta_etCodigo)).setText(code);
		((EditText) main.findViewById(R.id.activityTarjeta_etNif)).setText(nif);
		main.findViewById(R.id.buttonParadaCodigoBuscar).performClick();
		// Stops at the first of these: card data shown, a message dialog, a code error or a NIF
		// error.
		AppHost.waitFor(() -> main.findViewById(R.id.layoutDatosTarjeta).getVisibility() == View.VISIBLE
				|| message() != null || error(main, R.id.activityTarjeta_etCodigoLayout) != null
				|| error(main, R.id.activityTarjeta_etNifLayout) != null, 5000, "card answer");
	}

	private static CharSequence error(ActivityMain main, int layout) {
		return ((TextInputLayout) main.findViewById(layout)).getError();
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Ignores a missing dialog, a ProgressDialog (the loading dialog, which is also an
		// AlertDialog) and a dismissed one, so only a real answer counts.
		return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void cardFavouriteIsListedOpensTheCardAndIsGoneAfterSwipeAndRestart() {
		ActivityMain main = openCard();
		query(main, 1, "0.1234567", "");
		// The code typed as "0.1234567" finds the same card that appears below as "1234567".
		assertEquals("12.50 €", text(main, R.id.textViewSaldo));
		// Marks the card as a favourite; the relaunch that follows shows it was saved.
		main.findViewById(R.id.tarjetaImgViewFav).performClick();

		main = AppHost.launch();
		drawer(main, R.id.nav_favoritos);
		RecyclerView list = main.findViewById(R.id.activityFavoritos_listViewFavoritos);
		assertEquals(1, list.getAdapter().getItemCount());
		View row = list.getChildAt(0);
		// The favourite's name keeps the code exactly as typed, while the opened card shows it as
		// 1234567.
		assertEquals("Tarjeta 0.1234567", ((TextView) row.findViewById(R.id.filaFavoritoTarjetaTextViewNombre)).getText().toString());

		row.performClick();
		// A final copy of main, since the lambda cannot capture a variable that is reassigned.
		ActivityMain card = main;
		AppHost.waitFor(() -> screen(card) instanceof CardFragment && text(card, R.id.textViewSaldo).length() > 0, 5000, "card shown");
		assertEquals("12.50 €", text(main, R.id.textViewSaldo));
		assertEquals("1234567", text(main, R.id.activityTarjeta_etCodigo));
		assertEquals(1, ((Spinner) main.findViewById(R.id.activityTarjeta_spTarjeta)).getSelectedItemPosition());
		assertEquals(R.drawable.ic_i_favoritos_relleno, shadowOf(((ImageView) main.findViewById(R.id.tarjetaImgViewFav)).getDrawable()).getCreatedFromResId());

		main.handleBackPress();
		AppHost.idle();
		assertTrue(screen(main) instanceof FavoritosFragment);
		list = main.findViewById(R.id.activityFavoritos_listViewFavoritos);
		// Swiping the only row removes the favourite and brings up the empty view; the relaunch
		// proves the removal was saved.
		swipeLeft(list, list.getChildAt(0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.activityFavoritos_empty_view).getVisibility());

		main = AppHost.launch();
		drawer(main, R.id.nav_favoritos);
		assertEquals(0, ((RecyclerView) main.findViewById(R.id.activityFavoritos_listViewFavoritos)).getAdapter().getItemCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.activityFavoritos_empty_view).getVisibility());
	}

	@Test
	public void stopLineAndRouteFavouritesOpenTheirScreens() {
		ActivityMain main = AppHost.launch();
		main.findViewById(R.id.opcion_proximaGuagua).performClick();
		AppHost.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.numero_parada)).setText("4");
		dialog.findViewById(R.id.buscar).performClick();
		AppHost.waitFor(() -> screen(main) instanceof ParadaLineasFragment, 5000, "next-bus screen");
		main.findViewById(R.id.paradaLineas_favorito).performClick();
		// a line and a route, kept the way the next-stop and route screens keep them
		ConcesionFavorita linea = new ConcesionFavorita();
		linea.Comercial_Codigo = "2";
		linea.Linea_Codigo = "2-1";
		linea.Linea_Descripcion = "San Telmo - Las Canteras";
		// The line and the route are added straight to the shared favourites and saved, without
		// going through their screens.
		MyApplication.state.favoritos.alternarLinea(linea);
		RutaFavorita ruta = new RutaFavorita();
		ruta.setOrigen("San Telmo");
		ruta.setDestino("Las Canteras");
		MyApplication.state.favoritos.alternarRuta(ruta);
		MyApplication.state.saveFavorites(true);

		ActivityMain again = AppHost.launch();
		drawer(again, R.id.nav_favoritos);
		((RecyclerView) again.findViewById(R.id.activityFavoritos_listViewFavoritos)).getChildAt(0).performClick();
		AppHost.idle();
		assertTrue(screen(again) instanceof ParadaLineasFragment);
		assertEquals("Parada 4: Plaza de España", text(again, R.id.paradaLineas_parada));
		assertEquals(R.drawable.ic_i_favoritos_relleno, shadowOf(((ImageView) again.findViewById(R.id.paradaLineas_favorito)).getDrawable()).getCreatedFromResId());

		again.handleBackPress();
		AppHost.idle();
		((RecyclerView) again.findViewById(R.id.activityFavoritos_listViewFavoritos)).getChildAt(1).performClick();
		AppHost.waitFor(() -> again.findViewById(R.id.listViewProximaParadaFinal) != null
				&& ((RecyclerView) again.findViewById(R.id.listViewProximaParadaFinal)).getAdapter().getItemCount() == 5, 5000, "the line's stops");
		// The line favourite opens that line's five stops and shows its Comercial_Codigo as the
		// number.
		assertEquals("2", text(again, R.id.filaVarianteTextViewNumero));

		again.handleBackPress();
		AppHost.idle();
		((RecyclerView) again.findViewById(R.id.activityFavoritos_listViewFavoritos)).getChildAt(2).performClick();
		AppHost.waitFor(() -> again.findViewById(R.id.rutaResultados) != null
				&& ((ListView) again.findViewById(R.id.rutaResultados)).getAdapter() != null
				&& ((ListView) again.findViewById(R.id.rutaResultados)).getAdapter().getCount() > 0, 5000, "the route's results");
		assertEquals("San Telmo", text(again, R.id.rutaOrigen));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void nifCardBalanceByItsKindAndHelp() {
		ActivityMain main = openCard();
		// The NIF field is hidden until card type 3 is chosen.
		assertEquals(View.GONE, main.findViewById(R.id.activityTarjeta_etNifLayout).getVisibility());
		((Spinner) main.findViewById(R.id.activityTarjeta_spTarjeta)).setSelection(3);
		AppHost.idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.activityTarjeta_etNifLayout).getVisibility());

		// The NIF is given lower-cased and with a leading zero, and still finds the card.
		query(main, 3, "5550001", "045678912k");
		assertEquals("18 días", text(main, R.id.textViewSaldo));
		assertEquals("Fecha del saldo: 03/03/2024", text(main, R.id.fecha_Azul));

		main.findViewById(R.id.imageViewAyuda).performClick();
		AppHost.idle();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		TextView title = help.findViewById(android.R.id.title);
		assertTrue(title.isShown());
		assertEquals("Al dorso de la tarjeta", title.getText().toString());
		// Zero ellipsized characters on the last line means the title is shown whole.
		assertEquals(0, title.getLayout().getEllipsisCount(title.getLayout().getLineCount() - 1));
		help.findViewById(R.id.buttonCerrar).performClick();
		assertFalse(help.isShowing());
	}

	@Test
	public void cardChecksAndKinds() {
		ActivityMain main = openCard();
		// Type 0, an empty code and a missing NIF for type 3 are each caught before any request;
		// the loop below checks that none was logged.
		query(main, 0, "1234567", "");
		assertEquals("Seleccione el tipo de tarjeta", message());
		query(main, 1, "", "");
		assertEquals("Este campo es obligatorio", error(main, R.id.activityTarjeta_etCodigoLayout));
		query(main, 3, "5550001", "");
		assertEquals("Este campo es obligatorio", error(main, R.id.activityTarjeta_etNifLayout));
		for (String r : server.log()) assertFalse(r, r.startsWith("GET tarjetas/5550001") || r.startsWith("GET tarjetas/1234567"));

		// An unknown code and a wrong NIF get the same message.
		query(main, 1, "999", "");
		assertEquals("No hay ninguna tarjeta de ese tipo con ese código y NIF.", message());
		query(main, 3, "5550001", "12345678Z");
		assertEquals("No hay ninguna tarjeta de ese tipo con ese código y NIF.", message());

		// Each card kind shows its balance in its own unit: money, trips, days or a validity date.
		query(main, 2, "7654321", "");
		assertEquals("7 viajes", text(main, R.id.textViewSaldo));
		query(main, 4, "5550002", "12345678z");
		assertEquals("Hasta el 31/12/2025", text(main, R.id.textViewSaldo));
		// Dots and extra leading zeros in the code are dropped, so this finds the 12.50 € card
		// again.
		query(main, 1, "00.123.4567", "");
		assertEquals("12.50 €", text(main, R.id.textViewSaldo));
	}

	@Test
	public void favouriteStarTogglesAndPersists() {
		ActivityMain main = openCard();
		query(main, 1, "1234567", "");
		View star = main.findViewById(R.id.tarjetaImgViewFav);
		// Each click toggles the star; three clicks leave the first card a favourite, and one
		// click adds the second.
		star.performClick();
		star.performClick();
		star.performClick();
		query(main, 2, "7654321", "");
		star.performClick();

		main = AppHost.launch();
		drawer(main, R.id.nav_favoritos);
		RecyclerView list = main.findViewById(R.id.activityFavoritos_listViewFavoritos);
		Set<String> names = new HashSet<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.filaFavoritoTarjetaTextViewNombre)).getText().toString());
		// Compared as a set, since only which cards are listed is checked, not their order.
		assertEquals(new HashSet<>(Arrays.asList("Tarjeta 1234567", "Tarjeta 7654321")), names);
	}

	@Test
	public void faresListTheServersFaresAndOpenTheirPage() {
		ActivityMain main = AppHost.launch();
		main.findViewById(R.id.boton_tarifas).performClick();
		AppHost.idle();
		RecyclerView grid = main.findViewById(R.id.listaTarifas);
		// The grid is filled from the server's three fares.
		AppHost.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 3, 5000, "fares");
		assertEquals("Tarifas", main.getSupportActionBar().getTitle());
		assertEquals("Billete sencillo", ((TextView) grid.getChildAt(0).findViewById(R.id.titulo_tarifa)).getText().toString());
		assertEquals("Abono mensual", ((TextView) grid.getChildAt(2).findViewById(R.id.titulo_tarifa)).getText().toString());
		assertNotNull(((ImageView) grid.getChildAt(1).findViewById(R.id.imagen_tarifa)).getDrawable());
		// Each tile's content description is its title after the word "Tarifa".
		assertEquals("Tarifa Bono monedero", grid.getChildAt(1).getContentDescription());

		grid.getChildAt(1).performClick();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Tapping a fare opens its page with an ACTION_VIEW intent carrying the address from the
		// server.
		assertEquals("https://cityss.example/tarifas/bono", page.getDataString());
	}

	@Test
	public void helpShowsItsPagesAndIsRemembered() {
		ActivityMain main = AppHost.launch();
		drawer(main, R.id.nav_ayuda);
		ViewPager pager = main.findViewById(R.id.pager);
		// Fourteen help pages; on the last, the step progress bar reads 100.
		assertEquals(14, pager.getAdapter().getCount());
		assertEquals("Página 1 de 14, Dónde estoy: las paradas a su alrededor en el mapa", page(pager));
		pager.setCurrentItem(13, false);
		AppHost.idle();
		assertEquals(100, ((ProgressBar) main.findViewById(R.id.stepProgress)).getProgress());
		assertEquals("Página 14 de 14, Redes sociales: síganos", page(pager));
		main.findViewById(R.id.terminar).performClick();
		AppHost.idle();
		assertTrue(screen(main) instanceof MenuInicioFragment);

		AppHost.launch();
		// Pressing terminar stores that the help was shown, and the flag is still set after a
		// relaunch.
		assertTrue(MyApplication.state.appPreferences.getHelpShown());
	}

	@Test
	public void helpShowsItsPageAgainBackFromAnotherScreen() {
		ActivityMain main = AppHost.launch();
		drawer(main, R.id.nav_ayuda);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4, false);
		AppHost.idle();
		drawer(main, R.id.nav_favoritos);
		main.handleBackPress();
		AppHost.idle();
		assertEquals("Página 5 de 14, Tarifas: los precios de los billetes y bonos", page(main.findViewById(R.id.pager)));
	}

	/**
	 * Finds the page now in view: with no page margin the pager scrolls width × index, so for
	 * index 4 the child whose left edge is at 4 × width sits at offset 0. Returns null if no child
	 * is aligned.
	 */
	private static String page(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			if (v.getLeft() - pager.getScrollX() == 0) return v.findViewById(R.id.ayuda_image).getContentDescription().toString();
		}
		return null;
	}

	@Test
	public void chosenLanguageIsSavedAppliedAndSentAlsoAfterRestart() {
		ActivityMain main = AppHost.launch();
		assertEquals("es", Locale.getDefault().getLanguage());
		drawer(main, R.id.nav_idioma);
		IdiomaDialogFragment dialog = (IdiomaDialogFragment) main.getSupportFragmentManager().findFragmentByTag("IdiomaDialogFragment");
		ListView options = dialog.getDialog().findViewById(R.id.dialogoIdioma_listview);
		// Item 1 of the language list picks English.
		options.performItemClick(null, 1, 1);
		AppHost.idle();

		// Choosing a language replaces the activity, so the current one is fetched again instead
		// of using the old reference.
		main = ActivityMain.getInstance();
		// The choice is saved under global_language in the default shared preferences and applied
		// to the default Locale.
		assertEquals("en", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("global_language", ""));
		assertEquals("en", Locale.getDefault().getLanguage());
		assertEquals("Language", ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_idioma).getTitle());
		assertEquals("Fares", ((TextView) ((ViewGroup) main.findViewById(R.id.boton_tarifas)).getChildAt(0)).getText().toString());
		main.findViewById(R.id.boton_tarifas).performClick();
		// Later requests carry the language as idioma=en.
		AppHost.waitFor(() -> server.log().contains("GET tarifas?idioma=en"), 5000, "fares in English");

		main = AppHost.launch();
		assertEquals("en", Locale.getDefault().getLanguage());
		assertEquals("Language", ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_idioma).getTitle());
		assertEquals("Card balance", ((TextView) ((ViewGroup) main.findViewById(R.id.boton_saldo)).getChildAt(0)).getText().toString());
		// After a relaunch the saved language is applied at start and already sent with the
		// configuration request.
		assertTrue(server.log().contains("GET configuracion?idioma=en"));
	}

	// The language dialog shown again by the system when the screen is recreated (e.g. the phone turned)
	private static IdiomaDialogFragment languageDialogAfterRecreate(ActivityMain main) {
		// Opens the dialog and then recreates the activity; the fragment is looked up by tag in
		// the new activity, where the system has restored it.
		drawer(main, R.id.nav_idioma);
		main.recreate();
		AppHost.idle();
		return (IdiomaDialogFragment) ActivityMain.getInstance().getSupportFragmentManager().findFragmentByTag("IdiomaDialogFragment");
	}

	@Test
	public void languageDialogCancelsAndChoosesAfterTheScreenIsRecreated() {
		IdiomaDialogFragment dialog = languageDialogAfterRecreate(AppHost.launch());
		// button2 is the dialog's negative button; cancelling removes the fragment.
		dialog.getDialog().findViewById(android.R.id.button2).performClick();
		AppHost.idle();
		assertNull(ActivityMain.getInstance().getSupportFragmentManager().findFragmentByTag("IdiomaDialogFragment"));

		dialog = languageDialogAfterRecreate(ActivityMain.getInstance());
		((ListView) dialog.getDialog().findViewById(R.id.dialogoIdioma_listview)).performItemClick(null, 1, 1);
		AppHost.idle();
		assertEquals("en", Locale.getDefault().getLanguage());
		assertEquals("Language", ((NavigationView) ActivityMain.getInstance().findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_idioma).getTitle());
	}

	/**
	 * The touch starts 5 px inside the right edge at the row's vertical centre, then makes ten
	 * moves 10 ms apart, each a tenth of the width further left. The lift comes a full width from
	 * the start; with a width of 1000 that means down at 995, moves to 895 down to -5, and up at
	 * -5.
	 */
	private static void swipeLeft(RecyclerView list, View row) {
		long t = SystemClock.uptimeMillis();
		float y = row.getY() + row.getHeight() / 2f, x = list.getWidth() - 5, w = list.getWidth();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * w / 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - w, y, 0));
		// Two seconds of main-looper time let the swipe animation finish and the row be removed
		// before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
