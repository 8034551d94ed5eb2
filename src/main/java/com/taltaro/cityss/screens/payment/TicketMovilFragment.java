/*
 * Main ticketing screen: shows the wallet balance and links to buying tickets, recharging, and
 * viewing tickets and movements. Creating the view builds the loading dialog and calls fetchSaldo,
 * whose GET answer goes to showSaldo or handleError. Both of these dismiss the dialog, and the
 * balance is kept in MyApplication.state so onResume can redisplay it at once. Every sub-screen is
 * opened with request code 1, and an OK result for that code closes this screen as well. The
 * options menu offers logout, which clears the stored credentials and leaves the screen.
 */
package com.taltaro.cityss.screens.payment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.SessionManager;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.tpv.TpvController;
import com.taltaro.globalsu.globalapp.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketMovilFragment extends Fragment implements SessionManager.SessionListener {

    /**
     * Set in onAttach; used for dialogs, requests and the logout confirmation.
     */
    private android.content.Context context;
    /**
     * Set in onCreate; needed only for the root view that the pending-purchase Snackbar attaches
     * to.
     */
    private androidx.fragment.app.FragmentActivity activity;
    private TextView saldoText;
    private final String logTag = TicketMovilFragment.class.getName();
    /**
     * Created in onCreateView before fetchSaldo shows it; each response path dismisses it.
     */
    private DialogManager.LoadingDialog loadingDialog;

    /**
     * Dismisses the dialog before the isAdded check, so it never stays open after a late failure.
     * A 401 hands off to SessionManager with this fragment as listener, which may call goBack; any
     * other status shows a generic server error. With no response at all, as on a timeout or lost
     * connection, the same dialog appears and the balance is blanked.
     */
    private void handleError(VolleyError error) {
        loadingDialog.dismiss();
        // The user may have left the screen before the answer came
        if (!isAdded()) return;

        NetworkResponse errorResponse = error.networkResponse;
        if (errorResponse != null) {
            if (errorResponse.statusCode == 401) {
                SessionManager.getInstance().handleSessionExpired(context, this);
            } else {
                DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                        getString(R.string.error_generico_servidor),
                        getString(R.string.Aceptar), null, 0, 0, context, null);
            }
        } else {
            DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                    getString(R.string.error_generico_servidor),
                    getString(R.string.Aceptar), null, 0, 0, context, null);
            saldoText.setText(" ");
        }
    }

    private void showSaldo(JSONObject saldo) {
        loadingDialog.dismiss();
        try {
            // The cached balance is replaced only when the key exists and is not JSON null.
            // Otherwise, and when parsing fails, the previously stored value is what gets shown.
            if (saldo.has("saldo") && !saldo.isNull("saldo")) {
                MyApplication.state.usuario.saldo = saldo.getString("saldo");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SpannableString saldoFormated = DialogManager.getInstance().formatSaldo(MyApplication.state.usuario.saldo);
        saldoText.setText(saldoFormated);
    }

    private void logout() {
        // The URL is built while the token is still set; the token is cleared further down, right
        // after sending.
        String url = ApiUrls.logoutUrl(MyApplication.state.usuario.token);
        ApiRequest request = new ApiRequest(url);

        // Configurar listener de respuesta
        Response.Listener<JSONObject> l_salida = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
            }
        };
        request.setResponseListener(l_salida);

        // Configurar listener de error
        Response.ErrorListener l_error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
            }
        };
        request.setErrorListener(l_error);

        // Enviar la petición
        JSONObject params = new JSONObject();
        try {
            params.put("userID", MyApplication.state.usuario.userID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.send(Request.Method.POST, params, context, logTag, false);

        // Credentials are dropped as soon as send returns, without waiting for the reply. The menu
        // update and closing of the screen then happen at once, whether or not the request
        // succeeds.
        MyApplication.state.usuario.token = null;
        MyApplication.state.usuario.clave = null;
        ActivityMain.getInstance().updateMenuVisibility();
        ActivityMain.getInstance().handleBackPress();
    }

    private void fetchSaldo() {
        loadingDialog.show();
        // userID is turned into text for the URL, and the token goes with it; both come from the
        // shared session state.
        String saldoURL = ApiUrls.saldoUrl(String.valueOf(MyApplication.state.usuario.userID), MyApplication.state.usuario.token);
        ApiRequest saldoRequest = new ApiRequest(saldoURL);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                saldoRequest.logResponse(response);
                showSaldo(response);
            }
        };
        saldoRequest.setResponseListener(successListener);

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                saldoRequest.logError(error);
                handleError(error);
            }
        };
        saldoRequest.setErrorListener(errorListener);

        // GET with no body. The answer arrives later through the listeners above, which is why the
        // loading dialog stays up until then.
        saldoRequest.send(Request.Method.GET, null, context, logTag, false);
    }

    @Override
    public void goBack() {
        ActivityMain.getInstance().handleBackPress();
        ActivityMain.getInstance().updateMenuVisibility();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one passed to every navigate call in onCreateView, so an OK result
        // from any sub-screen closes this screen too.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ActivityMain.getInstance().updateMenuVisibility();
            ActivityMain.getInstance().handleBackPress();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_ticket_movil, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View activityView = inflater.inflate(R.layout.activity_ticket_movil, container, false);

        // Must exist before fetchSaldo below, which shows it.
        loadingDialog = DialogManager.getInstance().createLoadingDialog(context);

        MaterialCardView imbQR = activityView.findViewById(R.id.TicketMovil_imbQR);
        imbQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain.getInstance().navigate(ActivityMain.Destination.ticket_consultaComprados,
                        null, TicketMovilFragment.this, 1);
            }
        });

        MaterialCardView ibComprarTicket =
                activityView.findViewById(R.id.activityTicketMovil_ibComprarTicket);
        ibComprarTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain.getInstance().navigate(ActivityMain.Destination.ticket_comprarTicket,
                        null, TicketMovilFragment.this, 1);
            }
        });

        MaterialCardView ibRecargarMonedero =
                activityView.findViewById(R.id.activityTicketMovil_ibRecargarMonedero);
        ibRecargarMonedero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recharging is refused while TpvController reports a pending purchase for this
                // user; a message is shown instead of navigating.
                if (TpvController.getInstance().checkPendingPurchase(MyApplication.state.usuario.userID)) {
                    DialogManager.getInstance().showMessage(getString(R.string.recargar_monedero_error_compra_pendiente),context);
                } else {
                    ActivityMain.getInstance().navigate(ActivityMain.Destination.ticket_recargarMonedero,
                            null, TicketMovilFragment.this, 1);
                }
            }
        });

        MaterialCardView ibConsultarTickets =
                activityView.findViewById(R.id.activityTicketMovil_ibConsultarTickets);
        ibConsultarTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain.getInstance().navigate(ActivityMain.Destination.ticket_consultarTickets,
                        null, TicketMovilFragment.this, 1);
            }
        });

        MaterialCardView ibConsultarMovimientos =
                activityView.findViewById(R.id.activityTicketMovil_ibConsultarMovimientos);
        ibConsultarMovimientos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain.getInstance().navigate(
                        ActivityMain.Destination.ticket_historialMovimientos,
                        null, TicketMovilFragment.this, 1);
            }
        });

        saldoText = activityView.findViewById(R.id.activityTicketMovil_tSaldo);
        // The same pending-purchase check also shows a short warning as soon as the screen is
        // built.
        if (TpvController.getInstance().checkPendingPurchase(MyApplication.state.usuario.userID)) {
            Snackbar.make(activity.getWindow().getDecorView().getRootView(), R.string.recargar_monedero_error_compra_pendiente2, Snackbar.LENGTH_SHORT).show();
        }

        // Runs on each view creation. saldoText is assigned first because the response writes into
        // it.
        fetchSaldo();

        return activityView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itemLogOut) {
            // Logout happens only after confirmation; the negative button has an empty handler, so
            // the dialog just closes.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            builder.setMessage(R.string.alerta_cerrar_sesion)
                    .setPositiveButton(R.string.dialogoFechahoraAceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout();
                        }
                    })
                    .setNegativeButton(R.string.miLinea_cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(R.drawable.ic_warning_black_24dp)
                    .show();
        }

        // super is returned for every item, logout included, so this method never reports the
        // selection as handled itself.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the toolbar title and current destination each time the screen becomes visible
        // again.
        ActivityMain.getInstance().navigateWithTitle(
                ActivityMain.Destination.ticket_ticketMovil, this.getString(R.string.nav_ticket_movil));
        this.setHasOptionsMenu(true);
        // Shows the cached balance immediately, since fetchSaldo runs only in onCreateView; a
        // fresh value replaces it when the request answers.
        SpannableString saldoFormated = DialogManager.getInstance().formatSaldo(MyApplication.state.usuario.saldo);
        saldoText.setText(saldoFormated);
    }
}
