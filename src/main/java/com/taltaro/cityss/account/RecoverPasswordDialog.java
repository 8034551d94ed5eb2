/*
 * Shows a one-field dialog where the user enters an email address to request password recovery.
 * The positive button runs submitEmail, which validates the address and, only if it passes, calls
 * sendRecoveryRequest. That method shows the loading indicator and POSTs the address. The reply
 * reaches onRecoverySent, which confirms and closes the dialog, or handleRecoveryError, which
 * keeps the dialog open and shows a message. No stored user state is read along this path.
 */
package com.taltaro.cityss.account;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.util.AppUtils;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.globalsu.globalapp.R;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

class RecoverPasswordDialog extends AlertDialog {

    /**
     * Tag de las solicitudes
     */
    private final String tag = RecoverPasswordDialog.class.getName();

    private TextInputLayout emailLayout;
    private EditText emailField;
    private final AppUtils validator;
    private final DialogManager.LoadingDialog loadingIndicator;
    private final Context context;


    /**
     * The negative button only dismisses; no request is made.
     */
    RecoverPasswordDialog(Context context) {
        super(context);
        View content = LayoutInflater.from(context).inflate(R.layout.dialogo_recuperacion_clave_usuario, null);
        this.setView(content);

        this.context = context;

        this.validator = new AppUtils();
        // Created once and reused; both the success path and the error path dismiss it.
        this.loadingIndicator = DialogManager.getInstance().createLoadingDialog(context);

        this.emailLayout = (TextInputLayout)content.findViewById(R.id.email_edit_layout);
        this.emailField = (EditText)content.findViewById(R.id.email_field);

        Button sendClaveButton = (Button)content.findViewById(R.id.possitive_option);
        Button backButton = (Button)content.findViewById(R.id.negative_option2);

        sendClaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Empty input gets the required-field message; otherwise validator.isNotEmail decides whether
     * the invalid-address message appears. The else-if limits each attempt to a single message, so
     * an empty field is never also reported as malformed.
     */
    private void submitEmail() {
        // Reset errors
        this.emailLayout.setError(null);

        // Store values
        String email = this.emailField.getText().toString();
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(email)) {
            this.emailLayout.setError(this.context.getString(R.string.error_field_required));
            focusView = this.emailLayout;
            cancel = true;
        } else if (this.validator.isNotEmail(email)) {
            this.emailLayout.setError(this.context.getString(R.string.error_invalid_email));
            focusView = this.emailLayout;
            cancel = true;
        }
        if (cancel) {
            // Error; don't attempt submit and focus email field
            focusView.requestFocus();
        } else {
            // OK; send recovery request to server
            sendRecoveryRequest(email);
        }
    }


    /**
     * Status 404 marks the address as unknown to the server and gets its own message. Any other
     * status, or an error with no HTTP response attached, shows the generic server error. The
     * dialog stays open so the user can correct the address and try again.
     */
    private void handleRecoveryError(VolleyError error) {
        loadingIndicator.dismiss();
        NetworkResponse response = error.networkResponse;
        if (response!=null) {
            if (response.statusCode == 404) {
                // Email inexistente
                DialogManager.getInstance().showDialog(this.context.getString(R.string.error_titulo), this.context.getString(R.string.recuperar_email_inexistente_mensaje), this.context.getString(R.string.Aceptar), null,0,0, this.context, null);
            }else{
                // Error desconocido
                DialogManager.getInstance().showDialog(this.context.getString(R.string.error_titulo), this.context.getString(R.string.error_generico_servidor), this.context.getString(R.string.Aceptar), null,0,0, this.context, null);
            }
        }else{
            // No tiene objeto de respuesta
            DialogManager.getInstance().showDialog(this.context.getString(R.string.error_titulo), this.context.getString(R.string.error_generico_servidor), this.context.getString(R.string.Aceptar), null,0,0, this.context, null);
        }
    }

    /**
     * The body carries only the email, and the recovery URL takes no user id or token, unlike the
     * password-change request.
     */
    private void sendRecoveryRequest(String email) {
        // Mostrar dialogo de 'cargando'
        this.loadingIndicator.show();

        // Hacer el reseteo de clave en el servidor
        /* Construir solicitud de recuperación */
        // URL
        String url = ApiUrls.recoverPasswordUrl();
        final ApiRequest request = new ApiRequest(url);

        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);

                onRecoverySent();
            }
        });

        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);

                handleRecoveryError(error);
            }
        });

        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.send(Request.Method.POST, body, this.getContext(), this.tag, false);
    }

    /**
     * Shows the confirmation with no listener, so nothing waits on its result, and then closes
     * this dialog straight away. The confirmation is built on the stored context rather than on
     * this dialog.
     */
    private void onRecoverySent() {
        this.loadingIndicator.dismiss();

        DialogManager.getInstance().showDialog(this.context.getString(R.string.titulo_recuperar_clave), this.context.getString(R.string.activityRecuperarClaveUsuario_ok), this.context.getString(R.string.Aceptar), null,0,1, this.context, null);

        this.dismiss();
    }
}
