/*
 * Shows a form for changing the signed-in user's password and sends the change to the server. The
 * positive button runs submitForm, which checks both fields, passes them through validator.sha1Hex
 * and hands them to sendPasswordChange. sendPasswordChange shows the loading indicator and issues
 * a PUT whose reply goes to onPasswordChanged or to handleServerError. The newPassword field
 * carries the transformed new value from submitForm to the success callback, which writes it into
 * MyApplication.state. A 401 reply hands this dialog to SessionManager as its listener, and goBack
 * then closes the dialog and forwards to the listener given at construction.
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

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.util.AppUtils;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.SessionManager;
import com.taltaro.globalsu.globalapp.R;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordDialog extends AlertDialog implements DialogManager.DialogListener, SessionManager.SessionListener {
    /**
     * Tag de las solicitudes
     */
    private final String tag = ChangePasswordDialog.class.getName();

    private TextInputLayout oldPasswordLayout, newPasswordLayout;
    private EditText oldPasswordField, newPasswordField;
    /**
     * Set by submitForm and read later by onPasswordChanged. The success callback runs after
     * submitForm has returned, so this field is its only way to reach the value that was sent.
     */
    private String newPassword;
    private final AppUtils validator;
    private final DialogManager.LoadingDialog loadingIndicator;
    private final Context context;

    /**
     * May be null; goBack only forwards to it when it is set.
     */
    private final SessionManager.SessionListener listener;


    /**
     * Wires the two buttons of the inflated layout: the positive one validates and submits, and
     * the negative one only dismisses without making any request.
     */
    ChangePasswordDialog(Context context, SessionManager.SessionListener callback) {
        super(context);
        View content = LayoutInflater.from(context).inflate(R.layout.dialogo_modificacion_clave_usuario, null);
        this.setView(content);

        this.context = context;
        this.listener = callback;
        // Created once here and reused for every submission; sendPasswordChange shows it, and both
        // the success path and the error path dismiss it.
        this.loadingIndicator = DialogManager.getInstance().createLoadingDialog(context);

        this.validator = new AppUtils();

        this.oldPasswordLayout = (TextInputLayout)content.findViewById(R.id.old_password_layout);
        this.newPasswordLayout = (TextInputLayout)content.findViewById(R.id.new_password_layout);

        this.oldPasswordField = (EditText)content.findViewById(R.id.old_password);
        this.newPasswordField = (EditText)content.findViewById(R.id.new_password);

        Button sendClaveButton = (Button)content.findViewById(R.id.positive_option);
        Button backButton = (Button)content.findViewById(R.id.negative_option);

        sendClaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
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
     * Maps a failed request to feedback for the user. The loading indicator is dismissed first so
     * that every branch, including the silent ones, leaves no spinner on screen. A 400 reply is
     * read for an "estado" code, a 401 starts session renewal, and any other status or a missing
     * response shows the generic server error.
     */
    private void handleServerError(VolleyError error) {
        loadingIndicator.dismiss();
        NetworkResponse response = error.networkResponse;
        if (response!=null) {
            switch (response.statusCode) {
                case 400:
                    // For example, a 400 body whose estado is 607 or 608 gets its own message,
                    // while an estado of 500 inside a 400 reply falls to the generic message.
                    JSONObject jsonBodyObj = Convert_lineasjson2lineas.ResponseBodyErrorVolley(error);
                    // Sin cuerpo o sin estado no se muestra ningún mensaje
                    if (jsonBodyObj == null || jsonBodyObj.isNull("estado")) {
                        return;
                    }
                    try {
                        int estadoRespuesta = jsonBodyObj.getInt("estado");
                        if(estadoRespuesta==607){
                            DialogManager.getInstance().showDialog(context.getString(R.string.error_titulo),context.getString(R.string.activityModificarClave_error_607), context.getString(R.string.Aceptar), null,0,0, context, null);
                        }else if(estadoRespuesta==608){
                            DialogManager.getInstance().showDialog(context.getString(R.string.error_titulo),context.getString(R.string.activityModificarClave_error_608), context.getString(R.string.Aceptar), null,0,0, context, null);
                        }else{
                            // El estado de la respuesta es otro no contemplado
                            DialogManager.getInstance().showDialog(context.getString(R.string.error_titulo), context.getString(R.string.error_generico_servidor), context.getString(R.string.Aceptar), null,0,0, context, null);
                        }
                        // Returning here keeps the generic fallback below for the case where
                        // getInt threw.
                        return;
                    } catch (JSONException e) {
                        // A JSONException, such as estado holding a non-numeric value, is only
                        // logged; control then continues to the generic error below.
                        e.printStackTrace();
                    }
                    // El estado del cuerpo del error no se pudo leer
                    DialogManager.getInstance().showDialog(context.getString(R.string.error_titulo), context.getString(R.string.error_generico_servidor), context.getString(R.string.Aceptar), null,0,0, context, null);
                    break;

                case 401: // No autorizado: renovar sesión
                    // Passes this dialog as the SessionListener, so when the session flow calls
                    // goBack the dialog closes and the outer listener is notified.
                    SessionManager.getInstance().handleSessionExpired(getContext(), this);
                    break;

                default: // Cualquier otro error desconocido
                    DialogManager.getInstance().showDialog(context.getString(R.string.error_titulo), context.getString(R.string.error_generico_servidor), context.getString(R.string.Aceptar), null,0,0, context, null);
                    break;
            }
        }else{
            // No tiene objeto de respuesta
            DialogManager.getInstance().showDialog(context.getString(R.string.error_titulo), context.getString(R.string.error_generico_servidor), context.getString(R.string.Aceptar), null,0,0, context, null);
        }
    }

    /**
     * Sends a PUT with the user's email plus the old and new values, both already transformed by
     * submitForm. The URL is built from the user id and token stored in MyApplication.state, so a
     * user must be signed in before this runs. The success and error callbacks both log through
     * the same request object and then hand off.
     */
    private void sendPasswordChange(String oldPassword, String newPassword) {
        // Mostrar dialogo de 'cargando'
        this.loadingIndicator.show();

        /* Construir solicitud de modificación de clave */
        // URL
        String url = ApiUrls.changePasswordUrl(String.valueOf(MyApplication.state.usuario.userID), MyApplication.state.usuario.token);

        // Declared final so the anonymous listeners below can log through it.
        final ApiRequest request = new ApiRequest(url);

        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);

                onPasswordChanged();
            }
        });

        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);

                handleServerError(error);
            }
        });

        JSONObject body = new JSONObject();
        try {
            body.put("email", MyApplication.state.usuario.email);
            body.put("clave", oldPassword);
            body.put("clave_nueva", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.send(Request.Method.PUT, body, getContext(), this.tag, false);
    }

    /**
     * Validates both fields before any network call. A field is rejected when it is empty or when
     * validator.isShortCode reports true. Both checks always run, so both errors can show at once;
     * focus ends on the new-password field whenever that field fails, because it is checked last.
     */
    private void submitForm() {
        // Reset errors.
        this.oldPasswordLayout.setError(null);
        this.newPasswordLayout.setError(null);

        // Store values.
        String oldPassword = this.oldPasswordField.getText().toString();
        this.newPassword = this.newPasswordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check the old password.
        if (TextUtils.isEmpty(oldPassword) || this.validator.isShortCode(oldPassword)) {
            this.oldPasswordLayout.setError(this.context.getString(R.string.error_invalid_password));
            focusView = this.oldPasswordLayout;
            cancel = true;
        }

        // Check the new password.
        if (TextUtils.isEmpty(this.newPassword) || this.validator.isShortCode(this.newPassword)) {
            this.newPasswordLayout.setError(this.context.getString(R.string.error_invalid_password));
            focusView = this.newPasswordLayout;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the last field with an error.
            focusView.requestFocus();
        } else {
            // Encode passwords before sending
            oldPassword = this.validator.sha1Hex(oldPassword);
            this.newPassword = this.validator.sha1Hex(this.newPassword);

            // Neither plain value is passed on from here; the request and the stored copy both use
            // the transformed forms.
            sendPasswordChange(oldPassword, this.newPassword);
        }
    }


    /**
     * Runs on success. The transformed new value replaces the stored clave before saveEmail is
     * called. The confirmation dialog gets this dialog as its listener, so its result can close
     * this dialog.
     */
    private void onPasswordChanged() {
        this.loadingIndicator.dismiss();
        // Actualizar clave de usuario guardada
        MyApplication.state.usuario.clave = this.newPassword;
        MyApplication.state.saveEmail(getContext());
        // Confirmación al usuario
        DialogManager.getInstance().showDialog(this.context.getString(R.string.tituloDialogoModificacionClave), this.context.getString(R.string.guardar_cambios), this.context.getString(R.string.Aceptar), null,0,1, this.context, this);
    }


    /**
     * Session callback: closes this dialog first, then forwards to the constructor's listener when
     * one was given.
     */
    @Override
    public void goBack() {
        this.dismiss();
        if(this.listener!=null) this.listener.goBack();
    }

    @Override
    public void onDialogResult(int index, int code) {
        // Only index 1 closes the dialog; any other result leaves it open.
        if (index==1) this.dismiss();
    }

}
