/*
 * Shows one ticket's details from the server and lets the user activate it or open its QR screen.
 * The ticket id arrives as an argument, and every onResume fetches it through loadTicket;
 * showTicket parses the reply into the shared ticket field, fills the views and sets the button
 * for the ticket's state. The button either asks for confirmation, whose dialog result leads to
 * activarTicket and then openQr, or refetches with the QR flag so a still-activated ticket opens
 * the QR screen. All requests carry the same tag so onDestroyView can cancel them, and every
 * failure ends in handleError.
 */
package com.taltaro.cityss.screens.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.movimientos.Ticket;
import com.taltaro.cityss.util.AppUtils;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.SessionManager;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.globalsu.globalapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoTicketFragment extends Fragment implements SessionManager.SessionListener, DialogManager.DialogListener {

    /**
     * Volley tag shared by every request here, so the single cancelAll in onDestroyView drops any
     * pending call before its callback can touch views that no longer exist.
     */
    private final String tag = InfoTicketFragment.class.getName();
    private Context context;

    private String ticketId;
    /**
     * Stays null until showTicket parses a reply; the button handler, onDialogResult and openQr
     * all read it, so they assume a load has already filled it.
     */
    private Ticket ticket;

    private TextView fechaView;
    private TextView ticketIdView;
    private TextView precioView;
    private TextView estadoView;
    private TextView lineaView;
    private TextView origenDestinoView;
    private Button activarButton;
    private DialogManager.LoadingDialog loadingDialog;
    private AppUtils qrTimeCalculator;


    /*
    LIFECYCLE METHODS
     */

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept from onAttach, which runs before onCreateView, because the dialogs, the request
        // queue and the loading dialog all need it.
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_info_ticket, container, false);

        // One loading dialog per view; each request shows it on start and each response or error
        // path dismisses it.
        loadingDialog = DialogManager.getInstance().createLoadingDialog(context);
        qrTimeCalculator = new AppUtils();

        fechaView = view.findViewById(R.id.activityInfoTicket_tvFecha);
        ticketIdView = view.findViewById(R.id.activityInfoTicket_tvTicketId);
        precioView = view.findViewById(R.id.activityInfoTicket_tvPrecio);
        estadoView = view.findViewById(R.id.activityInfoTicket_tvEstado );
        origenDestinoView = view.findViewById(R.id.origen_destino);
        lineaView = view.findViewById(R.id.activityInfoTicket_tvLinea);
        activarButton = view.findViewById(R.id.activityInfoTicket_bActivar);

        activarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //BUTTON ACTIONS
                //SEGÚN ESTADO CAMBIA LA ACCIÓN RELACIONADA
                //ACTIVAR > DIRECTAMENTE CON CONFIRM POPUP
                //VERQR > RECARGA EL TICKET Y ABRE EL QR SI SIGUE ACTIVADO
                if(ticket.getEstado_ticket() == 0) {
                    // The fragment is passed as listener, so the user's choice comes back through
                    // onDialogResult, which activates only for type 1 with result 1.
                    DialogManager.getInstance().showDialog(getString(R.string.titulo_activarTicket),
                            String.format(getString(R.string.ticket_activar),
                                    ticket.getConcesion(),
                                    ticket.getOrigen(),
                                    ticket.getDestino()),
                            getString(R.string.Aceptar), getString(R.string.Cancelar),
                            0, 1, context, InfoTicketFragment.this);
                }
                else if(ticket.getEstado_ticket() == 1) {
                    // Reloads instead of using the cached ticket, so the QR screen opens only if
                    // the server still reports state 1; otherwise showTicket redraws the views
                    // with the new state.
                    loadTicket(String.valueOf(ticket.getTicketID()), true);
                }
            }
        });

        // Without arguments ticketId stays null and onResume skips loading, leaving the views
        // empty.
        if (getArguments() == null){
            return view;
        }

        ticketId = getArguments().getString("EXTRA_INFO_TICKET_ID");
        return view;
    }

    @Override
    public void onDestroyView() {
        VolleyManager.getInstance(context).cancelAll(tag);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.ticket_infoTicket,
                getString(R.string.titulo_info_ticket));

        // Runs on every resume, so coming back from the QR screen fetches the ticket again and
        // shows any change of state.
        if (ticketId != null) {
            loadTicket(ticketId, false);
        }
    }

    @Override
    public void goBack() {
        // Callback from session handling: the target fragment, if any, gets RESULT_OK with its
        // request code before the back press is handled.
        if (getTargetFragment() != null){
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
        ActivityMain.getInstance().handleBackPress();
    }

    @Override
    public void onDialogResult(int type, int result) {
        if (type == 1 && result == 1) {
            activarTicket(String.valueOf(ticket.getTicketID()));
        }
    }


    /*
    NETWORK
     */

    private void loadTicket(final String ticketId, final boolean qrButtonAction) {
        loadingDialog.show();

        // The URL carries the ticket id, the user id and the token from the shared app state, so a
        // logged-in user must already be set.
        String url = ApiUrls.getTicketUrl(ticketId, String.valueOf(MyApplication.state.usuario.userID), MyApplication.state.usuario.token);
        final ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                showTicket(response, qrButtonAction);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                handleError(error);
            }
        });
        // GET with no body, tagged so it can be cancelled with the view.
        request.send(Request.Method.GET, null, context, tag, false);
    }

    private void activarTicket(final String ticketId) {
        loadingDialog.show();

        String url = ApiUrls.activarTicketUrl(ticketId, MyApplication.state.usuario.token);
        final ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                onTicketActivated(response);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                handleError(error);
            }
        });

        // The PUT body holds only the user id; a JSONException is printed and the request is still
        // sent.
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("userID", MyApplication.state.usuario.userID);
        }catch(JSONException ex){ex.printStackTrace();}

        request.send(Request.Method.PUT, jsonObject, context, tag, false);
    }

    private void handleError(VolleyError error) {
        loadingDialog.dismiss();
        // A null networkResponse means no HTTP reply came back, such as a connection failure.
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            // Only 401 is treated as an expired session and handed to SessionManager with this
            // fragment as listener; any other status gets the same generic dialog as a connection
            // error.
            if (response.statusCode == 401) {
                SessionManager.getInstance().handleSessionExpired(context, this);
            } else {
                DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                        getString(R.string.error_generico_servidor),
                        getString(R.string.Aceptar),
                        null, 0, 0, context, null);
            }
        } else { //ERROR DE CONEXIÓN
            DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                    getString(R.string.error_generico_servidor),
                    getString(R.string.Aceptar),
                    null, 0, 0, context, null);
        }
    }


    /*
   ACTIONS
    */

    private void showTicket(JSONObject response, boolean qrAction) {
        loadingDialog.dismiss();
        // Replaces the shared ticket on every load; a null parse result returns with the dialog
        // already dismissed and the views showing their previous values.
        this.ticket = Convert_lineasjson2lineas.InfoTicket(response.toString());
        if (ticket == null) {
            return;
        }

        // With the QR flag, state 1 opens the QR screen and returns without redrawing; any other
        // state falls through, so a ticket that is now in state 3 is shown with its button hidden.
        if (qrAction){
            //SI QUIERE VERQR Y AUN NO ESTÁ CADUCADO ADEMÁS DE ACTIVADO
            if(ticket.getEstado_ticket() == 1) {
                openQr();
                return;
            }
        }

        /* .............. COMPLETAR INFO TICKET ..................*/
        fechaView.setText(DialogManager.getInstance().formatDate(ticket.getFecha_compra()));
        ticketIdView.setText(String.valueOf(ticket.getTicketID()));
        precioView.setText(DialogManager.getInstance().formatAmount(ticket.getPrecio()));
        String origEdest = ticket.getOrigen() +" - "+ ticket.getDestino();
        origenDestinoView.setText(origEdest);
        lineaView.setText(ticket.getConcesion());


        // Only states 0 to 3 are handled; any other value leaves the status text and the button as
        // they were.
        switch(ticket.getEstado_ticket()){

            case 0:
                estadoView.setText(getString(R.string.ticket_estado_1));
                estadoView.setBackgroundResource(R.drawable.shape_chip_buy_state);
                activarButton.setText(getString(R.string.activityInfoTicket_bActivar));
                activarButton.setVisibility(View.VISIBLE);
                activarButton.setEnabled(true);

                break;
            case 1:
                estadoView.setText(getString(R.string.ticket_estado_2));
                estadoView.setBackgroundResource(R.drawable.shape_chip_activated_state);
                activarButton.setText(getString(R.string.ticket_ver));
                activarButton.setVisibility(View.VISIBLE);
                activarButton.setEnabled(true);
                break;
            case 2:
                estadoView.setText(getString(R.string.ticket_estado_3));
                estadoView.setBackgroundResource(R.drawable.shape_chip_disabled_state);
                // Terminal states clear and hide the button and also disable it.
                activarButton.setText("");
                activarButton.setVisibility(View.GONE);
                activarButton.setEnabled(false);

                break;
            case 3:
                estadoView.setText(getString(R.string.ticket_estado_4));
                estadoView.setBackgroundResource(R.drawable.shape_chip_expired_state);
                activarButton.setText("");
                activarButton.setVisibility(View.GONE);
                activarButton.setEnabled(false);
                break;

        }

    }

    private void onTicketActivated(JSONObject response) {
        loadingDialog.dismiss();
        // Hands the activation reply to the converter together with the current ticket, and openQr
        // then reads that same ticket.
        Convert_lineasjson2lineas.ActivarTicket(response.toString(), ticket);
        openQr();
    }

    private void openQr() {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_TICKET_ORIGEN", ticket.getOrigen());
        bundle.putString("EXTRA_TICKET_DESTINO", ticket.getDestino());
        bundle.putString("EXTRA_TICKET_GENERADO", ticket.getFecha_activacion());
        bundle.putInt("EXTRA_TICKET_CODIGO_TARJETA", ticket.getTicketID());
        bundle.putString("EXTRA_TICKET_QR", ticket.getQr());

        // Remaining QR validity in seconds, worked out from the server time, the activation time
        // and the time limit, so the QR screen counts down from the server's clock, not the
        // device's.
        long tiempo = qrTimeCalculator.remainingSeconds(ticket.getFecha_servidor(), ticket.getFecha_activacion(), ticket.getTiempo_limite());

        bundle.putLong("EXTRA_TICKET_TIEMPO", tiempo);
        // This fragment and request code 1 go along as target, so the QR screen can report back
        // through onActivityResult.
        ActivityMain.getInstance().navigate(ActivityMain.Destination.ticket_qr, bundle, this, 1);
    }

}
