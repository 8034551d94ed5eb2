/*
 * Exercises the account screens end to end under Robolectric against the stub operator server:
 * sign-in, registration with a mailed verification code, profile editing, password change and
 * recovery, and a token the server stops accepting. setUp starts the server and launches the main
 * screen before every test, and tearDown stops it. The tests act through drawer items, form fields
 * and dialogs by way of small helpers. They check three things: the shown screen, the shared
 * MyApplication.state.usuario, and the server side through AccountsApi and the server's request
 * log. Helpers that click call AppHost.idle afterwards; typing does not, because the forms
 * validate only when a button is pressed.
 */
package com.taltaro.cityss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.taltaro.cityss.account.LoginFragment;
import com.taltaro.cityss.account.ModifyProfileFragment;
import com.taltaro.cityss.account.UserProfileFragment;
import com.taltaro.cityss.account.VerificarUsuarioFragment;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.dialogos.ErrorDialog;
import com.taltaro.cityss.dialogos.SuccessDialog;
import com.taltaro.cityss.host.AppHost;
import com.taltaro.cityss.menu.MenuInicioFragment;
import com.taltaro.cityss.stubs.AccountsApi;
import com.taltaro.cityss.stubs.OperatorServer;
import com.taltaro.globalsu.globalapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Two accounts the stub server already knows: ANA signs in and has a profile, while LUIS still
	 * lands on the verification screen when he signs in.
	 */
	private static final String ANA = "ana.santana@correo.es", LUIS = "luis.perez@correo.es";
	private OperatorServer server;
	private AccountsApi accounts;
	private ActivityMain main;

	/**
	 * The server is started before the launch, since starting the app already sends requests
	 * (chosenLanguage… in FavoritosTest expects GET configuracion from a launch).
	 */
	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		accounts = AccountsApi.of(server);
		main = AppHost.launch();
	}

	@After
	public void tearDown() {
		AppHost.stopServer();
	}

	/**
	 * Tests tell which screen is shown by the class of the fragment in the main container.
	 */
	private Fragment screen() {
		return main.getSupportFragmentManager().findFragmentById(R.id.contenedor);
	}

	/**
	 * Runs the menu item's action directly, so the drawer never has to be opened or animated.
	 */
	private void drawer(int item) {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		AppHost.idle();
	}

	/**
	 * Only sets the text; nothing is validated until a button is clicked.
	 */
	private void type(int field, String text) {
		((EditText) main.findViewById(field)).setText(text);
	}

	private void click(int view) {
		main.findViewById(view).performClick();
		AppHost.idle();
	}

	/**
	 * The field error as a String, or null when none is shown, so assertNull can check that an
	 * earlier error was cleared.
	 */
	private String error(int layout) {
		CharSequence e = ((TextInputLayout) main.findViewById(layout)).getError();
		return e == null ? null : e.toString();
	}

	/**
	 * Robolectric keeps the last alert dialog even after it is dismissed, so callers must check
	 * isShowing and the message themselves.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// Waits for a message dialog with this text and answers it with its positive button
	private void answer(int message) {
		// The message is matched exactly so that neither an earlier dialog nor the loading dialog
		// gets answered; String.valueOf turns a null message into "null" instead of throwing.
		String text = main.getString(message);
		AppHost.waitFor(() -> dialog() != null && dialog().isShowing()
				&& text.equals(String.valueOf(shadowOf(dialog()).getMessage())), 10000, text);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	/**
	 * Signed in means the app holds a token; SessionManager.handleSessionExpired sets it back to
	 * null.
	 */
	private boolean signedIn() {
		return MyApplication.state.usuario.token != null;
	}

	/**
	 * Does not wait for the answer; callers wait for signedIn or answer the resulting dialog.
	 */
	private void logIn(String email, String password) {
		type(R.id.activityIniciarSesion_etEmail, email);
		type(R.id.activityIniciarSesion_etClave, password);
		click(R.id.activityIniciarSesion_bLoguear);
	}

	/**
	 * Works from any screen because the login form is reached through the drawer; it blocks until
	 * a token is stored.
	 */
	private void signIn(String email, String password) {
		drawer(R.id.nav_iniciar_sesion);
		logIn(email, password);
		AppHost.waitFor(this::signedIn, 10000, "signed in");
	}

	/**
	 * Month is zero-based as in Calendar, so Calendar.JUNE (5) appears as month 06 in the field's
	 * day/month/year text.
	 */
	private void pickDate(int field, int year, int month, int day) {
		click(field);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	/**
	 * The drawer swaps the sign-in and profile items as the session starts and ends.
	 */
	private boolean visible(int item) {
		Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
		return menu.findItem(item).isVisible();
	}

	private String text(int view) {
		return ((TextView) main.findViewById(view)).getText().toString();
	}

	// Signed in as Ana, her profile's edit form
	private void editAnasProfile() {
		signIn(ANA, "guagua2024");
		drawer(R.id.nav_perfil);
		// The upper-cased name appearing means the profile has arrived from the server; only then
		// is the edit button pressed.
		AppHost.waitFor(() -> text(R.id.user_name).equals("ANA"), 10000, "profile");
		click(R.id.edit_fields);
	}

	@Test
	public void signInKeepsTheUserAndTheEmailForTheNextStart() {
		drawer(R.id.nav_iniciar_sesion);
		assertTrue(screen() instanceof LoginFragment);
		assertEquals("Iniciar sesión", main.getSupportActionBar().getTitle());
		logIn(ANA, "guagua2024");
		AppHost.waitFor(this::signedIn, 10000, "signed in");

		AccountsApi.Account ana = accounts.account(ANA);
		assertEquals(ana.userID, MyApplication.state.usuario.userID);
		assertEquals("Ana", MyApplication.state.usuario.nombre);
		assertEquals(AccountsApi.hash("guagua2024"), MyApplication.state.usuario.clave);
		// The profile is fetched with the signed-in user's id and the new token as access_token.
		assertTrue(server.log().contains("GET usuarios/" + ana.userID + "?access_token=" + MyApplication.state.usuario.token));
		assertTrue(screen() instanceof MenuInicioFragment);
		assertTrue(visible(R.id.nav_perfil));
		assertFalse(visible(R.id.nav_iniciar_sesion));

		// After a relaunch the session is gone, yet the login form is prefilled with the last
		// email used.
		main = AppHost.launch();
		assertFalse(signedIn());
		drawer(R.id.nav_iniciar_sesion);
		assertEquals(ANA, text(R.id.activityIniciarSesion_etEmail));
	}

	/**
	 * Form checks run in order and stop the request: with an empty password only the password
	 * error is set, and with an empty email the email error is set and the password error is
	 * cleared.
	 */
	@Test
	public void signInChecksTheFormAndShowsTheServerCodes() {
		drawer(R.id.nav_iniciar_sesion);
		logIn(ANA, "");
		assertEquals(main.getString(R.string.error_invalid_password), error(R.id.activityIniciarSesion_etClaveLayout));
		logIn("", "guagua2024");
		assertEquals(main.getString(R.string.error_field_required), error(R.id.activityIniciarSesion_etEmailLayout));
		assertNull(error(R.id.activityIniciarSesion_etClaveLayout));
		logIn("ana.santana", "guagua2024");
		assertEquals(main.getString(R.string.error_invalid_email), error(R.id.activityIniciarSesion_etEmailLayout));
		// None of the three invalid forms reached the server.
		assertTrue(server.log().stream().noneMatch(r -> r.startsWith("POST usuarios/login")));

		// A wrong password does reach the server; its answer is shown as the 606 message, and the
		// user stays on the login form with the button usable.
		logIn(ANA, "guagua2025");
		answer(R.string.activityIniciarSesion_error_606);
		assertFalse(signedIn());
		assertTrue(screen() instanceof LoginFragment);
		assertTrue(main.findViewById(R.id.activityIniciarSesion_bLoguear).isShown());
	}

	/**
	 * Registration ends on a SuccessDialog; the account is then verified with the code the stub
	 * mailed, and can finally sign in.
	 */
	@Test
	public void registerThenVerifyWithTheMailedCodeThenSignIn() {
		drawer(R.id.nav_iniciar_sesion);
		click(R.id.activityIniciarSesion_bRegistrarse);
		assertEquals("Registro", main.getSupportActionBar().getTitle());
		type(R.id.activityRegistroUsuario_etNombre, "Carmen");
		type(R.id.activityRegistroUsuario_etApellido1, "Rodríguez");
		type(R.id.activityRegistroUsuario_etnif, "43111222b");
		type(R.id.activityRegistroUsuario_etTelefono, "600111222");
		pickDate(R.id.activityRegistroUsuario_etFecha, 1992, Calendar.JUNE, 20);
		assertEquals("20/06/1992", text(R.id.activityRegistroUsuario_etFecha));
		type(R.id.activityRegistroUsuario_etDireccion, "Calle Perojo 5");
		type(R.id.activityRegistroUsuario_etCP, "35003");
		type(R.id.activityRegistroUsuario_etEmail, "Carmen.Rodriguez@correo.es");
		type(R.id.activityRegistroUsuario_etClave, "pelota12");
		((CheckBox) main.findViewById(R.id.activityRegistroUsuario_cbCondiciones)).setChecked(true);
		click(R.id.activityRegistroUsuario_bcrear);

		// The server stores the email lower-cased, the NIF upper-cased, the birth date as
		// year-month-day and the password only as its hash, and the account starts unverified.
		String email = "carmen.rodriguez@correo.es";
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SuccessDialog, 10000, "registered");
		AccountsApi.Account carmen = accounts.account(email);
		assertEquals("43111222B", carmen.nif);
		assertEquals("1992-06-20", carmen.fecha_nacimiento);
		assertEquals(AccountsApi.hash("pelota12"), carmen.clave);
		assertFalse(carmen.verificado);

		// The verification screen is expected only after four seconds of main-looper time have
		// passed after registering.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(screen() instanceof VerificarUsuarioFragment);
		// accounts.mail returns what the stub server last mailed to that address, here the
		// verification code.
		type(R.id.activityVerificarUsuario_etClave, accounts.mail(email));
		click(R.id.activityVerificarUsuario_bVerificar);
		answer(R.string.activityVerificarUsuario_ok_descripcion);
		// The same Account read before verification is checked again, so the test relies on it
		// showing the server's later change.
		assertTrue(carmen.verificado);

		assertTrue(screen() instanceof LoginFragment);
		logIn(email, "pelota12");
		AppHost.waitFor(this::signedIn, 10000, "signed in");
		assertEquals(carmen.userID, MyApplication.state.usuario.userID);
	}

	/**
	 * Each press fixes one failing check and shows the next one, with a single POST attempted only
	 * when the whole form passes.
	 */
	@Test
	public void registrationChecksTheFormAndTheServerCodes() {
		drawer(R.id.nav_iniciar_sesion);
		click(R.id.activityIniciarSesion_bRegistrarse);
		click(R.id.activityRegistroUsuario_bcrear);
		assertEquals(main.getString(R.string.error_field_required), error(R.id.activityRegistroUsuario_etNombreLayout));

		type(R.id.activityRegistroUsuario_etNombre, "Pepe");
		type(R.id.activityRegistroUsuario_etApellido1, "Ramos");
		type(R.id.activityRegistroUsuario_etnif, "43999888K");
		type(R.id.activityRegistroUsuario_etTelefono, "600999888");
		// A birth date 17 years back fails the age check with error_field_date, while the name
		// error from the empty form is gone.
		Calendar minor = Calendar.getInstance();
		minor.add(Calendar.YEAR, -17);
		pickDate(R.id.activityRegistroUsuario_etFecha, minor.get(Calendar.YEAR), minor.get(Calendar.MONTH), minor.get(Calendar.DAY_OF_MONTH));
		type(R.id.activityRegistroUsuario_etDireccion, "Calle Triana 1");
		type(R.id.activityRegistroUsuario_etCP, "35002");
		type(R.id.activityRegistroUsuario_etEmail, ANA);
		type(R.id.activityRegistroUsuario_etClave, "secreta1");
		click(R.id.activityRegistroUsuario_bcrear);
		assertNull(error(R.id.activityRegistroUsuario_etNombreLayout));
		assertEquals(main.getString(R.string.error_field_date), error(R.id.activityRegistroUsuario_etFechaLayout));

		pickDate(R.id.activityRegistroUsuario_etFecha, 1980, Calendar.JANUARY, 31);
		// A password the form rejects as too weak or short gets error_invalid_password before
		// anything is sent.
		type(R.id.activityRegistroUsuario_etClave, "clave");
		click(R.id.activityRegistroUsuario_bcrear);
		assertEquals(main.getString(R.string.error_invalid_password), error(R.id.activityRegistroUsuario_etClaveLayout));
		type(R.id.activityRegistroUsuario_etClave, "secreta1");
		click(R.id.activityRegistroUsuario_bcrear);
		// The unchecked conditions box stops registration with a dialog, and no POST usuarios is
		// logged.
		answer(R.string.activityRegistroUsuario_condiciones);
		assertTrue(server.log().stream().noneMatch(r -> r.startsWith("POST usuarios")));

		((CheckBox) main.findViewById(R.id.activityRegistroUsuario_cbCondiciones)).setChecked(true);
		click(R.id.activityRegistroUsuario_bcrear);
		// Registering with the email of an existing account is refused with the 601 text, shown in
		// an ErrorDialog rather than an alert. The existing account keeps its name.
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog, 10000, "error dialog");
		TextView description = ShadowDialog.getLatestDialog().findViewById(R.id.description_dialog);
		assertEquals(main.getString(R.string.activityRegistroUsuario_error_601), description.getText().toString());
		assertEquals("Ana", accounts.account(ANA).nombre);
	}

	/**
	 * Signing in to an unverified account opens the verification screen instead of storing a
	 * token.
	 */
	@Test
	public void anUnverifiedAccountIsVerifiedFromSignIn() {
		drawer(R.id.nav_iniciar_sesion);
		logIn(LUIS, "teror1990");
		AppHost.waitFor(() -> screen() instanceof VerificarUsuarioFragment, 10000, "verification screen");
		click(R.id.activityVerificarUsuario_bVerificar);
		assertEquals(main.getString(R.string.error_field_required), error(R.id.activityVerificarUsuario_etClaveLayout));

		// Asks the server to mail a fresh verification code; the one read next is that code.
		click(R.id.activityVerificarUsuario_tSolicitarClave);
		answer(R.string.activityVerificarUsuario_ok__solicitar_clave_verificacion);
		String code = accounts.mail(LUIS);
		// A code with an extra digit is answered with the 603 message, and the account stays
		// unverified.
		type(R.id.activityVerificarUsuario_etClave, code + "1");
		click(R.id.activityVerificarUsuario_bVerificar);
		answer(R.string.activityVerificarUsuario_error_603);
		assertFalse(accounts.account(LUIS).verificado);

		// With the correct code the account is verified and the app returns to the main menu
		// without signing in.
		type(R.id.activityVerificarUsuario_etClave, code);
		click(R.id.activityVerificarUsuario_bVerificar);
		answer(R.string.activityVerificarUsuario_ok_descripcion);
		assertTrue(accounts.account(LUIS).verificado);
		assertTrue(screen() instanceof MenuInicioFragment);
		assertFalse(signedIn());
	}

	/**
	 * The profile shows names and surnames upper-cased, the date as day/month/year, and address
	 * and postal code joined by a comma.
	 */
	@Test
	public void profileIsShownModifiedAndItsPasswordChanged() {
		signIn(ANA, "guagua2024");
		drawer(R.id.nav_perfil);
		assertTrue(screen() instanceof UserProfileFragment);
		AppHost.waitFor(() -> text(R.id.user_name).equals("ANA"), 10000, "profile");
		assertEquals("SANTANA DÉNIZ", text(R.id.user_lastname));
		assertEquals("45123456Z", text(R.id.oficial_documentation));
		assertEquals(ANA, text(R.id.user_email));
		assertEquals("14/03/1985", text(R.id.birth_day));
		assertEquals("Calle Mayor de Triana 12, 35002", text(R.id.direction));

		click(R.id.edit_fields);
		assertTrue(screen() instanceof ModifyProfileFragment);
		assertEquals("14/03/1985", text(R.id.activityModificarPerfilUsuario_etFecha));
		type(R.id.activityModificarPerfilUsuario_etDireccion, "Calle León y Castillo 200");
		type(R.id.activityModificarPerfilUsuario_etCP, "35004");
		click(R.id.activityModificarPerfilUsuario_bGuardar);
		answer(R.string.guardar_cambios);
		AccountsApi.Account ana = accounts.account(ANA);
		assertEquals("Calle León y Castillo 200", ana.direccion);
		// Saving sends the date back as year-month-day.
		assertEquals("1985-03-14", ana.fecha_nacimiento);
		assertTrue(screen() instanceof UserProfileFragment);
		// The profile screen reloads after saving, so the new address is awaited rather than read
		// at once.
		AppHost.waitFor(() -> text(R.id.direction).equals("Calle León y Castillo 200, 35004"), 10000, "updated profile");

		// The password dialog's own positive view is clicked; on success the dialog closes and
		// only the new password's hash is stored.
		click(R.id.change_password);
		AlertDialog change = dialog();
		((EditText) change.findViewById(R.id.old_password)).setText("guagua2024");
		((EditText) change.findViewById(R.id.new_password)).setText("jinamar77");
		change.findViewById(R.id.positive_option).performClick();
		answer(R.string.guardar_cambios);
		assertFalse(change.isShowing());
		assertEquals(AccountsApi.hash("jinamar77"), ana.clave);

		// A relaunch drops the session, and the new password works for signing in.
		main = AppHost.launch();
		signIn(ANA, "jinamar77");
		assertEquals(ana.userID, MyApplication.state.usuario.userID);
	}

	/**
	 * Every check here fails locally or at the server, so no PUT is logged and the stored password
	 * hash never changes.
	 */
	@Test
	public void profileChecksTheAgeAndThePasswords() {
		editAnasProfile();
		Calendar minor = Calendar.getInstance();
		minor.add(Calendar.YEAR, -10);
		pickDate(R.id.activityModificarPerfilUsuario_etFecha, minor.get(Calendar.YEAR), 0, 1);
		type(R.id.activityModificarPerfilUsuario_etTelefono, "");
		click(R.id.activityModificarPerfilUsuario_bGuardar);
		assertEquals(main.getString(R.string.error_field_date), error(R.id.activityModificarPerfilUsuario_etFechaLayout));
		// An empty phone is not an error, while a birth date ten years back is.
		assertNull(error(R.id.activityModificarPerfilUsuario_etTelefonoLayout));
		assertTrue(server.log().stream().noneMatch(r -> r.startsWith("PUT")));
		// Going back from the edit form returns to the profile, where the password dialog is
		// opened.
		main.handleBackPress();
		AppHost.idle();

		click(R.id.change_password);
		AlertDialog change = dialog();
		EditText old = change.findViewById(R.id.old_password), nueva = change.findViewById(R.id.new_password);
		nueva.setText("jinamar77");
		change.findViewById(R.id.positive_option).performClick();
		TextInputLayout oldLayout = change.findViewById(R.id.old_password_layout);
		// An empty old password is flagged on its own field, and a short new one on the
		// new-password field.
		assertEquals(main.getString(R.string.error_invalid_password), oldLayout.getError().toString());
		old.setText("guagua2024");
		nueva.setText("jina");
		change.findViewById(R.id.positive_option).performClick();
		TextInputLayout newLayout = change.findViewById(R.id.new_password_layout);
		assertEquals(main.getString(R.string.error_invalid_password), newLayout.getError().toString());
		assertTrue(server.log().stream().noneMatch(r -> r.startsWith("PUT")));
		nueva.setText("jinamar77");
		old.setText("guagua2025");
		change.findViewById(R.id.positive_option).performClick();
		// A wrong old password is answered with the 607 message, and a new password equal to the
		// old one with the 608 message.
		answer(R.string.activityModificarClave_error_607);
		old.setText("guagua2024");
		nueva.setText("guagua2024");
		change.findViewById(R.id.positive_option).performClick();
		answer(R.string.activityModificarClave_error_608);
		assertEquals(AccountsApi.hash("guagua2024"), accounts.account(ANA).clave);
	}

	/**
	 * Leaving the edit form while its save request is still unanswered must not break the profile
	 * screen.
	 */
	@Test
	public void leavingTheProfileFormBeforeItsAnswerComes() {
		editAnasProfile();
		// The latch holds the PUT on the user's path; it is released only after going back, so the
		// failing answer arrives once the form is gone.
		CountDownLatch update = AppHost.holdThenFail("PUT", "usuarios/{userID}");
		click(R.id.activityModificarPerfilUsuario_bGuardar);
		AppHost.waitFor(() -> server.log().stream().anyMatch(r -> r.startsWith("PUT")), 5000, "the update sent");
		main.handleBackPress();
		AppHost.release(update);
		assertTrue(screen() instanceof UserProfileFragment);
	}

	/**
	 * Recovery validates the email locally first, and then the server either knows the address or
	 * answers with the unknown-email message.
	 */
	@Test
	public void recoverPasswordMailsANewOne() {
		drawer(R.id.nav_iniciar_sesion);
		click(R.id.activityIniciarSesion_tRecuperar);
		AlertDialog recover = dialog();
		EditText email = recover.findViewById(R.id.email_field);
		TextInputLayout layout = recover.findViewById(R.id.email_edit_layout);
		recover.findViewById(R.id.possitive_option).performClick();
		assertEquals(main.getString(R.string.error_field_required), layout.getError().toString());
		email.setText("nadie@correo");
		recover.findViewById(R.id.possitive_option).performClick();
		// An address without a dot after the @ is rejected before any request is sent.
		assertEquals(main.getString(R.string.error_invalid_email), layout.getError().toString());
		email.setText("nadie@correo.es");
		recover.findViewById(R.id.possitive_option).performClick();
		answer(R.string.recuperar_email_inexistente_mensaje);

		email.setText(ANA);
		recover.findViewById(R.id.possitive_option).performClick();
		answer(R.string.activityRecuperarClaveUsuario_ok);
		assertFalse(recover.isShowing());
		// The recovered password is the one the stub mailed, and it signs in directly.
		logIn(ANA, accounts.mail(ANA));
		AppHost.waitFor(this::signedIn, 10000, "signed in with the mailed password");
	}

	/**
	 * After the server expires the token, the next authenticated request fails and SessionManager
	 * takes over. It clears the token and shows the dialog; answering it closes the screen,
	 * refreshes the drawer and opens the login form.
	 */
	@Test
	public void aTokenTheServerNoLongerAcceptsLeadsBackToSignIn() {
		signIn(ANA, "guagua2024");
		accounts.expire(MyApplication.state.usuario.token);
		drawer(R.id.nav_perfil);
		answer(R.string.sesion_caducada);

		assertTrue(screen() instanceof LoginFragment);
		assertFalse(signedIn());
		assertTrue(visible(R.id.nav_iniciar_sesion));
		assertFalse(visible(R.id.nav_perfil));
		// The closed profile screen is not on the back stack, so back from login leads to the main
		// menu.
		main.handleBackPress();
		AppHost.idle();
		assertTrue(screen() instanceof MenuInicioFragment);
	}
}
