/*
 * Shows the signed-in user's movement history as a list and opens a detail screen for the tapped
 * entry. Each onResume sets the title and calls fetchMovimientos, which sends a GET built from the
 * user's id and token in MyApplication.state. The success callback hands the JSON to
 * showMovimientos, which converts it, refills the adapter and switches between the list and the
 * empty view, while failures go to handleError. The adapter is built in onCreateView with this
 * fragment as its click listener, so onMovimientoClick receives row taps and picks the detail
 * destination from the movement type.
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
import com.taltaro.cityss.lineasjson.movimientos.Recarga;
import com.taltaro.cityss.lineasjson.movimientos.Ticket;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.SessionManager;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.globalsu.globalapp.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class HistorialMovimientosFragment extends Fragment implements OnMovimientoClickListener, SessionManager.SessionListener {

    /**
     * Class name used as the Volley request tag, so onDestroyView can cancel the requests this
     * fragment sent.
     */
    private final String tag = HistorialMovimientosFragment.class.getName();
    private Context context;

    /**
     * Handed to the adapter at creation; showMovimientos reassigns it with each converted
     * response, and updateEmptyView decides visibility from its size.
     */
    private ArrayList<Movimiento> movimientos = new ArrayList<>();
    private OnMovimientoClickListener listener;
    private RecyclerView recyclerView;
    private TicketHistoryAdapter adapter;
    private DialogManager.LoadingDialog loadingDialog;
    private TextView emptyView;


    /*
    LIFECYCLE METHODS
     */

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for building the layout manager, adapter, dialogs and requests, all of which run
        // after attach.
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_historial_movimientos, container, false);
        // The fragment itself handles row taps; this reference is passed to the adapter and
        // cleared again in onDestroyView.
        listener = this;
        recyclerView = view.findViewById(R.id.activityHistorialMovimientos_recyclerview);
        emptyView = view.findViewById(R.id.activityHistorialMovimientos_empty_view);
        recyclerView.setHasFixedSize(true);

        final LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);

        adapter = new TicketHistoryAdapter(movimientos, listener, context);
        recyclerView.setAdapter(adapter);

        // Created once per view; fetchMovimientos shows it, and both the success and the error
        // path dismiss it.
        loadingDialog = DialogManager.getInstance().createLoadingDialog(context);

        return view;
    }

    @Override
    public void onDestroyView() {
        listener = null;
        // Asks VolleyManager to cancel requests sent under this fragment's tag, the same tag
        // passed to send in fetchMovimientos, so late responses are not aimed at a view that is
        // gone.
        VolleyManager.getInstance(context).cancelAll(tag);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.ticket_historialMovimientos,
                getString(R.string.titulo_listado_movimientos));
        // Fetching on every resume reloads the list when the user comes back from a detail screen
        // opened by onMovimientoClick.
        fetchMovimientos();
    }
    
    @Override
    public void goBack() {
        // Reports RESULT_OK to the fragment that opened this one, if any, before navigating back.
        if (getTargetFragment() != null){
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
        ActivityMain.getInstance().handleBackPress();
    }


    /*
   NETWORK
    */

    private void fetchMovimientos() {
        loadingDialog.show();

        // User id and token are read from the shared app state, so a user must already be loaded
        // when this runs.
        String url = ApiUrls.movimientosUrl(String.valueOf(MyApplication.state.usuario.userID),
                MyApplication.state.usuario.token);
        final ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                showMovimientos(response);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                handleError(error);
            }
        });
        // GET with no body, tagged so onDestroyView can cancel it.
        request.send(Request.Method.GET, null, context, tag, false);
    }

    private void handleError(VolleyError error) {
        loadingDialog.dismiss();
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            // An HTTP 401 means the token was rejected; SessionManager takes over with this
            // fragment as its SessionListener instead of the generic error dialog.
            if (response.statusCode == 401) {
                SessionManager.getInstance().handleSessionExpired(context, this);
            } else {
                DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                        getString(R.string.error_generico_servidor),
                        getString(R.string.Aceptar),
                        null, 0, 0, context, null);
            }
        } else { //ERROR DE CONEXIÓN
            // Only the no-response path refreshes the empty view; on a first load the list is
            // still empty, so a connection failure leaves the list hidden and the empty text
            // showing.
            updateEmptyView();
            DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                    getString(R.string.error_generico_servidor),
                    getString(R.string.Aceptar),
                    null, 0, 0, context, null);
        }
    }


    /*
   ACTIONS
    */

    private void showMovimientos(JSONObject response) {
        loadingDialog.dismiss();
        // Cleared before conversion so that an empty response leaves no rows from a previous load.
        adapter.clearMovimientos();
        movimientos = Convert_lineasjson2lineas.ObtenerMovimientos(response.toString());
        updateEmptyView();

        // With zero movements updateEmptyView has already shown the empty text, so there is
        // nothing to add.
        if (movimientos.size() < 1) {
            return;
        }

        adapter.addMovimientos(movimientos);

    }


    /*
    INTERFACE CALLBACKS
     */

    @Override
    public void onMovimientoClick(Movimiento movimiento) {
        Bundle bundle = new Bundle();
        String extra;
        // Type 1 is a top-up keyed by its order id and type 0 a ticket keyed by its ticket id; any
        // other type returns without navigating.
        switch (movimiento.tipo) {
            case 1:
                extra = "EXTRA_INFO_RECARGA_ID";
                bundle.putString(extra, String.valueOf(((Recarga) movimiento.concepto).getPedidoId()));
                break;
            case 0: //TICKET
                extra = "EXTRA_INFO_TICKET_ID";
                bundle.putString(extra, String.valueOf(((Ticket) movimiento.concepto).getTicketID()));
                break;
            default:
                return;
        }

        // Passing this fragment as target with request code 1 lets the detail screen's goBack
        // report RESULT_OK back here.
        ActivityMain.getInstance().navigate(movimiento.tipo == 1 ? ActivityMain.Destination.ticket_infoRecarga : ActivityMain.Destination.ticket_infoTicket, bundle, this, 1);

    }


    /*
    HELPER
     */

    private void updateEmptyView() {
        // For example, zero movements hides the list and shows the empty text, while one or more
        // does the reverse.
        if(movimientos.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }
}
