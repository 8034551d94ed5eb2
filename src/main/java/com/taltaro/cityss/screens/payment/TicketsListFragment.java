/*
 * Shows the user's ticket history and opens a ticket either on tap or automatically. Each onResume
 * fetches the movements again, optionally narrowed by filter, and parseMovements refills the
 * adapter. A tapped active ticket, or the single active ticket when autoOpenActive is set, is
 * fetched by ID and opened on the QR screen with its remaining time, while an inactive ticket
 * opens the info screen. movements holds the last parsed list and decides between list and empty
 * view, and every request carries requestTag so onDestroyView can cancel it.
 */
package com.taltaro.cityss.screens.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.movimientos.Movimiento;
import com.taltaro.cityss.lineasjson.movimientos.Ticket;
import com.taltaro.cityss.util.AppUtils;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.SessionManager;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.globalsu.globalapp.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class TicketsListFragment extends Fragment implements OnMovimientoClickListener, SessionManager.SessionListener {

    /**
     * Set to this fragment in onCreateView and handed to the adapter for item taps; cleared in
     * onDestroyView.
     */
    private OnMovimientoClickListener itemListener;
    /**
     * Starts as an empty list so the adapter and the empty view check have a list before the first
     * response.
     */
    private ArrayList<Movimiento> movements = new ArrayList<>();
    private TicketHistoryAdapter ticketsAdapter;
    private RecyclerView ticketsRecycler;
    private TextView emptyView;
    private DialogManager.LoadingDialog loadingDialog;

    private Context context;
    private AppUtils timeCalculator;

    private final String requestTag = TicketsListFragment.class.getName();
    /**
     * Passed unchanged into the movements URL; set by the two-argument constructor and kept across
     * re-creation.
     */
    private String filter = "";
    /**
     * When true, the next non-empty load opens the single active ticket directly; that load then
     * clears it whatever it finds.
     */
    private Boolean autoOpenActive = false;

    /**
     * Public no-argument constructor the framework uses to re-create the fragment; filter and
     * autoOpenActive then come from the saved state.
     */
    public TicketsListFragment(){}

    public TicketsListFragment(String ticketID, Boolean autoOpen){
        this.filter = ticketID;
        this.autoOpenActive = autoOpen;
    }

    /**
     * Closes the loading dialog, then hands a 401 to SessionManager and shows the generic error
     * for any other status. With no HTTP response at all, the empty view is first refreshed from
     * the current list.
     */
    private void showRequestError(VolleyError error){
        this.loadingDialog.dismiss();
        NetworkResponse response = error.networkResponse;

        if(response != null){

            switch (response.statusCode){
                case 401: {

                    SessionManager.getInstance().handleSessionExpired(context, this);
                    break;
                }
                default: {
                    DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.error_generico_servidor), getString(R.string.Aceptar),null,0,0, context, null);
                    break;
                }
            }

        } else {

            updateEmptyView();

            DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.error_generico_servidor), getString(R.string.Aceptar),null,0,0, context, null);

        }
    }

    /**
     * Converts the int ticket ID for the string overload.
     */
    private void fetchTicketInfo(Ticket ticket){
        final String ticketID = String.valueOf(ticket.getTicketID());
        fetchTicketInfo(ticketID);
    }

    /**
     * The URL carries the ticket ID, the user ID and the token; the response goes to openTicketQr.
     */
    private void fetchTicketInfo(String ticketID) {

        loadingDialog.show();
        String ticketInfoUrl = ApiUrls.getTicketUrl(ticketID, String.valueOf(MyApplication.state.usuario.userID), MyApplication.state.usuario.token);
        final ApiRequest request = new ApiRequest(ticketInfoUrl);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                TicketsListFragment.this.openTicketQr(response);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                TicketsListFragment.this.showRequestError(error);
            }
        });
        request.send(Request.Method.GET, null, this.context, this.requestTag, false);
    }

    /**
     * A response that cannot be turned into a Ticket just closes the loading dialog and leaves the
     * list as it is.
     */
    private void openTicketQr(JSONObject response) {

        loadingDialog.dismiss();
        Ticket infoTicket = Convert_lineasjson2lineas.InfoTicket(response.toString());
        if(infoTicket == null) return;

        Bundle extras = new Bundle();
        extras.putString("EXTRA_TICKET_ORIGEN", infoTicket.getOrigen());
        extras.putString("EXTRA_TICKET_DESTINO", infoTicket.getDestino());
        extras.putString("EXTRA_TICKET_GENERADO", infoTicket.getFecha_activacion());
        extras.putInt("EXTRA_TICKET_CODIGO_TARJETA", infoTicket.getTicketID());
        extras.putString("EXTRA_TICKET_QR", infoTicket.getQr());

        // The time is worked out from the server time sent with the ticket, its activation time
        // and its time limit, and passed to the QR screen as a long.
        long time = timeCalculator.remainingSeconds(infoTicket.getFecha_servidor(), infoTicket.getFecha_activacion(), infoTicket.getTiempo_limite());
        extras.putLong("EXTRA_TICKET_TIEMPO", time);

        // The QR screen returns to this fragment with request code 1; coming back runs onResume,
        // which reloads the list.
        ActivityMain.getInstance().navigate(ActivityMain.Destination.ticket_qr, extras, this, 1);
    }

    private void showMovements(ArrayList<Movimiento> lista) {
        ticketsAdapter.addMovimientos(lista);
    }

    /**
     * Clears the adapter, replaces movements with the parsed response and refreshes the empty
     * view. An empty result returns early and leaves autoOpenActive unchanged for the next load.
     */
    private void parseMovements(JSONObject response){

        loadingDialog.dismiss();

        ticketsAdapter.clearMovimientos();
        movements = Convert_lineasjson2lineas.ObtenerTicketsMovimientos(response.toString());
        updateEmptyView();

        if(movements.size() < 1) return;

        if(autoOpenActive) {

            // Active tickets are those with estado_ticket 1; e.g. states 1, 0 and 2 give one
            // active ticket, which opens at once, while two or none show the list.
            ArrayList<Ticket> activeTickets = new ArrayList<>();

            for (Movimiento movimiento : movements) {

                Ticket ticket = (Ticket) movimiento.concepto;
                if (ticket.getEstado_ticket() == 1) activeTickets.add(ticket);
            }

            // With exactly one active ticket the list is not filled now; the reload on return
            // fills it because autoOpenActive is false by then.
            if (activeTickets.size() == 1) {
                autoOpenActive = false;
                fetchTicketInfo(activeTickets.get(0));
            } else {
                autoOpenActive = false;
                showMovements(movements);
            }
        } else {
            showMovements(movements);
        }
    }

    /**
     * Decides from movements, not from what the adapter holds.
     */
    private void updateEmptyView() {
        if (movements.size() == 0) {
            ticketsRecycler.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            ticketsRecycler.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Called on every onResume; the filter is sent as given.
     */
    private void fetchMovements(){

        loadingDialog.show();
        String movementsUrl = ApiUrls.getMovementsUrl(String.valueOf(MyApplication.state.usuario.userID), MyApplication.state.usuario.token, filter, "");
        final ApiRequest request = new ApiRequest(movementsUrl);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                TicketsListFragment.this.parseMovements(response);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                TicketsListFragment.this.showRequestError(error);
            }
        });
        request.send(Request.Method.GET, null, this.context, this.requestTag, false);
    }

    /**
     * Sends RESULT_OK to the target fragment when one is set, then lets the main activity handle
     * the back navigation.
     */
    @Override
    public void goBack(){
        if(this.getTargetFragment() != null){
            this.getTargetFragment().onActivityResult(this.getTargetRequestCode(), Activity.RESULT_OK, null);
        }
        ActivityMain.getInstance().handleBackPress();
    }

    @Override
    public void onMovimientoClick(Movimiento movimiento) {

        // Only type 0 (a ticket) reacts; every other movement type is ignored.
        switch (movimiento.tipo) {

            case 0:

                //Si se trataba de un ticket

                if (((Ticket) movimiento.concepto).getEstado_ticket() == 1) {

                    //Si el ticket está activo abrimos el Activity del QR

                    fetchTicketInfo(String.valueOf(((Ticket) movimiento.concepto).getTicketID()));

                } else {

                    //si el ticket no está activo abrimos el Activity con la información del ticket

                    Bundle extras = new Bundle();
                    extras.putString("EXTRA_INFO_TICKET_ID", String.valueOf(((Ticket) movimiento.concepto).getTicketID()));

                    // The info screen gets the ticket ID as a string and returns to this fragment
                    // with request code 1.
                    ActivityMain.getInstance().navigate(ActivityMain.Destination.ticket_infoTicket, extras, this, 1);
                }

                break;

            default:

                break;
        }
    }

    @Override
    public void onAttach(@NonNull Context context){
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A fragment made again by the system keeps its filter and whether it opens the active ticket
        if(savedInstanceState != null){
            filter = savedInstanceState.getString("filter");
            autoOpenActive = savedInstanceState.getBoolean("autoOpenActive");
        }
    }

    /**
     * Saves filter and autoOpenActive so a re-created fragment repeats the same query and keeps a
     * pending auto-open.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putString("filter", filter);
        outState.putBoolean("autoOpenActive", autoOpenActive);
    }

    /**
     * Sets up the recycler with a linear layout and an adapter over the current movements with
     * this fragment as item listener; no data is fetched here, since onResume does that.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View rootView = inflater.inflate(R.layout.activity_consultar_tickets, container, false);

        itemListener = this;

        timeCalculator = new AppUtils();

        ticketsRecycler = rootView.findViewById(R.id.activityConsultarTickets_recyclerview);
        emptyView = rootView.findViewById(R.id.activityConsultarTickets_empty_view);
        ticketsRecycler.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        ticketsRecycler.setLayoutManager(layoutManager);

        ticketsAdapter = new TicketHistoryAdapter(movements, itemListener, context);
        ticketsRecycler.setAdapter(ticketsAdapter);

        loadingDialog = DialogManager.getInstance().createLoadingDialog(context);

        return rootView;
    }

    /**
     * Drops the item listener and cancels pending requests so no response reaches the removed
     * views.
     */
    @Override
    public void onDestroyView(){
        itemListener = null;
        VolleyManager.getInstance(context).cancelAll(requestTag);
        super.onDestroyView();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The reload runs on each resume, so the list is refreshed whenever the screen returns to
        // the front.
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.ticket_consultarTickets, getString(R.string.titulo_consulta_de_ticket));
        this.fetchMovements();
    }
}
