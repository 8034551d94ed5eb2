/*
 * Hosts every screen of the app in one container. createFragment turns a Destination into a new
 * fragment, and navigate swaps it in on the back stack. The back key and handleBackPress pop that
 * stack until it is empty and then close the activity. The drawer shows entries by the sign-in
 * state in MyApplication.state, and a language choice saves the locale and recreates the activity
 * so attachBaseContext wraps the new context. Options-menu and permission callbacks go to
 * whichever fragment fills the container.
 */
package com.taltaro.cityss.actividades.main;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.account.LoginFragment;
import com.taltaro.cityss.account.ModifyProfileFragment;
import com.taltaro.cityss.account.UserProfileFragment;
import com.taltaro.cityss.account.UserRegistrationFragment;
import com.taltaro.cityss.account.VerificarUsuarioFragment;
import com.taltaro.cityss.adapters.RutaInicioFragment;
import com.taltaro.cityss.card.CardFragment;
import com.taltaro.cityss.dialogos.StopNumberDialog;
import com.taltaro.cityss.fragments.web.WebFragment;
import com.taltaro.cityss.grupos.LineasFragment;
import com.taltaro.cityss.grupos.LineasGruposFragment;
import com.taltaro.cityss.idioma.IdiomaDialogs;
import com.taltaro.cityss.idioma.LanguageManager;
import com.taltaro.cityss.map.MapFragment;
import com.taltaro.cityss.menu.MenuInicioFragment;
import com.taltaro.cityss.parada.ParadaLineasFragment;
import com.taltaro.cityss.proxparada.NearbyStopFragment;
import com.taltaro.cityss.proxparada.StopFragment;
import com.taltaro.cityss.screens.payment.HistorialMovimientosFragment;
import com.taltaro.cityss.screens.payment.InfoRecargaFragment;
import com.taltaro.cityss.screens.payment.InfoTicketFragment;
import com.taltaro.cityss.screens.payment.RechargeWalletFragment;
import com.taltaro.cityss.screens.payment.TicketMovilFragment;
import com.taltaro.cityss.screens.payment.TicketPurchaseFragment;
import com.taltaro.cityss.screens.payment.TicketQrFragment;
import com.taltaro.cityss.screens.payment.TicketsListFragment;
import com.taltaro.cityss.swipe.FavoritosFragment;
import com.taltaro.cityss.tarifas.TarifasFragment;
import com.taltaro.cityss.tutorial.TutorialFragment;
import com.taltaro.cityss.ui.MenuFragment;
import com.taltaro.globalsu.globalapp.R;

