/*
 * Runs the user registration form. onCreateView looks up the fields, the date picker, the terms
 * link and the create button, using the context stored by onAttach; onCreate stores the activity
 * that onViewCreated needs. validateAndSubmit checks the fields in a fixed order, stops at the
 * first failure, marks that field and scrolls to it. When every check passes, it posts the data as
 * JSON with the password replaced by validator.sha1Hex's result, the email lower-cased, the NIF
 * upper-cased and the birth date taken from the picker's calendar. On success the shared user is
 * replaced by a new Usuario holding only the email, a success dialog is shown, and after 3.5
 * seconds the verification destination is opened with the email and the converted password under
 * request code 1. Error responses map estado codes 600 and 601 to specific messages and everything
 * else to a generic server error.
 */
package com.taltaro.cityss.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.Constantes;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.usuario.Usuario;
import com.taltaro.cityss.util.AppUtils;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.cityss.dialogos.ErrorDialog;
import com.taltaro.cityss.dialogos.SuccessDialog;
import com.taltaro.globalsu.globalapp.R;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistrationFragment extends Fragment {

    /**
     * Tags every request this fragment sends, so that onDestroyView can cancel all of them with
     * one call.
     */
    private final String TAG = UserRegistrationFragment.class.getName();

    private Context context;
    private FragmentActivity activity;

    private DialogManager.LoadingDialog loadingDialog;

    private NestedScrollView scrollView;

    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;

    private TextInputLayout nifLayout;
    private TextInputLayout nameLayout;
    private TextInputLayout surname1Layout;
    private TextInputLayout surname2Layout;
    private TextInputLayout birthDateLayout;
    private TextInputLayout addressLayout;
    private TextInputLayout postalCodeLayout;
    private TextInputLayout phoneLayout;

    private EditText emailField;
    private EditText passwordField;
    private EditText nifField;
    private EditText nameField;
    private EditText surname1Field;
    private EditText surname2Field;
    private EditText birthDateField;
    private EditText addressField;
    private EditText postalCodeField;
    private EditText phoneField;

    private CheckBox termsCheckBox;

    /**
     * Source of the submitted birth date and starting point of the picker; it starts at the
     * current date until the user picks one.
     */
    private Calendar birthCalendar;

    private AppUtils validator;

    /**
     * Filled in validateAndSubmit and read again by onRegistrationSuccess's timer, so they hold
     * the last submitted values; after submission password holds the converted value, not the
     * typed text.
     */
    private String email, password;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_registro_usuario, container, false);

        //Fecha de nacimiento
        birthCalendar = Calendar.getInstance();

        //Validaciones
        validator = new AppUtils();


        emailField = view.findViewById(R.id.activityRegistroUsuario_etEmail);
        passwordField = view.findViewById(R.id.activityRegistroUsuario_etClave);
        nifField = view.findViewById(R.id.activityRegistroUsuario_etnif);
        nameField = view.findViewById(R.id.activityRegistroUsuario_etNombre);
        surname1Field = view.findViewById(R.id.activityRegistroUsuario_etApellido1);
        surname2Field = view.findViewById(R.id.activityRegistroUsuario_etApellido2);
        birthDateField = view.findViewById(R.id.activityRegistroUsuario_etFecha);
        addressField = view.findViewById(R.id.activityRegistroUsuario_etDireccion);
        postalCodeField = view.findViewById(R.id.activityRegistroUsuario_etCP);
        phoneField = view.findViewById(R.id.activityRegistroUsuario_etTelefono);
        termsCheckBox = view.findViewById(R.id.activityRegistroUsuario_cbCondiciones);
        scrollView = view.findViewById(R.id.activityRegistroUsuario_scrollview);

        TextView tCondiciones = view.findViewById(R.id.activityRegistroUsuario_tCondiciones);
        // OR-ing the underline flag onto the current flags keeps any paint flags already set.
        tCondiciones.setPaintFlags(tCondiciones.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tCondiciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The web destination reads which page to show from the "TipoWebActivity" entry.
                bundle.putSerializable("TipoWebActivity", Constantes.InfoLink.TerminosYCondiciones);
                ActivityMain.getInstance().navigate(ActivityMain.Destination.web, bundle, null, 0);
            }
        });

        emailLayout = view.findViewById(R.id.activityRegistroUsuario_etEmailLayout);
        passwordLayout = view.findViewById(R.id.activityRegistroUsuario_etClaveLayout);
        nifLayout = view.findViewById(R.id.activityRegistroUsuario_etnifLayout);
        nameLayout = view.findViewById(R.id.activityRegistroUsuario_etNombreLayout);
        surname1Layout = view.findViewById(R.id.activityRegistroUsuario_etApellido1Layout);
        surname2Layout = view.findViewById(R.id.activityRegistroUsuario_etApellido2Layout);
        addressLayout = view.findViewById(R.id.activityRegistroUsuario_etDireccionLayout);
        postalCodeLayout = view.findViewById(R.id.activityRegistroUsuario_etCPLayout);
        phoneLayout = view.findViewById(R.id.activityRegistroUsuario_etTelefonoLayout);
        birthDateLayout = view.findViewById(R.id.activityRegistroUsuario_etFechaLayout);

        birthDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at birthCalendar's date; Calendar.MONTH is zero-based, which is
                // the same convention the picker uses, so the month needs no adjustment.
                new DatePickerDialog(context, dateSetListener,
                        birthCalendar.get(Calendar.YEAR),
                        birthCalendar.get(Calendar.MONTH),
                        birthCalendar.get(Calendar.DAY_OF_MONTH)
                ).show();
            }
        });

        // context is available here because onAttach runs before onCreateView.
        loadingDialog = DialogManager.getInstance().createLoadingDialog(context);

        Button crear = view.findViewById(R.id.activityRegistroUsuario_bcrear);
        crear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All validation and the request start from this single button.
                validateAndSubmit();
            }
        });


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ADJUST_RESIZE lets the scroll view shrink for the keyboard so that lower fields stay
        // reachable.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.usuario_registro,
                getString(R.string.titulo_registro_usuario));
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard, cancels any pending request tagged with TAG so its callbacks are not
        // delivered to a destroyed view, and closes the loading dialog before the view is torn
        // down.
        DialogManager.getInstance().hideKeyboard(context, getView());
        VolleyManager.getInstance(context).cancelAll(TAG);
        loadingDialog.dismiss();

        super.onDestroyView();
    }

    private void sendRegistration(String email, String password, String nif, String name,
                                  String surname1, String surname2, String birthdate,
                                  String address, String postalCode, String phone) {

        // Shown here and dismissed by both the success and the error handler.
        loadingDialog.show();

        String url = ApiUrls.registrationUrl();

        ApiRequest request = new ApiRequest(url);


        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                onRegistrationSuccess();
            }
        });

        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                handleRegistrationError(error);
            }
        });

        // The keys are the field names the server expects; the catch exists because JSONObject.put
        // declares JSONException.
        JSONObject jsonObject = new JSONObject();


        try {
            jsonObject.put("email", email);
            jsonObject.put("clave", password);
            jsonObject.put("nif", nif);
            jsonObject.put("nombre", name);
            jsonObject.put("apellido1", surname1);
            jsonObject.put("apellido2", surname2);
            jsonObject.put("fecha_nacimiento", birthdate);
            jsonObject.put("direccion", address);
            jsonObject.put("codigo_postal", postalCode);
            jsonObject.put("telefono", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // POST with the JSON body; the TAG lets onDestroyView cancel it.
        request.send(Request.Method.POST, jsonObject, context, TAG, false);
    }

    /**
     * Se ejecuta cuando se produce una respuesta de error al enviar el registro de usuario
     *
     * @param error La respuesta de error
     */
    private void handleRegistrationError(VolleyError error) {
        loadingDialog.dismiss();

        // Volley leaves networkResponse null when no HTTP response arrived, which falls through to
        // the generic error below.
        NetworkResponse networkResponse = error.networkResponse;

        if (networkResponse != null) {
            // Only a 400 is examined for an estado code; unlike the profile screen, there is no
            // separate 401 handling here.
            if (networkResponse.statusCode == 400) {
                JSONObject jsonResponse = Convert_lineasjson2lineas.ResponseBodyErrorVolley(error);

                if (jsonResponse != null && !jsonResponse.isNull("estado")) {
                    try {
                        int errorCode = jsonResponse.getInt("estado");
                        if (errorCode == 600) {
                            DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                                    getString(R.string.activityRegistroUsuario_error_600),
                                    getString(R.string.Aceptar), null, 0, 0, context, null);

                        } else if (errorCode == 601) {
                            // Code 601 uses ErrorDialog instead of DialogManager, and with the
                            // title and message given here.
                            new ErrorDialog(context,getString(R.string.error_titulo),
                                    getString(R.string.activityRegistroUsuario_error_601));

                        } else {

                            DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                                    getString(R.string.error_generico_servidor),
                                    getString(R.string.Aceptar), null, 0, 0, context, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                                getString(R.string.error_generico_servidor),
                                getString(R.string.Aceptar), null, 0, 0, context, null);
                    }
                } else {
                    DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                            getString(R.string.error_generico_servidor),
                            getString(R.string.Aceptar), null, 0, 0, context, null);
                }
            } else {

                DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                        getString(R.string.error_generico_servidor),
                        getString(R.string.Aceptar), null, 0, 0, context, null);
            }
        } else {

            DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                    getString(R.string.error_generico_servidor),
                    getString(R.string.Aceptar), null, 0, 0, context, null);
        }
    }

    private void validateAndSubmit() {
        // All error labels are cleared first, so that only the failure found in this pass is
        // marked.
        emailLayout.setError(null);
        passwordLayout.setError(null);
        nifLayout.setError(null);
        nameLayout.setError(null);
        surname1Layout.setError(null);
        surname2Layout.setError(null);
        birthDateLayout.setError(null);
        addressLayout.setError(null);
        postalCodeLayout.setError(null);
        phoneLayout.setError(null);



        email = emailField.getText().toString();
        password = passwordField.getText().toString();
        String nif = nifField.getText().toString();
        String name = nameField.getText().toString();
        String surname1 = surname1Field.getText().toString();
        String surname2 = surname2Field.getText().toString();
        // Slashes become dashes before the checks, for example "07/04/1990" becomes "07-04-1990",
        // which is the form isMinor receives.
        String birthdate = birthDateField.getText().toString().replace("/", "-");
        String address = addressField.getText().toString();
        String postalCode = postalCodeField.getText().toString();
        String phone = phoneField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Checks run in the order name, first surname, NIF, phone, birth date, address, postal
        // code, email, password and terms; each later check requires !cancel, so only the first
        // failure is reported. The second surname is never checked and may be empty.
        if (TextUtils.isEmpty(name)) {
            nameLayout.setError(getString(R.string.error_field_required));
            focusView = nameLayout;
            cancel = true;
        }
        if (TextUtils.isEmpty(surname1) && !cancel) {
            surname1Layout.setError(getString(R.string.error_field_required));
            focusView = surname1Layout;
            cancel = true;
        }
        if (TextUtils.isEmpty(nif) && !cancel) {
            nifLayout.setError(getString(R.string.error_field_required));
            focusView = nifLayout;
            cancel = true;
        }
        if (TextUtils.isEmpty(phone) && !cancel) {
            phoneLayout.setError(getString(R.string.error_field_required));
            focusView = phoneLayout;
            cancel = true;
        }

        if (TextUtils.isEmpty(birthdate) && !cancel) {
            birthDateLayout.setError(getString(R.string.error_field_required));
            focusView = birthDateLayout;
            cancel = true;
        } else if (validator.isMinor(birthdate) && !cancel) {
            birthDateLayout.setError(getString(R.string.error_field_date));
            focusView = birthDateLayout;
            cancel = true;
        }

        if (TextUtils.isEmpty(address) && !cancel) {
            addressLayout.setError(getString(R.string.error_field_required));
            focusView = addressLayout;
            cancel = true;
        }

        if (TextUtils.isEmpty(postalCode) && !cancel) {
            postalCodeLayout.setError(getString(R.string.error_field_required));
            focusView = postalCodeLayout;
            cancel = true;
        }
        if (TextUtils.isEmpty(email) && !cancel) {
            emailLayout.setError(getString(R.string.error_field_required));
            focusView = emailLayout;
            cancel = true;
        } else if (validator.isNotEmail(email) && !cancel) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            focusView = emailLayout;
            cancel = true;
        }

        // An empty password and a password that isShortCode rejects get the same message.
        if ((TextUtils.isEmpty(password) || validator.isShortCode(password)) && !cancel) {
            passwordLayout.setError(getString(R.string.error_invalid_password));
            focusView = passwordLayout;
            cancel = true;
        }



        // Unchecked terms show a message instead of a field error, but the focus and scroll still
        // go to the checkbox.
        if (!termsCheckBox.isChecked() && !cancel) {
            DialogManager.getInstance().showMessage(getString(R.string.activityRegistroUsuario_condiciones), context);
            focusView = termsCheckBox;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't send the registration and focus the first
            // form field with an error.
            focusView.requestFocus();

            // A final copy is needed for the Runnable; posting runs the scroll after the pending
            // layout pass, so target.getTop reflects the error text just added.
            final View target = focusView;

            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, target.getTop());
                }
            });

        } else {

            // The converted password is stored back into the field, so the bundle built in
            // onRegistrationSuccess carries this value.
            password = validator.sha1Hex(password);
            email = email.toLowerCase();
            nif = nif.toUpperCase();

            // The submitted date comes from birthCalendar, not from the text; the text was only
            // checked for emptiness and by isMinor. For example, a date picked as 7 April 1990 is
            // sent as "1990-04-07".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            birthdate = dateFormat.format(birthCalendar.getTime());

            sendRegistration(email, password, nif, name, surname1, surname2, birthdate, address, postalCode, phone);
        }
    }

    /**
     * Informa de que el registro ha sido completado y pasa a la verificación del usuario
     */
    private void onRegistrationSuccess() {
        loadingDialog.dismiss();

        // Replaces the shared user entirely, so any fields of a previous user are dropped and only
        // the email is set.
        MyApplication.state.usuario = new Usuario();
        MyApplication.state.usuario.email = email;


        new SuccessDialog(context, getString(R.string.activityRegistroUsuario_registro_ok_titulo),
                getString(R.string.activityRegistroUsuario_registro_ok_descripcion));

        // 3500 ms total with an unused 1000 ms tick, so onFinish runs once after about 3.5
        // seconds.
        new CountDownTimer(3500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Bundle bundle = new Bundle();
                // The verification screen receives the email and the converted password under the
                // keys "email" and "clave".
                bundle.putString("email", email);
                bundle.putString("clave", password);

                // Request code 1 must match onActivityResult, which closes this screen once
                // verification reports success.
                ActivityMain.getInstance().navigate(ActivityMain.Destination.usuario_verificar, bundle,
                        UserRegistrationFragment.this, 1);
            }
        }.start();
    }

    /**
     * As a field initializer it exists from construction, before any click on the date field can
     * use it.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // The picker's zero-based month goes straight into Calendar.MONTH without conversion.
            birthCalendar.set(Calendar.YEAR, year);
            birthCalendar.set(Calendar.MONTH, month);
            birthCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            updateBirthDateField();
        }
    };

    /**
     * Actualiza el campo de fecha según la fecha seleccionada por el usuario
     */
    private void updateBirthDateField() {
        // Displays the date as dd/MM/yyyy, for example 7 April 1990 as "07/04/1990", which
        // validateAndSubmit later turns into "07-04-1990".
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        birthDateField.setText(dateFormat.format(birthCalendar.getTime()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the request-code-1 verification screen refreshes the menu
        // and leaves registration.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ActivityMain.getInstance().updateMenuVisibility();
            ActivityMain.getInstance().handleBackPress();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Stored for the dialogs, the date picker and the requests, all of which run after attach.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored for onViewCreated, which uses it to set the keyboard mode.
        this.activity = getActivity();
    }
}
