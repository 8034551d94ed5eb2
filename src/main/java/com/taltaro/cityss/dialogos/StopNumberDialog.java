/*
 * Asks the user for a stop code in a plain dialog, looks the stop up on the server, and when it is
 * found selects it in the app state and opens the next-bus screen. mostrarDialogo builds the
 * dialog and the loading dialog, so the lookup methods require it to have run first. The search
 * button or the keyboard's done or enter key calls buscarParada, which checks the input and calls
 * consultarParada. That sends a GET request whose response goes to procesarParada and whose
 * failure goes to ocultarCarga plus an error dialog. The "manual" button skips the lookup and
 * opens the map.
 */
package com.taltaro.cityss.dialogos;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.datos.Parada;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.globalsu.globalapp.R;

import org.json.JSONObject;

public class StopNumberDialog {
    private String codigoParada;
    private final Context contexto;
    private Dialog dialogo;
    private EditText numeroParadaInput;
    /**
     * Passed with each request to label it.
     */
    private final String tag = StopNumberDialog.class.getName();
    private DialogManager.LoadingDialog progreso;
    /**
     * The error path closes both this loading dialog and the shared one kept by DialogManager.
     */
    private void ocultarCarga(Context context){
        progreso.dismiss();
        DialogManager.getInstance().hideLoading(context);
    }
    private void procesarParada(String response, Context context){
        progreso.dismiss();
        // A null result means the response held no matching stop: the input is cleared and a toast
        // shows the code that was searched.
        Parada parada = Convert_lineasjson2lineas.ParadaConCodigo(response);
        if(parada!=null){
            MyApplication.state.selectStop(context,parada);
            if(dialogo!=null)
                dialogo.dismiss();
            // Navigates only after the stop is stored, so the next-bus screen finds it selected.
            ActivityMain.getInstance().navigate(ActivityMain.Destination.proxGuagua,null,null,0);
        }else {
            numeroParadaInput.setText("");
            Toast.makeText(context,context.getString(R.string.parada_no_encontrada)+" "+codigoParada, Toast.LENGTH_SHORT).show();
        }
    }
    private void buscarParada(){
        codigoParada = numeroParadaInput.getText().toString();
        // An empty field sends no request; text is not trimmed, so spaces alone are sent as a
        // code.
        if(codigoParada.isEmpty()){
            Toast.makeText(contexto,contexto.getString(R.string.parada_no_escrita), Toast.LENGTH_SHORT).show();
        }else {
            DialogManager.getInstance().hideKeyboard(contexto, numeroParadaInput);
            consultarParada(codigoParada,contexto);
        }

    }
    private void consultarParada(String numeroParada, final Context context){
        // Shown before the request and closed in both result paths.
        progreso.show();
        String url = ApiUrls.getUrlConsultaParada(numeroParada);
        final ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                // The parser takes the response as text, so the JSON object is turned back into a
                // string.
                procesarParada(response.toString(), context);

            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                ocultarCarga(context);
                DialogManager.getInstance().showErrorDialog(context);
            }
        });
        request.sendGet(context,tag,false);
    }
    public StopNumberDialog(Context context) {
        this.contexto = context;
    }

    public void mostrarDialogo() {
        // A visible dialog is kept; otherwise a fresh one is built each call, with new views and
        // listeners.
        if (dialogo != null && dialogo.isShowing()) return;

        dialogo = new Dialog(contexto);
        // Not cancelable, so back does nothing; only cancel, manual or a found stop closes it.
        dialogo.setCancelable(false);
        if(dialogo.getWindow()!=null){
            // The transparent window background leaves only the layout's own drawing visible.
            dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialogo.setContentView(R.layout.dialogo_introducir_parada);
        numeroParadaInput =  dialogo.findViewById(R.id.numero_parada);

        numeroParadaInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the enter key of a hardware keyboard as well as the soft
                // keyboard's done action.
                if(actionId== EditorInfo.IME_ACTION_DONE || actionId== EditorInfo.IME_NULL){
                    buscarParada();
                    return true;
                }
                return false;
            }
        });
        Button cancelar = dialogo.findViewById(R.id.cancelar);

        Button buscar = dialogo.findViewById(R.id.buscar);
        Button manual = dialogo.findViewById(R.id.manualmente);

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.getInstance().hideKeyboard(contexto, numeroParadaInput);
                dialogo.dismiss();
            }
        });

        // Created before the buttons are used, because the lookup methods call progreso without a
        // null check.
        progreso = DialogManager.getInstance().createLoadingDialog(contexto);

        buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buscarParada();
            }
        });

        manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.getInstance().hideKeyboard(contexto, numeroParadaInput);
                ActivityMain.getInstance().navigate(ActivityMain.Destination.mapa,null,null,0);
                dialogo.dismiss();
            }
        });

        dialogo.show();
        // Focus goes to the field before the keyboard is shown, so the typed digits land in it.
        numeroParadaInput.requestFocus();
        DialogManager.getInstance().showKeyboard(contexto);
    }
}
