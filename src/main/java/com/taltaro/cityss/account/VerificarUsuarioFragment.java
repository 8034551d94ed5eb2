/*
 * Runs the account-verification screen, where the user types the code that was sent for the email
 * and password passed in the fragment arguments. The verify button sends email, password and code
 * to the verification endpoint, and the underlined link asks the server to send a new code to the
 * same email. Each request shows the shared loading dialog, and every success or error handler
 * dismisses it before showing a result dialog. Only the dialog for a verified account, reported
 * with id 1, sends RESULT_OK to the target fragment and navigates back. All requests carry TAG, so
 * onDestroyView can cancel the ones still pending.
 */
package com.taltaro.cityss.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.globalsu.globalapp.R;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificarUsuarioFragment extends Fragment implements DialogManager.DialogListener {

    /**
     * Used both as the Volley request tag and as the key that onDestroyView passes to cancelAll,
     * so it must stay the same for every request this screen sends.
     */
    private final String TAG = VerificarUsuarioFragment.class.getName();

    /**
     * Created in onCreateView and shown by both request methods; every response path and
     * onDestroyView dismiss it, so a new exit path must dismiss it too.
     */
    private DialogManager.LoadingDialog loadingDialog;
    private TextInputLayout claveLayout;
    private EditText claveInput;

    /**
     * Stored in onAttach and used for every dialog, the request queue and hiding the keyboard.
     */
    private Context context;

    /**
     * Both come from the arguments in onCreateView; verifyUserVolley sends clave together with the
     * typed code, and enviarClaveVolley sends only email.
     */
    private String email;
    private String clave;


    // region volley listeners

    private void showError(VolleyError e) {
        // Dismisses first, so the spinner does not stay behind the error dialog.
        loadingDialog.dismiss();

        if (e.networkResponse != null) {
            if (e.networkResponse.statusCode == 404)
                DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                        getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);
            else
                DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                        getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);
        } else
            DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                    getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);
    }

    /**
     * Posts {"email": email} to the code-request URL; on success showCodeSentDialog runs, and on
     * any failure showError runs.
     */
    private void enviarClaveVolley(String email) {

        loadingDialog.show();

        final String url = ApiUrls.solicitarClaveUrl();
        final ApiRequest request = new ApiRequest(url);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                // Its dialog passes id -1 to DialogManager, while onDialogResult acts only on id
                // 1, so closing it keeps the user on this screen.
                showCodeSentDialog();
            }
        };
        request.setResponseListener(responseListener);

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                request.logError(e);
                showError(e);
            }
        };
        request.setErrorListener(errorListener);

        JSONObject jobject = new JSONObject();

        try {
            jobject.put("email", email);
        } catch (JSONException err) {
            err.printStackTrace();
        }

        request.send(Request.Method.POST, jobject, context, TAG, false);

    }

    /**
     * Posts email, clave and clave_verificacion to the verification URL; success leads to
     * showVerifiedDialog, and failure to handleVerifyError.
     */
    private void verifyUserVolley(String email, String clave, String clave_verificacion) {

        loadingDialog.show();

        final String url = ApiUrls.verificarUsuarioUrl();
        final ApiRequest request = new ApiRequest(url);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                showVerifiedDialog();

            }
        };
        request.setResponseListener(responseListener);

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                request.logError(e);
                // handleVerifyError, unlike showError, reads the body of a 400 response to choose
                // the message.
                handleVerifyError(e);
            }
        };
        request.setErrorListener(errorListener);

        JSONObject jobject = new JSONObject();

        try {
            jobject.put("email", email);
            jobject.put("clave", clave);
            jobject.put("clave_verificacion", clave_verificacion);
        } catch (JSONException err) {
            err.printStackTrace();
        }

        request.send(Request.Method.POST, jobject, context, TAG, false);

    }

    /**
     * Only an HTTP 400 whose parsed body holds a non-null "estado" can produce a specific message;
     * any other status, no response at all, or a missing body falls back to the generic server
     * error.
     */
    private void handleVerifyError(VolleyError e) {

        loadingDialog.dismiss();

        if (e.networkResponse != null) {
            if (e.networkResponse.statusCode == 400) {

                // A null result, for example when the body cannot be parsed, skips straight to the
                // generic dialog below.
                JSONObject body = Convert_lineasjson2lineas.ResponseBodyErrorVolley(e);
                if (body != null && !body.isNull("estado")) {
                    try {
                        final int returnedCode = body.getInt("estado");

                        // Example: a 400 response whose body is {"estado": 604} shows the 604
                        // text, and {"estado": 500} takes the default branch.
                        switch (returnedCode) {
                            case 603:
                                DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                                        getString(R.string.activityVerificarUsuario_error_603),
                                        getString(R.string.Aceptar), null, 0, 0, context, null);
                                break;
                            case 604:
                                DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                                        getString(R.string.activityVerificarUsuario_error_604),
                                        getString(R.string.Aceptar), null, 0, 0, context, null);
                                break;
                            default:
                                DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                                        getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);

                        }
                        // Returning here stops the generic dialog below from showing on top of the
                        // one the switch just opened.
                        return;
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    // Reached only when getInt throws, for example when "estado" is a string that
                    // is not a number.
                    DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                            getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);

                    return;
                }
                DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                        getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);

            } else if (e.networkResponse.statusCode != 404)
                DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                        getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);
            else
                DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                        getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);

        } else
            DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                    getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);
    }


    //endregion


    private void validateAndVerify() {

        // Clears any earlier error so a field that now holds a code no longer shows the
        // required-field message.
        claveLayout.setError(null);

        String codigoVerificacion = claveInput.getText().toString();
        if (TextUtils.isEmpty(codigoVerificacion)) {// comprobamos vacios de antemano

            claveLayout.setError(getString(R.string.error_field_required));
            claveLayout.requestFocus();
        } else
            verifyUserVolley(email, clave, codigoVerificacion);
    }

    private void showCodeSentDialog() {
        loadingDialog.dismiss();
        DialogManager.getInstance().showDialog(getString(R.string.titulo_verificacion_usuario),
                getString(R.string.activityVerificarUsuario_ok__solicitar_clave_verificacion)
                , getString(R.string.Aceptar), null, 0, -1, context, this);

    }

    private void showVerifiedDialog() {
        loadingDialog.dismiss();
        // The id 1 here matches the check in onDialogResult, which then finishes the flow.
        DialogManager.getInstance().showDialog(getString(R.string.activityVerificarUsuario_ok_titulo),
                getString(R.string.activityVerificarUsuario_ok_descripcion), getString(R.string.Aceptar),
                null, 0, 1, context, this);
    }

    @Override
    public void onDialogResult(int id, int result) {

        // The code-sent dialog uses -1, so only the verified dialog takes this branch.
        if (id == 1) {
            if (getTargetFragment() != null) {
                // Tells the fragment that opened this screen that verification succeeded; the
                // Intent data is null, so the receiver gets only the request code and RESULT_OK.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            }
            // Called after the result is delivered, so the target receives it before this screen
            // is popped.
            ActivityMain.getInstance().handleBackPress();
        }
    }

    //region fragment overrides

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for later calls that need a Context, such as dialog creation in onCreateView.
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_verificar_usuario, container, false);

        // Created before the arguments are checked, so loadingDialog is already set when
        // onDestroyView dismisses it.
        loadingDialog = DialogManager.getInstance().createLoadingDialog(context);

        // region args
        if (getArguments() != null) {

            // Email and password are both required, because verifyUserVolley sends both together
            // with the code.
            if (getArguments().getString("email") != null && getArguments().getString("clave") != null) {
                email = getArguments().getString("email");
                clave = getArguments().getString("clave");
            } else //no hay email o clave => no deberiamos estar aqui
                ActivityMain.getInstance().handleBackPress();
        } else {
            ActivityMain.getInstance().handleBackPress();
            // With no arguments the views are never wired, and the bare inflated layout is
            // returned while navigation goes back.
            return view;
        }


        // endregion

        claveLayout = (TextInputLayout) view.findViewById(R.id.activityVerificarUsuario_etClaveLayout);
        claveInput = (EditText) view.findViewById(R.id.activityVerificarUsuario_etClave);

        Button bVerificar = (Button) view.findViewById(R.id.activityVerificarUsuario_bVerificar);
        bVerificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndVerify();
            }
        });


        TextView solicitarTv = (TextView) view.findViewById(R.id.activityVerificarUsuario_tSolicitarClave);
        // ORs in the underline flag so the text keeps its other paint flags and looks like a link.
        solicitarTv.setPaintFlags(solicitarTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        solicitarTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the email from the arguments; the code input is not read here.
                enviarClaveVolley(email);
            }
        });

        return view;
    }


    @Override
    public void onDestroyView() {

        DialogManager.getInstance().hideKeyboard(context, getView());
        // Cancels pending tagged requests so their listeners do not open dialogs or use views
        // after the view is gone; it runs before super.onDestroyView.
        VolleyManager.getInstance(context).cancelAll(TAG);
        loadingDialog.dismiss();

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the main activity's destination and title are set again when
        // the user returns to this screen.
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.usuario_verificar, getString(R.string.titulo_verificar_usuario));

    }


    //endregion

}
