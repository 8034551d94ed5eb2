/*
 * Drives the mobile ticket and wallet screens of ActivityMain end to end against two local HTTP
 * servers: the operator's API started by AppHost, and a card gateway that the payment library is
 * pointed at. Most tests first sign in through the drawer, which stores the user's id and token in
 * fields. Helpers then use those fields to call the API directly, as from another device, to buy,
 * activate or read tickets and the balance. UI steps run on the main looper through AppHost.idle
 * and AppHost.waitFor, which polls a condition while the servers answer on their own threads.
 * Screens are told apart by the fragment in the container, and dialogs by Robolectric's shadows.
 */
package com.taltaro.cityss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.directPayment.DirectPaymentActivity;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.host.AppHost;
import com.taltaro.cityss.menu.MenuInicioFragment;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.screens.payment.InfoRecargaFragment;
import com.taltaro.cityss.screens.payment.InfoTicketFragment;
import com.taltaro.cityss.screens.payment.TicketMovilFragment;
import com.taltaro.cityss.screens.payment.TicketPurchaseFragment;
import com.taltaro.cityss.screens.payment.TicketQrFragment;
import com.taltaro.cityss.stubs.GatewayServer;
import com.taltaro.cityss.stubs.OperatorServer;
import com.taltaro.cityss.stubs.TicketApi;
import com.taltaro.globalsu.globalapp.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {

	private OperatorServer server;
	private GatewayServer gateway;
	private ActivityMain main;
	/**
	 * Both this and token stay 0 and null until signIn runs; the direct API helpers depend on
	 * them.
	 */
	private int uid;
	private String token;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		gateway = new GatewayServer().start();
		// The payment library reads its gateway address from this static field, so it must be set
		// before any card form opens; each test starts its own gateway and sets it again here.
		TPVVConfiguration.server = gateway.url();
	}

	@After
	public void tearDown() {
		AppHost.stopServer();
		gateway.stop();
	}

	// Starts the app and signs in through the drawer's sign-in screen as a user of the stand-in
	private void signIn() {
		main = AppHost.launch();
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_iniciar_sesion, 0);
		AppHost.idle();
		((EditText) main.findViewById(R.id.activityIniciarSesion_etEmail)).setText("ana.santana@correo.es");
		((EditText) main.findViewById(R.id.activityIniciarSesion_etClave)).setText("guagua2024");
		click(R.id.activityIniciarSesion_bLoguear);
		// Signing in counts as done only when the token is set and the home menu is back in the
		// container; the wait fails after 10 seconds.
		AppHost.waitFor(() -> MyApplication.state.usuario.token != null && screen() instanceof MenuInicioFragment, 10000, "signed in");
		uid = MyApplication.state.usuario.userID;
		token = MyApplication.state.usuario.token;
	}

	/**
	 * The tests compare the class of this fragment to learn which screen is showing.
	 */
	private Fragment screen() {
		return main.getSupportFragmentManager().findFragmentById(R.id.contenedor);
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		AppHost.idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void openHub() {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_ticket_movil, 0);
		// A balance text holding "€" shows that the hub has its balance answer, not just that the
		// fragment is attached.
		AppHost.waitFor(() -> screen() instanceof TicketMovilFragment && text(R.id.activityTicketMovil_tSaldo).contains("€"), 5000, "the hub");
	}

	private String lastMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null both when no alert was ever shown and when the latest one was dismissed, so
		// a test can wait for a message to appear.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	private int count(String prefix) {
		int n = 0;
		for (String r : server.log()) if (r.startsWith(prefix)) n++;
		return n;
	}

	// From the hub: the recharge screen, the amount, both boxes ticked, then the card form of the library
	private DirectPaymentActivity cardForm(String amount) {
		click(R.id.activityTicketMovil_ibRecargarMonedero);
		((EditText) main.findViewById(R.id.activityRecargarMonedero_etImporte)).setText(amount);
		click(R.id.activityRecargarMonedero_cbTerminosYCondiciones);
		click(R.id.activityRecargarMonedero_cbAvisoLegal);
		click(R.id.activityRecargarMonedero_bRecargar);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The app starts the library's DirectPaymentActivity by intent, and Robolectric only
		// records that intent, so the form is built from it here and set up by hand.
		AppHost.waitFor(() -> app.peekNextStartedActivity() != null, 5000, "the card form");
		return Robolectric.buildActivity(DirectPaymentActivity.class, app.getNextStartedActivity()).setup().get();
	}

	private void recharge(String amount, Runnable beforePaying) {
		DirectPaymentActivity form = cardForm(amount);
		type(form, R.id.it_cardNumber, "4548812049400004");
		type(form, R.id.it_expiryDate, "1234");
		type(form, R.id.it_cvv, "123");
		// Runs after the card is typed and before accept, so a test can change something, such as
		// the API address, that only the delivery of the result will meet.
		beforePaying.run();
		form.findViewById(R.id.btn_accept).performClick();
		// The wait ends once the form is finishing, which in the tests below happens whether the
		// gateway approved or declined.
		AppHost.waitFor(form::isFinishing, 10000, "the payment");
	}

	private static void type(DirectPaymentActivity form, int id, String keys) {
		EditText field = ((TextInputLayout) form.findViewById(id)).getEditText();
		// Appends one character at a time so the form's formatting runs on each keystroke as it
		// would for a user; typing "45488120494" shows as "4548-8120-494".
		for (char c : keys.toCharArray()) field.append(String.valueOf(c));
	}

	private static String pending() {
		// After a result is delivered this is null; after a failed delivery it holds that payment,
		// with "codigo":"0" in the test that checks it.
		return RuntimeEnvironment.getApplication().getSharedPreferences("GLOBAL_TPV", Context.MODE_PRIVATE).getString("Compra_Historial", null);
	}

	// A call to the stand-in as the user would make it from another device
	private JSONObject call(String method, String path, JSONObject body) throws Exception {
		// The URL is built from ApiUrls.server at call time, so a test that pointed that field at
		// an unreachable address must restore it before calling.
		HttpURLConnection c = (HttpURLConnection) new URL(ApiUrls.server + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// The delimiter \A matches only at the start of input, so next returns the whole body;
			// getInputStream throws for an error status, which fails the test.
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	private int buy(String linea, String origen, String destino) throws Exception {
		call("POST", "tickets?access_token=" + token, new JSONObject().put("userID", uid).put("concesion", linea).put("origen", origen).put("destino", destino));
		// Takes the first ticket in the user's list as the one just bought;
		// ticketStatesFollowTheirTimes relies on this to activate the right ticket.
		return call("GET", "usuarios/" + uid + "/tickets?access_token=" + token + "&ticketID=&estado=", null).getJSONArray("Tickets").getJSONObject(0).getInt("ticketID");
	}

	private void activate(int ticketID) throws Exception {
		call("PUT", "tickets/" + ticketID + "/activar?access_token=" + token, new JSONObject().put("userID", uid));
	}

	/**
	 * Returns the balance as the server writes it, with a dot such as "35.00", unlike the screen's
	 * "35,00 €".
	 */
	private String saldo() throws Exception {
		return call("GET", "usuarios/" + uid + "/saldo?access_token=" + token, null).getString("saldo");
	}

	private String rowTexts(int recycler) {
		RecyclerView list = (RecyclerView) main.findViewById(recycler);
		// Outside a real window the list lays out no rows; measuring it and laying it out at 1000
		// by 5000 pixels binds enough rows for these short lists.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 5000);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Each row gives the text of whichever of these views it has, each followed by ';',
			// then a newline. A ticket row gives "Teatro Pérez Galdós - Plaza de España;COMPRADO;"
			// and a recharge row gives "25,00 €;".
			for (int id : new int[]{R.id.historialTicketsItem_tvOrigenDestino, R.id.ticketState, R.id.historialRecargasItem_tvImporte}) {
				TextView t = row.findViewById(id);
				if (t != null) sb.append(t.getText()).append(';');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private static String decodeQr(ImageView image) throws Exception {
		// Reads the shown image's pixels as ARGB ints for ZXing, which binarizes them and returns
		// the QR code's text; the decode throws if it finds no code.
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
	}

	// The purchase screen from the hub: line (the first one) and origin chosen in their lists
	private void chooseOrigin(int origin) {
		click(R.id.activityTicketMovil_ibComprarTicket);
		click(R.id.activityCompraTicket_lLinea);
		pick(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.listViewParadaInfoLineas), 0);
		// Waits for both the origins request and the close of its loading dialog, so the origin
		// list opened next holds the answer.
		AppHost.waitFor(() -> count("GET tickets/lineas/1/origenes") == 1 && !loading(), 5000, "the origins");
		AppHost.idle();
		click(R.id.activityCompraTicket_rOrigen);
		pick(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.listViewLineas), origin);
	}

	// ... then the destination
	private void chooseTrip(int origin, int destination) {
		chooseOrigin(origin);
		// The trailing slash matches only the destinations request for the chosen origin, not the
		// earlier origins request.
		AppHost.waitFor(() -> count("GET tickets/lineas/1/origenes/") == 1 && !loading(), 5000, "the destinations");
		AppHost.idle();
		click(R.id.activityCompraTicket_rDestino);
		pick(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.listViewLineas), destination);
	}

	// A screen's loading dialog is up while its request has not answered
	private static boolean loading() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked, so a loading dialog sitting under a later dialog is
		// not seen.
		return dialog instanceof ProgressDialog && dialog.isShowing();
	}

	private static void pick(View list, int row) {
		list.measure(0, 0);
		list.layout(0, 0, 1000, 5000);
		((android.view.ViewGroup) list).getChildAt(row).performClick();
		// A row's own click does not reach a ListView's item listener, so for a ListView the item
		// click is fired as well; other lists get only the row's click.
		if (list instanceof android.widget.ListView) ((android.widget.ListView) list).performItemClick(((android.widget.ListView) list).getChildAt(row), row, row);
		AppHost.idle();
	}

	@Test
	public void hubShowsTheWalletBalanceAndLogsOut() throws Exception {
		signIn();
		openHub();

		// The user starts with 10,00 € before any recharge or purchase, and the other tests count
		// from this balance.
		assertEquals("10,00 €", text(R.id.activityTicketMovil_tSaldo));
		assertEquals("Ticket móvil", main.getSupportActionBar().getTitle());

		shadowOf(main).clickMenuItem(R.id.itemLogOut);
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The logout request carries the token in its path, so the count is matched with that
		// token.
		AppHost.waitFor(() -> count("POST logout?access_token=" + token) == 1, 5000, "the logout");

		assertNull(MyApplication.state.usuario.token);
		// The old token, still held by this test, now gets 401 from the server, which shows the
		// logout reached it rather than only clearing the app's state.
		assertEquals(401, ((HttpURLConnection) new URL(ApiUrls.server + "usuarios/" + uid + "/saldo?access_token=" + token).openConnection()).getResponseCode());
		NavigationView drawer = main.findViewById(R.id.nav_view);
		assertTrue(drawer.getMenu().findItem(R.id.nav_iniciar_sesion).isVisible());
		assertFalse(drawer.getMenu().findItem(R.id.nav_ticket_movil).isVisible());
	}

	@Test
	public void aRechargeIsDeclinedUntilTheGatewayApproves() throws Exception {
		signIn();
		openHub();

		// Before approve(true) below, this recharge is declined, as the error message awaited next
		// shows.
		recharge("25", () -> { });
		AppHost.waitFor(() -> main.getString(R.string.activityRecargarMonedero_ok_tpv_error).equals(lastMessage()), 5000, "declined");
		JSONObject payment = gateway.payments().get(0);
		// The 25 euros reach the gateway in cents: 25 × 100 = 2500.
		assertEquals("2500", payment.getString("amount"));
		// Even a declined payment has its result posted once for its order.
		assertEquals(1, count("POST monedero/recargas/" + payment.getString("order") + "/resultado"));
		// Nothing stays stored as pending once the result has reached the server.
		assertNull(pending());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		main.handleBackPress();
		AppHost.idle();
		// After the decline the balance is unchanged at 10,00 €.
		assertEquals("10,00 €", text(R.id.activityTicketMovil_tSaldo));

		gateway.approve(true);
		recharge("25", () -> { });
		AppHost.waitFor(() -> screen() instanceof TicketMovilFragment, 5000, "back to the hub");
		// Approved: 10,00 + 25,00 = 35,00, shown on return to the hub; reopening the hub below
		// reloads the balance and must show the same.
		assertEquals("35,00 €", text(R.id.activityTicketMovil_tSaldo));
		main.handleBackPress();
		AppHost.idle();
		openHub();
		assertEquals("35,00 €", text(R.id.activityTicketMovil_tSaldo));
	}

	@Test
	public void theRechargeNeedsTwentyEurosAndTheTermsAndLegalNoticeTicked() {
		signIn();
		openHub();
		click(R.id.activityTicketMovil_ibRecargarMonedero);
		EditText amount = main.findViewById(R.id.activityRecargarMonedero_etImporte);
		View button = main.findViewById(R.id.activityRecargarMonedero_bRecargar);

		// 19,99 is one cent under the 20.00 minimum, so the button stays off even with both boxes
		// ticked.
		amount.setText("19,99");
		click(R.id.activityRecargarMonedero_cbTerminosYCondiciones);
		click(R.id.activityRecargarMonedero_cbAvisoLegal);
		assertFalse(button.isEnabled());
		assertEquals("Importe mínimo: 20.00 €", amount.getError().toString());

		amount.setText("20");
		assertTrue(button.isEnabled());
		// The button needs the amount and both boxes together; unticking either box turns it off.
		click(R.id.activityRecargarMonedero_cbAvisoLegal);
		assertFalse(button.isEnabled());
		click(R.id.activityRecargarMonedero_cbAvisoLegal);
		click(R.id.activityRecargarMonedero_cbTerminosYCondiciones);
		// At this point the legal notice is ticked and the terms are not.
		assertFalse(button.isEnabled());

		// An order refused with no reason given
		server.on("POST", "monedero/recargas", request -> new OperatorServer.Answer(400, new JSONObject()));
		// Ticking the terms again enables the button, and the order refused with an empty 400
		// shows the generic server error.
		click(R.id.activityRecargarMonedero_cbTerminosYCondiciones);
		click(R.id.activityRecargarMonedero_bRecargar);
		AppHost.waitFor(() -> main.getString(R.string.error_generico_servidor).equals(lastMessage()), 5000, "the order refused");
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// The legal-notice text opens a web screen titled with that notice.
		click(R.id.activityRecargarMonedero_tAvisoLegal);
		assertEquals(main.getString(R.string.web_aviso_legal), main.getSupportActionBar().getTitle());
	}

	@Test
	public void theCardFormSendsOnlyAWholeValidCardWithADateToCome() throws Exception {
		signIn();
		openHub();
		DirectPaymentActivity form = cardForm("25");
		TextInputLayout card = form.findViewById(R.id.it_cardNumber), expiry = form.findViewById(R.id.it_expiryDate);
		View accept = form.findViewById(R.id.btn_accept);
		// Eleven digits: the form groups them in fours, and on accept it shows its card error
		// without sending anything.
		type(form, R.id.it_cardNumber, "45488120494");
		type(form, R.id.it_expiryDate, "1234");
		type(form, R.id.it_cvv, "123");
		assertEquals("4548-8120-494", card.getEditText().getText().toString());
		accept.performClick();
		// The button stays enabled after a refused accept, so the user can correct the field and
		// try again.
		assertTrue(accept.isEnabled());
		assertEquals(TPVVConfiguration.getUiDirectPaymentConfig().getCardTextError(), card.getError().toString());

		// Appending five digits makes sixteen, which the form still refuses; only the later card
		// reaches the gateway, as the count of one payment at the end shows.
		type(form, R.id.it_cardNumber, "00005");
		accept.performClick();
		assertTrue(accept.isEnabled());

		// The field is cleared before typing again because type only appends.
		card.getEditText().setText("");
		type(form, R.id.it_cardNumber, "4548812049400004");
		expiry.getEditText().setText("");
		// The form marks this expiry with its expiry error as soon as it is typed, before any
		// accept.
		type(form, R.id.it_expiryDate, "0120");
		assertEquals(TPVVConfiguration.getUiDirectPaymentConfig().getExpiryTextError(), expiry.getError().toString());
		accept.performClick();
		assertTrue(accept.isEnabled());

		expiry.getEditText().setText("");
		type(form, R.id.it_expiryDate, "1234");
		accept.performClick();
		// Only now does a payment leave the form, and it carries the digits without the dashes the
		// field shows.
		AppHost.waitFor(form::isFinishing, 10000, "the payment");
		assertEquals(1, gateway.payments().size());
		assertEquals("4548812049400004", gateway.payments().get(0).getString("pan"));
	}

	@Test
	public void aPaidRechargeWhoseResultWasNotDeliveredBlocksRechargesUntilItIsResent() throws Exception {
		gateway.approve(true);
		signIn();
		openHub();
		// Kept so the real address can be restored later.
		String operator = ApiUrls.server;

		// The gateway approves, but the result is posted to port 1 of the local machine, where the
		// connection fails, as the no-internet message awaited next shows.
		recharge("25", () -> ApiUrls.server = "http://127.0.0.1:1/api/");
		AppHost.waitFor(() -> main.getString(R.string.error_internet).equals(lastMessage()), 5000, "no connection");
		// The approved payment stays stored, so it is not lost with the failed delivery.
		assertTrue(pending().contains("\"codigo\":\"0\""));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		main.handleBackPress();
		AppHost.waitFor(() -> screen() instanceof TicketMovilFragment, 5000, "the hub");
		// Clearing the shadow's record makes the next lastMessage come from this click alone.
		ShadowAlertDialog.reset();
		click(R.id.activityTicketMovil_ibRecargarMonedero);
		// A pending payment blocks a new recharge: the message shows and the hub stays in place.
		assertEquals(main.getString(R.string.recargar_monedero_error_compra_pendiente), lastMessage());
		assertTrue(screen() instanceof TicketMovilFragment);

		ApiUrls.server = operator;
		// Signing in again with the address restored sends the stored result. Pending clears, one
		// result is posted for that order, and the server's balance becomes 10.00 + 25.00 = 35.00.
		signIn();
		AppHost.waitFor(() -> pending() == null, 5000, "the result resent after signing in");
		assertEquals(1, count("POST monedero/recargas/" + gateway.payments().get(0).getString("order") + "/resultado"));
		assertEquals("35.00", saldo());
		openHub();
		click(R.id.activityTicketMovil_ibRecargarMonedero);
		// With nothing pending, the recharge screen opens as usual.
		assertEquals(main.getString(R.string.titulo_regarga_monedero), main.getSupportActionBar().getTitle());
	}

	@Test
	public void myTicketIsActivatedAndShowsItsQr() throws Exception {
		signIn();
		// Bought directly on the server before the hub opens, so the list must load it from there.
		int ticket = buy("1", "1", "4");
		openHub();

		click(R.id.activityTicketMovil_ibConsultarTickets);
		AppHost.waitFor(() -> rowTexts(R.id.activityConsultarTickets_recyclerview).contains("COMPRADO"), 5000, "the list");
		assertEquals("Teatro Pérez Galdós - Plaza de España;COMPRADO;\n", rowTexts(R.id.activityConsultarTickets_recyclerview));
		((RecyclerView) main.findViewById(R.id.activityConsultarTickets_recyclerview)).getChildAt(0).performClick();
		AppHost.waitFor(() -> screen() instanceof InfoTicketFragment && text(R.id.activityInfoTicket_tvPrecio).contains("€"), 5000, "the ticket");
		assertEquals("1,60 €", text(R.id.activityInfoTicket_tvPrecio));
		click(R.id.activityInfoTicket_bActivar);
		// Confirms the activation in the alert, and the QR screen follows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> screen() instanceof TicketQrFragment, 5000, "the QR");

		JSONObject activated = call("GET", "tickets/" + ticket + "?userID=" + uid + "&access_token=" + token, null);
		assertEquals(1, activated.getInt("estado_ticket"));
		// The QR drawn on screen must encode exactly the qr string that the server now returns for
		// the activated ticket.
		assertEquals(activated.getString("qr"), decodeQr(main.findViewById(R.id.QR_Image)));
		// The counter starts at 45:00; the 44:5x form allows for seconds passing before this
		// check.
		assertTrue(text(R.id.activityQR_tvContador).matches("(45:00|44:5\\d)"));
		// Turning the device goes on counting down
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		main.recreate();
		AppHost.idle();
		// recreate builds a new ActivityMain, so it is fetched again for findViewById to look at
		// the live one.
		main = ActivityMain.getInstance();
		// After a minute of looper time and recreation, the counter reads a minute less, 44:00 or
		// 43:5x.
		assertTrue(text(R.id.activityQR_tvContador).matches("(44:00|43:5\\d)"));

		// Three backs lead from the QR screen through the ticket detail and the ticket list to the
		// hub.
		main.handleBackPress();
		main.handleBackPress();
		main.handleBackPress();
		AppHost.waitFor(() -> screen() instanceof TicketMovilFragment, 5000, "the hub");
		// The active ticket's QR is opened also when the device is turned after the list failed to load
		String operator = ApiUrls.server;
		// Port 1 on the local machine makes the ticket list request fail, which shows as the
		// generic server error.
		ApiUrls.server = "http://127.0.0.1:1/api/";
		click(R.id.TicketMovil_imbQR);
		AppHost.waitFor(() -> main.getString(R.string.error_generico_servidor).equals(lastMessage()), 5000, "no connection");
		ApiUrls.server = operator;
		// Recreating with the real address back must still open the active ticket's QR.
		main.recreate();
		AppHost.idle();
		main = ActivityMain.getInstance();
		AppHost.waitFor(() -> screen() instanceof TicketQrFragment, 5000, "the active ticket's QR");
		assertEquals(activated.getString("qr"), decodeQr(main.findViewById(R.id.QR_Image)));
	}

	@Test
	public void leavingATicketScreenBeforeItsAnswerComes() {
		signIn();
		openHub();
		// The destinations request is held until release, then answered with 500.
		CountDownLatch destinations = AppHost.holdThenFail("GET", "tickets/lineas/{codigo}/origenes/{origen}/destinos");
		chooseOrigin(0);
		AppHost.waitFor(() -> count("GET tickets/lineas/1/origenes/") == 1, 5000, "the destinations asked");
		// The purchase screen is left while the request is held, and its late failure must neither
		// change the screen nor leave a loading dialog up.
		main.handleBackPress();
		AppHost.release(destinations);
		assertTrue(screen() instanceof TicketMovilFragment);
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());

		main.handleBackPress();
		CountDownLatch saldo = AppHost.holdThenFail("GET", "usuarios/{userID}/saldo");
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_ticket_movil, 0);
		// The count of 3 includes the balance requests already made earlier in this test.
		AppHost.waitFor(() -> count("GET usuarios/" + uid + "/saldo") == 3, 5000, "the balance asked");
		main.handleBackPress();
		AppHost.release(saldo);
		// The hub was left for the home menu, and the late failed answer leaves that menu in
		// place.
		assertTrue(screen() instanceof MenuInicioFragment);
	}

	@Test
	public void ticketStatesFollowTheirTimes() throws Exception {
		signIn();
		buy("1", "1", "2");
		// 31 days in seconds is 31 × 86400; the first ticket, bought and never activated, then
		// shows as ANULADO.
		TicketApi.current.advance(31 * 86400);
		activate(buy("1", "2", "3"));
		// Two hours, 2 × 3600 seconds, pass after the second ticket's activation, so it shows as
		// CADUCADO; the two tickets bought after this show as COMPRADO and ACTIVADO.
		TicketApi.current.advance(2 * 3600);
		buy("1", "3", "4");
		activate(buy("1", "4", "5"));
		openHub();

		click(R.id.activityTicketMovil_ibConsultarTickets);
		AppHost.waitFor(() -> rowTexts(R.id.activityConsultarTickets_recyclerview).contains("ANULADO"), 5000, "the list");
		// Rows come newest first.
		assertEquals("Plaza de España - Mesa y López;ACTIVADO;\nAvenida Marítima - Plaza de España;COMPRADO;\n"
				+ "San Telmo - Avenida Marítima;CADUCADO;\nTeatro Pérez Galdós - San Telmo;ANULADO;\n", rowTexts(R.id.activityConsultarTickets_recyclerview));

		((RecyclerView) main.findViewById(R.id.activityConsultarTickets_recyclerview)).getChildAt(3).performClick();
		AppHost.waitFor(() -> screen() instanceof InfoTicketFragment && text(R.id.activityInfoTicket_tvEstado).length() > 0, 5000, "the ticket");
		assertEquals("Anulado", text(R.id.activityInfoTicket_tvEstado));
		// An annulled ticket shows no activate button.
		assertEquals(View.GONE, main.findViewById(R.id.activityInfoTicket_bActivar).getVisibility());
		main.handleBackPress();
		AppHost.idle();

		((RecyclerView) main.findViewById(R.id.activityConsultarTickets_recyclerview)).getChildAt(0).performClick();
		AppHost.waitFor(() -> screen() instanceof TicketQrFragment, 5000, "the QR");
		assertEquals(View.GONE, main.findViewById(R.id.activityQR_imInvalid).getVisibility());
		// Another two hours on the server's clock ends the active ticket. Then 11 seconds of
		// looper time let the QR screen's delayed work run and show the invalid mark.
		TicketApi.current.advance(2 * 3600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		AppHost.waitFor(() -> main.findViewById(R.id.activityQR_imInvalid).getVisibility() == View.VISIBLE, 5000, "the ticket expired");
	}

	@Test
	public void historyListsRechargesAndTicketsAndOpensTheirDetail() throws Exception {
		gateway.approve(true);
		signIn();
		openHub();
		recharge("25", () -> { });
		AppHost.waitFor(() -> screen() instanceof TicketMovilFragment, 5000, "recharged");
		// Bought directly after the recharge, so it is the newest movement and comes first in the
		// history.
		buy("2", "8", "4");

		click(R.id.activityTicketMovil_ibConsultarMovimientos);
		AppHost.waitFor(() -> rowTexts(R.id.activityHistorialMovimientos_recyclerview).contains("25,00"), 5000, "the history");
		assertEquals("Las Canteras - Plaza de España;COMPRADO;\n25,00 €;\n", rowTexts(R.id.activityHistorialMovimientos_recyclerview));

		((RecyclerView) main.findViewById(R.id.activityHistorialMovimientos_recyclerview)).getChildAt(1).performClick();
		AppHost.waitFor(() -> screen() instanceof InfoRecargaFragment && text(R.id.activityInfoRecarga_tvImporte).length() > 0, 5000, "the slip");
		assertEquals("25,00 €", text(R.id.activityInfoRecarga_tvImporte));
		// The slip's transaction field shows the order number the gateway received.
		assertEquals(gateway.payments().get(0).getString("order"), text(R.id.activityInfoRecarga_tvTransaccion));
	}

	@Test
	public void aTicketBoughtFromTheWalletLowersTheBalanceByItsPrice() throws Exception {
		signIn();
		openHub();

		// Origin row 0 and destination row 2 of the first line give this trip at 1,60 €.
		chooseTrip(0, 2);
		assertEquals("1", text(R.id.activityCompraTicket_tnumero));
		assertEquals("Teatro Pérez Galdós", text(R.id.activityCompraTicket_tvOrigen));
		assertEquals("Plaza de España", text(R.id.activityCompraTicket_tvDestino));
		assertEquals("1,60 €", text(R.id.activityCompraTicket_tvPrecio));
		click(R.id.activityCompraTicket_cbCondiciones);
		click(R.id.activityCompraTicket_bComprarTicket);
		// ok_option confirms the purchase in the app's dialog.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok_option).performClick();
		// The wallet pays 10.00 − 1.60 = 8.40, which is awaited in the app's state and then
		// checked on the server.
		AppHost.waitFor(() -> "8.40".equals(MyApplication.state.usuario.saldo), 5000, "the purchase");
		AppHost.idle();

		// The snackbar reports the new balance in the screen's format.
		assertEquals("Ticket comprado. Su saldo es de 8,40 €", text(com.google.android.material.R.id.snackbar_text));
		JSONObject ticket = call("GET", "usuarios/" + uid + "/tickets?access_token=" + token + "&ticketID=&estado=", null).getJSONArray("Tickets").getJSONObject(0);
		assertEquals("Plaza de España", ticket.getString("destino"));
		assertEquals("8.40", saldo());
	}

	@Test
	public void theStopListShownWhenTheScreenIsRecreatedKeepsThePurchase() throws Exception {
		signIn();
		openHub();
		chooseTrip(0, 2);
		// Opens the destination list again so it is showing when the activity is recreated.
		click(R.id.activityCompraTicket_rDestino);
		// the phone turned while the list of stops is open
		main.recreate();
		AppHost.idle();
		main = ActivityMain.getInstance();
		// Backing out of the list shown after recreation must return to the purchase screen and
		// leave no list dialog fragment behind.
		ShadowDialog.getLatestDialog().onBackPressed();
		AppHost.idle();
		assertTrue(screen() instanceof TicketPurchaseFragment);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("LineaListDialog"));
	}

	@Test
	public void aTicketNeedsTheTermsTickedAndEnoughBalance() throws Exception {
		signIn();
		// Five tickets at 1,90 € each bring the balance down to 10.00 − 5 × 1.90 = 0,50 €.
		for (int i = 0; i < 5; i++) buy("1", "1", "7");
		openHub();
		assertEquals("0,50 €", text(R.id.activityTicketMovil_tSaldo));
		chooseTrip(0, 5);
		assertEquals("1,90 €", text(R.id.activityCompraTicket_tvPrecio));

		// With the terms not ticked, the purchase stops at the terms message.
		click(R.id.activityCompraTicket_bComprarTicket);
		assertEquals(main.getString(R.string.activityCompraTicket_condiciones), lastMessage());
		click(R.id.activityCompraTicket_cbCondiciones);
		click(R.id.activityCompraTicket_bComprarTicket);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok_option).performClick();
		// 0,50 € is less than 1,90 €, so the purchase is refused and the app shows its
		// not-enough-balance message.
		AppHost.waitFor(() -> main.getString(R.string.activityCompraTicket_comprar_error_saldo).equals(lastMessage()), 5000, "609");

		// After the refusal, neither the balance nor the count of tickets has changed.
		assertEquals("0.50", saldo());
		assertEquals(5, call("GET", "usuarios/" + uid + "/tickets?access_token=" + token + "&ticketID=&estado=", null).getJSONArray("Tickets").length());
	}
}
