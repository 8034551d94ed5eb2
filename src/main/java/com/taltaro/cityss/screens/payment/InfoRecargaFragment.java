/*
 * Shows the details of a single top-up: its date, its order number as the transaction id and its
 * amount. The id arrives in the arguments under EXTRA_INFO_RECARGA_ID, is read in onCreateView and
 * fetched on every onResume through fetchRecarga. The JSON response goes to showRecarga, which
 * fills the three text views, and failures go to handleError. Requests carry the class name as tag
 * and are cancelled when the view is destroyed.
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

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.movimientos.Recarga;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.SessionManager;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.globalsu.globalapp.R;

import org.json.JSONObject;

public class InfoRecargaFragment extends Fragment implements SessionManager.SessionListener {


    private final String tag = InfoRecargaFragment.class.getName();
    private Context context;

    /**
     * Null when the fragment has no arguments or no value under the key; onResume then skips the
     * request and the fields keep their layout text.
     */
    private String recargaId;

    private TextView fechaView;
    private TextView transaccionView;
    private TextView importeView;
    private DialogManager.LoadingDialog loadingDialog;


    /*
    LIFECYCLE METHODS
     */

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_info_recarga, container, false);

        fechaView = view.findViewById(R.id.activityInfoRecarga_tvFecha);
        transaccionView = view.findViewById(R.id.activityInfoRecarga_tvTransaccion);
        importeView = view.findViewById(R.id.activityInfoRecarga_tvImporte);

        // Shown by fetchRecarga and dismissed on both success and error.
        loadingDialog = DialogManager.getInstance().createLoadingDialog(context);

        if (getArguments() == null){
            return view;
        }

        // The key matches the one HistorialMovimientosFragment writes for type 1 movements.
        recargaId = getArguments().getString("EXTRA_INFO_RECARGA_ID");
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancels pending requests under this fragment's tag before the view goes away.
        VolleyManager.getInstance(context).cancelAll(tag);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.ticket_infoRecarga,
                getString(R.string.titulo_info_recarga));

        // Fetched on every resume, so the details reload each time this screen returns to the
        // front.
        if(!(recargaId == null)) {
            fetchRecarga(recargaId);
        }
    }

    @Override
    public void goBack() {
        // Reports RESULT_OK to the list that opened this screen with request code 1, then
        // navigates back.
        if (getTargetFragment() != null){
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
        ActivityMain.getInstance().handleBackPress();
    }


    /*
   NETWORK
    */

    private void fetchRecarga(String recargaId) {
        loadingDialog.show();

        // The URL is built from the top-up id plus the user's id and token taken from shared app
        // state.
        String url = ApiUrls.recargaUrl(recargaId, String.valueOf(MyApplication.state.usuario.userID), MyApplication.state.usuario.token);
        final ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                showRecarga(response);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                handleError(error);
            }
        });
        request.send(Request.Method.GET, null, context, tag, false);
    }

    private void handleError(VolleyError error) {
        loadingDialog.dismiss();
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            // A rejected token is handed to SessionManager with this fragment as listener instead
            // of showing the generic dialog.
            if (response.statusCode == 401) {
                SessionManager.getInstance().handleSessionExpired(context, this);
            } else {
                DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                        getString(R.string.error_generico_servidor),
                        getString(R.string.Aceptar),
                        null, 0, 0, context, null);
            }
        } else { //ERROR DE CONEXIÓN
            // A connection failure, with no HTTP response, shows the same generic message as a
            // server error.
            DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                    getString(R.string.error_generico_servidor),
                    getString(R.string.Aceptar),
                    null, 0, 0, context, null);
        }
    }


    /*
   ACTIONS
    */

    private void showRecarga(JSONObject response) {
        loadingDialog.dismiss();
        Recarga recarga = Convert_lineasjson2lineas.InfoRecarga(response.toString());
        // If conversion yields null, the loading dialog is already dismissed and the three fields
        // keep their layout text.
        if (recarga == null) {
            return;
        }

        /* .............. COMPLETAR INFO RECARGA ..................*/
        fechaView.setText(DialogManager.getInstance().formatDate(recarga.getFecha()));
        // The order id is what the screen shows as the transaction number.
        transaccionView.setText(String.valueOf(recarga.getPedidoId()));
        importeView.setText(DialogManager.getInstance().formatAmount(recarga.getImporte()));
    }
}