// The main screen: a toolbar, a drawer and the content, where each screen is a fragment on a back stack
public class ActivityMain extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
		IdiomaDialogs.OnLanguageSelectedListener {

	/**
	 * Each value names a screen for createFragment and also becomes the back stack entry name
	 * through name(), so renaming a value changes that entry name.
	 */
	public enum Destination {
		menuprincipal,
		mapa,
		mapaPuntosDeVenta,
		proxGuagua,
		rutainicio,
		web,
		AgrupacionConcesionesFragment,
		LineasSegunGrupoFragment,
		ayuda,
		favoritos,
		tarifas,
		tarjeta,
		proxParadaEscoger,
		proxParadaFinal,
		usuario_iniciarSesion,
		usuario_registro,
		usuario_verificar,
		usuario_perfil,
		usuario_modificarPerfil,
		ticket_ticketMovil,
		ticket_consultaComprados,
		ticket_consultarTickets,
		ticket_comprarTicket,
		ticket_recargarMonedero,
		ticket_historialMovimientos,
		ticket_qr,
		ticket_infoTicket,
		ticket_infoRecarga
	}

	/**
	 * Set in onCreate and cleared in onDestroy; getInstance returns null outside that span.
	 */
	private static ActivityMain instance;
	private DrawerLayout drawer;
	private NavigationView navigationView;

	public static ActivityMain getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.nav_abrir, R.string.nav_cerrar);
		drawer.addDrawerListener(toggle);
		toggle.syncState();
		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		navigationView.getMenu().findItem(R.id.nav_idioma).setIcon(IdiomaDialogs.getLanguageFlag());
		updateMenuVisibility();
		// Only on a first start. After a recreate, such as a language change, the fragment manager
		// restores the shown fragments itself, and adding the menu again would replace the
		// restored screen.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, new MenuInicioFragment()).commit();
		}
	}

	// The screens show the language the user chose
	@Override
	protected void attachBaseContext(Context newBase) {
		// Runs before onCreate, so the locale must be applied here for resources and layouts to
		// pick it up.
		super.attachBaseContext(LanguageManager.wrapContext(newBase, LanguageManager.getCurrentLanguage()));
	}

	// Keeps the chosen language and shows the screens again in it
	@Override
	public void onLanguageSelected(String language, Application application) {
		// Saving first means the recreated activity reads the new language when attachBaseContext
		// asks for the current one; recreate then rebuilds this activity and its fragments.
		LanguageManager.saveLanguage(application, language);
		LanguageManager.setLanguage(application, language, true);
		recreate();
	}

	@Override
	protected void onDestroy() {
		// The check stops an older instance's late onDestroy from clearing the reference a newer
		// instance already set.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	/**
	 * mapa and proxGuagua share ParadaLineasFragment, the second built with true.
	 * ticket_consultaComprados passes an empty string and true to TicketsListFragment, while
	 * ticket_consultarTickets uses the no-argument form.
	 */
	private Fragment createFragment(Destination destination) {
		switch (destination) {
			case menuprincipal: return new MenuInicioFragment();
			case web: return new WebFragment();
			case AgrupacionConcesionesFragment: return new LineasGruposFragment();
			case LineasSegunGrupoFragment: return new LineasFragment();
			case proxParadaEscoger: return new NearbyStopFragment();
			case proxParadaFinal: return new StopFragment();
			case mapa: return new ParadaLineasFragment();
			case proxGuagua: return new ParadaLineasFragment(true);
			case mapaPuntosDeVenta: return new MapFragment();
			case favoritos: return new FavoritosFragment();
			case tarjeta: return new CardFragment();
			case tarifas: return new TarifasFragment();
			case ayuda: return new TutorialFragment();
			case usuario_iniciarSesion: return new LoginFragment();
			case usuario_registro: return new UserRegistrationFragment();
			case usuario_verificar: return new VerificarUsuarioFragment();
			case usuario_perfil: return new UserProfileFragment();
			case usuario_modificarPerfil: return new ModifyProfileFragment();
			case ticket_ticketMovil: return new TicketMovilFragment();
			case ticket_consultaComprados: return new TicketsListFragment("", true);
			case ticket_consultarTickets: return new TicketsListFragment();
			case ticket_comprarTicket: return new TicketPurchaseFragment();
			case ticket_recargarMonedero: return new RechargeWalletFragment();
			case ticket_historialMovimientos: return new HistorialMovimientosFragment();
			case ticket_qr: return new TicketQrFragment();
			case ticket_infoTicket: return new InfoTicketFragment();
			case ticket_infoRecarga: return new InfoRecargaFragment();
			case rutainicio: return new RutaInicioFragment();
			default:
				return null;
		}
	}

	// Opens a screen on top of the current one; the target gets the result through onActivityResult
	public void navigate(Destination destination, Bundle args, Fragment target, int requestCode) {
		// A fresh fragment on each call, so going to the same destination twice stacks two
		// separate screens.
		Fragment fragment = createFragment(destination);
		if (fragment == null) return;
		fragment.setArguments(args);
		// requestCode matters only with a target; the drawer entries pass null and 0.
		if (target != null) fragment.setTargetFragment(target, requestCode);
		// replace removes the current fragment's view and addToBackStack records the swap, so
		// popping brings the previous screen back. commit runs later on the main thread and throws
		// IllegalStateException once the activity state is saved.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.contenedor, fragment)
				.addToBackStack(destination.name())
				.commit();
	}

	// The screen being shown sets its title
	public void navigateWithTitle(Destination destination, String title) {
		// Only the title changes here. invalidateOptionsMenu makes onPrepareOptionsMenu run again,
		// so the fragment now in the container can adjust the menu.
		if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
		invalidateOptionsMenu();
	}

	// Closes the current screen
	public void handleBackPress() {
		// On a first start the menu screen is added without a back stack entry, so a count of zero
		// means it is showing, and back leaves the activity.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) getSupportFragmentManager().popBackStack();
		else finish();
	}

	@Override
	public void onBackPressed() {
		// An open drawer takes the back key first, so one press closes it and a second goes back a
		// screen.
		if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
		else handleBackPress();
	}

	// Shows the drawer entries of a signed-in user or those of a signed-out one
	public void updateMenuVisibility() {
		// Signed in means a user whose token is set. Otherwise sign-in is shown, and profile and
		// mobile tickets are hidden.
		boolean signedIn = MyApplication.state.usuario != null && MyApplication.state.usuario.token != null;
		Menu menu = navigationView.getMenu();
		menu.findItem(R.id.nav_iniciar_sesion).setVisible(!signedIn);
		menu.findItem(R.id.nav_perfil).setVisible(signedIn);
		menu.findItem(R.id.nav_ticket_movil).setVisible(signedIn);
	}

	public void showNextBus() {
		new StopNumberDialog(this).mostrarDialogo();
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// The drawer closes for any entry, including language, which opens a dialog instead of a
		// screen. An unknown id does nothing but still returns true, so the item shows as
		// selected.
		drawer.closeDrawer(GravityCompat.START);
		int id = item.getItemId();
		if (id == R.id.nav_favoritos) navigate(Destination.favoritos, null, null, 0);
		else if (id == R.id.nav_ayuda) navigate(Destination.ayuda, null, null, 0);
		else if (id == R.id.nav_iniciar_sesion) navigate(Destination.usuario_iniciarSesion, null, null, 0);
		else if (id == R.id.nav_perfil) navigate(Destination.usuario_perfil, null, null, 0);
		else if (id == R.id.nav_ticket_movil) navigate(Destination.ticket_ticketMovil, null, null, 0);
		else if (id == R.id.nav_idioma) IdiomaDialogs.show(this, getApplication(), this);
		return true;
	}

	private Fragment currentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.contenedor);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Fragment fragment = currentFragment();
		if (fragment instanceof MenuFragment) ((MenuFragment) fragment).prepararMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Fragment fragment = currentFragment();
		// Only the fragment in the container gets the result; a fragment lower on the back stack
		// does not.
		if (fragment != null) fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
