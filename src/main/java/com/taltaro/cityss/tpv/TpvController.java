package com.taltaro.cityss.tpv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.Flags;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.globalsu.globalapp.R;
import com.google.gson.Gson;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.IPaymentResult;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class TpvController {

    /**
     * The phases of one purchase, in the order they run. The third phase may also run alone, from
     * checkPendingPurchase.
     */
    public enum Step {
        SolicitarRecargaID_Server, //(servidor)
        TPV, //(terminal virtual)
        EnvioResultadoTPV_Server //(servidor)
    }

    public enum Outcome {
        SesionIncorrecta,
        Error_Conexion_Internet,

        SolicitarRecargaID_Server_Respuesta_OK, // Respuesta OK
        SolicitarRecargaID_Server_Respuesta_Error_Datos, // Respuesta error datos
        SolicitarRecargaID_Server_Respuesta_Error_Recarga_Pendiente,

        TPV_Respuesta_OK,				// Respuesta OK del TPV -> transaccion correcta
        TPV_Respuesta_ERROR,			// Respuestra KO del TPV -> transaccion incorrecta

        /**
         * These names combine the server's answer with the payment result, taken from whether
         * codigo equals "0".
         */
        EnvioResultadoTPV_Server_Respuesta_OK_TPV_OK, // Respuesta OK del Server
        EnvioResultadoTPV_Server_Respuesta_OK_TPV_Error, // Respuesta OK del Server
        EnvioResultadoTPV_Server_Respuesta_Error_Datos_TPV_OK, // Respuesta error de datos del Server
        EnvioResultadoTPV_Server_Respuesta_Error_Datos_TPV_Error, // Respuesta error de datos del Server
    }

    private final String logTag = TpvController.class.getName();
    private boolean useWebView;

    private static TpvController instance = null;

    private SharedPreferences prefs;

    private Context context;

    private boolean sending;

    public ResultListener listener;

    /**
     * Lazily created single shared instance. The synchronized lock covers only creation, not the
     * other methods.
     */
    public static synchronized TpvController getInstance()
    {
        if(instance == null) {
            instance = new TpvController();
        }
        return instance;
    }

    public interface ResultListener{

        void onResult(Step step, Outcome outcome);
    }

    /**
     * Returns null when nothing is stored. The JSON is read back as a PurchaseCache, so renaming
     * its fields breaks records saved earlier.
     */
    private PurchaseCache loadCompraCache() {
        // La compra que esta en sharedPreferences.

        if (Flags.verbose) Log.d("GLOBAL_TPVController", "CargarCompraCache");

        prefs = context.getSharedPreferences("GLOBAL_TPV", Context.MODE_PRIVATE);
        String value = prefs.getString("Compra_Historial", null);

        if (value != null) {
            Gson gson = new Gson();
            return gson.fromJson(value, PurchaseCache.class);
        } else {
            return null;
        }
    }

    /**
     * The purchase is written with commit(), which is synchronous, so the record is on disk before
     * the result upload starts. If the app dies mid-send, checkPendingPurchase can still find it
     * and send it again.
     */
    private void saveCompraCache(PurchaseCache compra) { // Guarda la compra cache en local.

        if (Flags.verbose) Log.d("GLOBAL_TPVController", "GuardarCompraCache");

        prefs = context.getSharedPreferences("GLOBAL_TPV", Context.MODE_PRIVATE);

        // Guarda la compra en sharedpreferences; con null se borra.
        SharedPreferences.Editor edit = prefs.edit();
        String compraString = null;
        if (compra != null) {
            Gson gson = new Gson();
            compraString = gson.toJson(compra);
        }
        edit.putString("Compra_Historial", compraString);
        edit.commit();
    }

    /**
     * Only checks that the key exists; it does not check whether the stored JSON parses.
     */
    private boolean hasPendingPurchase() {
        if (Flags.verbose) Log.d("GLOBAL_TPVController", "ExisteCompraPendiente");

        prefs = context.getSharedPreferences("GLOBAL_TPV", Context.MODE_PRIVATE);
        String value = prefs.getString("Compra_Historial", null);

        return value != null;
    }

    /**
     * Must be called before any other method, since every method uses the stored context. In test
     * mode the given key and sign are replaced and environment "3" is selected; otherwise
     * environment "2" is selected.
     */
    public void init(Context context, String key, String sign, String terminal, String moneda, boolean test, boolean useWebView) {

        this.context = context;

        if (test) {	// Se usa para probar
            key = "YOUR_TEST_LICENSE";
            sign = "YOUR_TEST_FUC";
        }

        TPVVConfiguration.setLicense(key);
        TPVVConfiguration.setFuc(sign);
        TPVVConfiguration.setTerminal(terminal);
        TPVVConfiguration.setCurrency(moneda);

        this.useWebView = useWebView;
        if (test)
            TPVVConfiguration.setEnvironment("3"); //test
        else
            TPVVConfiguration.setEnvironment("2"); // Produccion

        if (Flags.verbose) Log.d("GLOBAL_TPVController", "InicializarTPVController");

    }

    /**
     * Returns true whenever a stored record exists, even if it belongs to another user or fails to
     * parse. In those cases nothing is sent and the record is left in place.
     */
    public boolean checkPendingPurchase(int userId)
    {
        if (Flags.verbose) Log.d("GLOBAL_TPVController", "ComprobarCompraPendiente");

        // Si existe una compra pendiente en memoria se carga y se envia al servidor el resultado.
        if(hasPendingPurchase()) {
            PurchaseCache compraCache = this.loadCompraCache();
            if (compraCache != null) {
                if (userId == compraCache.getUserId()) { // Compra realizada para este usuario

                    this.sendPurchaseResult(compraCache); // Envio la compra.
                }
            }
            return true;	// Hay compra pendiente
        }
        return false;	// No hay compra pendiente
    }

    /**
     * The language must not be null. Only an exact "en" selects language "2"; anything else
     * selects "1".
     */
    public void startPurchase(int userId, double importe, String language) {

        if (Flags.verbose) Log.d("GLOBAL_TPVController", "ComenzarCompra " + userId + " " + importe + " " + language);

        PurchaseCache purchase = new PurchaseCache();
        purchase.setUserId(userId);
        purchase.setImporte(importe);

        // Configuracion idioma
        if (language.equals("en"))
            TPVVConfiguration.setLanguage("2");
        else
            TPVVConfiguration.setLanguage("1");

        this.sendSolicitarRecargaID(purchase);
    }

    // METODOS DE PETICIONES

    private void onSolicitarRecargaResponse(PurchaseCache purchase, JSONObject result)
    {
        try {

            // The pedidoID field is optional. When it is missing, the purchase keeps the pedido id
            // it already had, and the step is still reported as OK.
            if (result.has("pedidoID")) {
                String pedidoId = result.getString("pedidoID");
                purchase.setPedidoId(pedidoId);
            }

            if (listener != null) listener.onResult(Step.SolicitarRecargaID_Server, Outcome.SolicitarRecargaID_Server_Respuesta_OK);

            // The init flag picks between the WebView payment and the direct payment. Both use the
            // same description and callbacks.
            if (useWebView)
                payWebView(purchase, context.getString(R.string.tpv_descripcion));
            else
                payDirect(purchase, context.getString(R.string.tpv_descripcion));

        } catch (JSONException e) { // Error datos.

            e.printStackTrace();

            if (listener != null) {

                // error datos
                listener.onResult(Step.SolicitarRecargaID_Server, Outcome.SolicitarRecargaID_Server_Respuesta_Error_Datos);
            }
        }
    }

    private void handleRequestError(VolleyError error, Step step, PurchaseCache purchase) {

        switch (step) {
            // On this step purchase is null, since nothing has been paid or stored yet. No branch
            // here reads it.
            case SolicitarRecargaID_Server:

                if (error.networkResponse != null) {

                    // Comprueba el codigo de error http recibido.
                    switch (error.networkResponse.statusCode) {
                        case 400: // Controla las respuesta de error de los campos enviados.
                            JSONObject jsonObjectError = Convert_lineasjson2lineas.ResponseBodyErrorVolley(error);
                            if (jsonObjectError != null && !jsonObjectError.isNull("estado")) {
                                try {
                                    int errorStatus = jsonObjectError.getInt("estado");
                                    switch (errorStatus) {
                                        // Estado 611 gets its own outcome, Recarga_Pendiente.
                                        // Every other estado, or an unreadable one, is reported as
                                        // a data error.
                                        case 611:
                                            if (listener != null)
                                                listener.onResult(Step.SolicitarRecargaID_Server, Outcome.SolicitarRecargaID_Server_Respuesta_Error_Recarga_Pendiente);
                                            break;

                                        default:
                                            // error datos.
                                            if (listener != null)
                                                listener.onResult(Step.SolicitarRecargaID_Server, Outcome.SolicitarRecargaID_Server_Respuesta_Error_Datos);
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    if (listener != null)
                                        listener.onResult(Step.SolicitarRecargaID_Server, Outcome.SolicitarRecargaID_Server_Respuesta_Error_Datos);
                                }
                            } else if (listener != null) {
                                listener.onResult(Step.SolicitarRecargaID_Server, Outcome.SolicitarRecargaID_Server_Respuesta_Error_Datos);
                            }

                            break;

                        case 401:

                            if (listener != null)
                                listener.onResult(Step.SolicitarRecargaID_Server, Outcome.SesionIncorrecta);

                            break;

                        default:
                            if (listener != null)
                                listener.onResult(Step.SolicitarRecargaID_Server, Outcome.SolicitarRecargaID_Server_Respuesta_Error_Datos);
                            break;
                    }

                } else {
                    if (listener != null)
                        listener.onResult(Step.SolicitarRecargaID_Server, Outcome.Error_Conexion_Internet);
                }

                break;

            // A failed result upload keeps the stored purchase on a network error, 401, 500,
            // estado 612, or a 400 body without a readable estado. It is deleted on any other 400
            // estado and on any other status code. Kept records are retried by
            // checkPendingPurchase.
            case EnvioResultadoTPV_Server:

                if (error.networkResponse != null) {

                    // Comprueba el codigo de error http recibido.
                    switch (error.networkResponse.statusCode) {
                        case 400: // Controla las respuesta de error de los campos enviados.

                            JSONObject jsonObjectError = Convert_lineasjson2lineas.ResponseBodyErrorVolley(error);
                            if (jsonObjectError != null && !jsonObjectError.isNull("estado")) {
                                try {
                                    int errorStatus = jsonObjectError.getInt("estado");
                                    if (errorStatus == 612) {
                                        // No se borra la compra de local.
                                    } else {
                                        // Borro la compra para que no vuelva a pasar de nuevo por aqui
                                        saveCompraCache(null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;

                        case 401:

                            if (listener != null)
                                listener.onResult(Step.EnvioResultadoTPV_Server, Outcome.SesionIncorrecta);
                            // Returns early so that, after SesionIncorrecta, no second outcome is
                            // reported. The purchase is kept for a retry after login.
                            return;

                        case 500:
                            // No se borra la compra de local.
                            break;

                        default:
                            // Borro la compra para que no vuelva a pasar de nuevo por aqui
                            saveCompraCache(null);
                            break;
                    }

                    // Codigo is never null here: every path that reaches sendPurchaseResult sets
                    // it first, either in the payment callbacks or by loading a record that was
                    // saved after it was set.
                    if (purchase.getCodigo().equals("0")) {
                        if (listener != null)
                            listener.onResult(Step.EnvioResultadoTPV_Server, Outcome.EnvioResultadoTPV_Server_Respuesta_Error_Datos_TPV_OK);
                    } else {
                        if (listener != null)
                            listener.onResult(Step.EnvioResultadoTPV_Server, Outcome.EnvioResultadoTPV_Server_Respuesta_Error_Datos_TPV_Error);
                    }
                } else {
                    if (listener != null)
                        listener.onResult(Step.EnvioResultadoTPV_Server, Outcome.Error_Conexion_Internet);
                }

                break;
        }
    }

    private void onEnvioResultadoResponse(JSONObject result, PurchaseCache purchase) {

        try {

            if (result.has("saldo")) {
                MyApplication.state.usuario.saldo = result.getString("saldo");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // "0" marks a successful payment, so the outcome combines the server's OK with the
        // payment's own result.
        if (purchase.getCodigo().equals("0")) {
            if (listener != null)
                listener.onResult(Step.EnvioResultadoTPV_Server, Outcome.EnvioResultadoTPV_Server_Respuesta_OK_TPV_OK);
        } else {
            if (listener != null)
                listener.onResult(Step.EnvioResultadoTPV_Server, Outcome.EnvioResultadoTPV_Server_Respuesta_OK_TPV_Error);
        }

        // Borra la compra.
        this.saveCompraCache(null);
    }

    /**
     * First step of a purchase. It asks the server for the pedido id and, on success, starts the
     * payment.
     */
    private void sendSolicitarRecargaID(final PurchaseCache purchase)
    {
        if (Flags.verbose) Log.d("GLOBAL_TPVController", "EnviarPeticionSolicitarRecargaID");

        String url = ApiUrls.getSolicitarRecargaUrl(MyApplication.state.usuario.token);
        final ApiRequest request = new ApiRequest(url);

        // Analiza la respuesta del servidor
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                request.logResponse(response);

                onSolicitarRecargaResponse(purchase, response);
            }
        });

        request.setErrorListener(new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                handleRequestError(error, Step.SolicitarRecargaID_Server, null);
            }
        });

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userID", purchase.getUserId());
            // The amount is sent as text from String.valueOf, so 12.5 becomes "12.5" and 10
            // becomes "10.0".
            jsonObject.put("importe", String.valueOf(purchase.getImporte()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // La manda
        request.send(1, jsonObject, this.context, this.logTag, false);
    }

    /**
     * Only one result upload runs at a time, and both listeners below clear the flag. A call made
     * while one is in flight is dropped, not queued, so the purchase stays in SharedPreferences
     * until a later checkPendingPurchase sends it.
     */
    private void sendPurchaseResult(final PurchaseCache purchase)
    {
        if (Flags.verbose) Log.d("GLOBAL_TPVController", "EnviarPeticionResultadoCompraTPV");

        if(sending) return; //No envia si ya esta enviando
        sending = true;

        String url = ApiUrls.getResultadoCompraUrl(purchase.getPedidoId(), MyApplication.state.usuario.token);
        final ApiRequest request = new ApiRequest(url);

        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                request.logResponse(response);

                onEnvioResultadoResponse(response, purchase);
                // Cleared after the handler so that a send started from the listener callback is
                // still treated as a duplicate and dropped.
                sending = false;
            }
        });

        request.setErrorListener(new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                handleRequestError(error, Step.EnvioResultadoTPV_Server, purchase);
                sending = false;
            }
        });

        // Parametros del envio de POST
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userID", purchase.getUserId());
            jsonObject.put("codigo", purchase.getCodigo());
            jsonObject.put("recibo", purchase.getRecibo());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // La manda
        request.send(1, jsonObject, this.context, this.logTag, false);
    }

    private void payDirect(final PurchaseCache purchase, String descripcion)
    {
        if (Flags.verbose) Log.d("GLOBAL_TPVController", "RealizarCompraTPVDirect");

        // The amount is passed multiplied by 100 as a double. For example, an importe of 12.5
        // becomes 1250.0.
        TPVV.doDirectPayment(context, purchase.getPedidoId(), purchase.getImporte() * 100.0, "0", null, descripcion, new IPaymentResult() {
            @Override
            public void paymentResultKO(ErrorResponse result) {
                if (Flags.verbose) Log.d("GLOBAL_TPVController", "resultado error pago " + result.toString());

                if (listener != null) listener.onResult(Step.TPV, Outcome.TPV_Respuesta_ERROR);

                // Siempre envia el recibo aunque el codigo de la transaccion sea diferente a 0 (correcto)

                purchase.setCodigo(result.getCode()); // variable de compraCache. Si es diferente de 0 siginifca no es correcto

                Gson gson = new Gson();
                String reciboString = gson.toJson(result);
                purchase.setRecibo(reciboString); // guarda el recibo completo en el historial de compra

                // Saved before uploading so the failed result also survives a crash and is resent
                // by checkPendingPurchase.
                saveCompraCache(purchase); // guarda el historial de compra en sharedpreferences

                // Envia el resultado de la compra al servidor.
                sendPurchaseResult(purchase);
            }

            @Override
            public void paymentResultOK(ResultResponse result) {
                if (Flags.verbose) Log.d("GLOBAL_TPVController", "resultado pago " + result.toString());

                Gson gson = new Gson();
                String reciboString = gson.toJson(result);

                purchase.setRecibo(reciboString); // guarda el recibo completo en el historial de compra
                purchase.setCodigo("0"); // variable de compraCache. Si es diferente de 0 siginifca no es correcto

                // Saved before the listener runs, so a pending record exists even if listener code
                // does not return.
                saveCompraCache(purchase); // guarda el historial de compra

                if (listener != null) listener.onResult(Step.TPV, Outcome.TPV_Respuesta_OK);

                // Envia el resultado de la compra al servidor.
                sendPurchaseResult(purchase);
            }
        });
    }

    private void payWebView(final PurchaseCache purchase, String descripcion)
    {
        if (Flags.verbose) Log.d("GLOBAL_TPVController", "RealizarCompraTPVWebView " + purchase.getImporte());

        // Same flow as payDirect, but the payment is shown in a WebView. The amount scaling is the
        // same, for example 12.5 becomes 1250.0.
        TPVV.doWebViewPayment(context, purchase.getPedidoId(), purchase.getImporte() * 100.0, "0", null, descripcion, new IPaymentResult() {
            @Override
            public void paymentResultKO(ErrorResponse result) {
                if (Flags.verbose) Log.d("GLOBAL_TPVController", "resultado error pago " + result.toString());

                if (listener != null) listener.onResult(Step.TPV, Outcome.TPV_Respuesta_ERROR);

                // Siempre envia el recibo aunque el codigo de la transaccion sea diferente a 0 (correcto)

                purchase.setCodigo(result.getCode()); // variable de compraCache. Si es diferente de 0 siginifca no es correcto

                Gson gson = new Gson();
                String reciboString = gson.toJson(result);
                purchase.setRecibo(reciboString); // guarda el recibo completo en el historial de compra

                saveCompraCache(purchase); // guarda el historial de compra en sharedpreferences

                // Envia el resultado de la compra al servidor.
                sendPurchaseResult(purchase);
            }

            @Override
            public void paymentResultOK(ResultResponse result) {
                if (Flags.verbose) Log.d("GLOBAL_TPVController", "resultado pago " + result.toString());

                Gson gson = new Gson();
                String reciboString = gson.toJson(result);

                purchase.setRecibo(reciboString); // guarda el recibo completo en el historial de compra
                purchase.setCodigo("0"); // variable de compraCache. Si es diferente de 0 siginifca no es correcto

                saveCompraCache(purchase); // guarda el historial de compra

                if (listener != null) listener.onResult(Step.TPV, Outcome.TPV_Respuesta_OK);

                // Envia el resultado de la compra al servidor.
                sendPurchaseResult(purchase);
            }
        });
    }
}
