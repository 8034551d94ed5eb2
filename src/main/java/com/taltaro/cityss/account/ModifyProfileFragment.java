/*
 * Edits the signed-in user's profile, starting from the values in MyApplication.state.usuario and
 * writing them back only after the server accepts them. The birth date lives in a Calendar that
 * both the date picker and the stored value feed; it is shown as dd/MM/yyyy and sent as
 * yyyy-MM-dd. validateAndSave keeps only the first missing or invalid field, then
 * sendProfileUpdate PUTs all seven fields with the user id and token in the URL. On success
 * onProfileUpdated copies the values into shared state and shows a dialog whose result closes the
 * screen. A 401 is handed to SessionManager, which calls back through goBack.
 */
package com.taltaro.cityss.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.cityss.util.AppUtils;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.SessionManager;
import com.taltaro.globalsu.globalapp.R;
import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyProfileFragment extends Fragment implements DialogManager.DialogListener, SessionManager.SessionListener {

    /**
     * The second group of fields is captured in validateAndSave and reused by onProfileUpdated, so
     * shared state changes only after a successful PUT.
     */
    private EditText nameField, surname1Field, surname2Field, birthDateField, addressField, postalCodeField, phoneField;
    private TextInputLayout nameLayout, surname1Layout, surname2Layout, birthDateLayout, addressLayout, postalCodeLayout, phoneLayout;
    /**
     * Created in onCreateView, shown during the PUT, and dismissed by both response paths and by
     * onDestroyView.
     */
    private DialogManager.LoadingDialog loadingDialog;

    private String name, surname1, surname2, birthDate, address, postalCode, phone;
    private NestedScrollView scrollView;
    private AppUtils validator;

    // Holds the birth date picked in the date dialog
    private Calendar calendar;

    private Context context;
    private FragmentActivity activity;

    private final String TAG = ModifyProfileFragment.class.getName();
    /**
     * Writes the picked date into calendar and refreshes the text. DatePicker months are
     * zero-based like Calendar.MONTH, so picking 5 March 1990 stores month 2 and displays
     * "05/03/1990".
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            updateBirthDateField();
        }
    };

    @Override
    public void goBack() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }

        ActivityMain.getInstance().handleBackPress();
    }

    @Override
    public void onDialogResult(int dialogId, int resultId) {
        // Only dialog id 1 closes the screen; other ids are ignored.
        if (dialogId == 1) {
            // Go back
            ActivityMain.getInstance().handleBackPress();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_modificar_perfil_usuario, container, false);

        validator = new AppUtils();
        loadingDialog = DialogManager.getInstance().createLoadingDialog(context);

        // Starts at the current date and is overwritten below if a stored birth date parses, so
        // the picker opens on today when none is stored.
        calendar = Calendar.getInstance();

        nameField = (EditText) view.findViewById(R.id.activityModificarPerfilUsuario_etNombre);
        surname1Field = (EditText) view.findViewById(R.id.activityModificarPerfilUsuario_etApellido1);
        surname2Field = (EditText) view.findViewById(R.id.activityModificarPerfilUsuario_etApellido2);
        birthDateField = (EditText) view.findViewById(R.id.activityModificarPerfilUsuario_etFecha);
        addressField = (EditText) view.findViewById(R.id.activityModificarPerfilUsuario_etDireccion);
        postalCodeField = (EditText) view.findViewById(R.id.activityModificarPerfilUsuario_etCP);
        phoneField = (EditText) view.findViewById(R.id.activityModificarPerfilUsuario_etTelefono);

        nameLayout = (TextInputLayout) view.findViewById(R.id.activityModificarPerfilUsuario_etNombreLayout);
        surname1Layout = (TextInputLayout)  view.findViewById(R.id.activityModificarPerfilUsuario_etApellido1Layout);
        surname2Layout = (TextInputLayout)  view.findViewById(R.id.activityModificarPerfilUsuario_etApellido2Layout);
        birthDateLayout = (TextInputLayout) view.findViewById(R.id.activityModificarPerfilUsuario_etFechaLayout);

        birthDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seeded from calendar, so the picker reopens on the stored or last picked date.
                new DatePickerDialog(context, dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        addressLayout = (TextInputLayout)  view.findViewById(R.id.activityModificarPerfilUsuario_etDireccionLayout);
        postalCodeLayout = (TextInputLayout)  view.findViewById(R.id.activityModificarPerfilUsuario_etCPLayout);
        phoneLayout = (TextInputLayout)  view.findViewById(R.id.activityModificarPerfilUsuario_etTelefonoLayout);


        // Initialize fields from profile
        nameField.setText(MyApplication.state.usuario.nombre);
        surname1Field.setText(MyApplication.state.usuario.apellido1);
        surname2Field.setText(MyApplication.state.usuario.apellido2);
        scrollView = (NestedScrollView) view.findViewById(R.id.activityModificarPerfilUsuario_scrollview);

        // Stored dates are yyyy-MM-dd and shown as dd/MM/yyyy, e.g. "1990-03-05" becomes
        // "05/03/1990". On a ParseException the field stays empty and calendar keeps today.
        String fecha = MyApplication.state.usuario.fecha_nacimiento;
        if (fecha != null && !fecha.isEmpty()) {

            // Birthdate save in DB format.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date date = null;

            try {
                date = formatter.parse(MyApplication.state.usuario.fecha_nacimiento);
                if (date != null) {
                    calendar.setTime(date);
                    SimpleDateFormat displayFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                    birthDateField.setText(displayFormatter.format(calendar.getTime()));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        addressField.setText(MyApplication.state.usuario.direccion);
        postalCodeField.setText(MyApplication.state.usuario.codigo_postal);
        phoneField.setText(MyApplication.state.usuario.telefono);

        // Buttons
        Button saveButton = (Button) view.findViewById(R.id.activityModificarPerfilUsuario_bGuardar);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSave();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard, cancels requests tagged TAG so their callbacks do not run against a
        // destroyed view, and dismisses the loading dialog.
        DialogManager.getInstance().hideKeyboard(context, getView());
        VolleyManager.getInstance(context).cancelAll(TAG);
        loadingDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.usuario_modificarPerfil, getString(R.string.titulo_modificar_perfil_usuario));
    }

    /**
     * Callback that is invoked when the system has finished creating the fragment's view.
     *
     * @param view               The View returned.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Let the window resize with the keyboard
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Clears all errors, captures all fields, then checks name, surname1, birth date, address,
     * postal code and phone in that order. The !cancel guards keep only the first failure, so an
     * empty name and an empty phone mark just the name. surname2 has no check and may be empty.
     */
    private void validateAndSave() {
        // Reset errors.
        nameLayout.setError(null);
        surname1Layout.setError(null);
        surname2Layout.setError(null);
        birthDateLayout.setError(null);
        addressLayout.setError(null);
        postalCodeLayout.setError(null);
        phoneLayout.setError(null);

        // Store values at the time of the save attempt.
        name = nameField.getText().toString();
        surname1 = surname1Field.getText().toString();
        surname2 = surname2Field.getText().toString();
        // Turns "05/03/1990" into "05-03-1990"; this text is used only for the empty and isMinor
        // checks and is replaced before sending.
        birthDate = birthDateField.getText().toString().replace("/", "-");
        address = addressField.getText().toString();
        postalCode = postalCodeField.getText().toString();
        phone = phoneField.getText().toString();

        View focusView = null;
        boolean cancel = false;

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
        if (TextUtils.isEmpty(birthDate) && !cancel) {
            birthDateLayout.setError(getString(R.string.error_field_required));
            focusView = birthDateLayout;
            cancel = true;
        }
        else if (validator.isMinor(birthDate) && !cancel) {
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
        if (TextUtils.isEmpty(phone) && !cancel) {
            phoneLayout.setError(getString(R.string.error_field_required));
            focusView = phoneLayout;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't save and focus the first form field with an error.
            focusView.requestFocus();
            // The Runnable needs a final copy. Posting defers the scroll until the UI thread has
            // handled the current work, including the error layout changes.
            final View finalFocusView = focusView;
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, finalFocusView.getTop());
                }
            });
        } else {
            // Send the birth date in DB format along with the other fields.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // The value sent comes from calendar, not from the text, e.g. a calendar at 5 March
            // 1990 sends "1990-03-05". birthDate is overwritten so onProfileUpdated stores this
            // format, which onCreateView can parse next time.
            birthDate =  formatter.format(calendar.getTime());
            sendProfileUpdate(name, surname1, surname2, birthDate, address, postalCode, phone);
        }
    }

    private void sendProfileUpdate(String name, String surname1, String surname2, String birthDate, String address, String postalCode, String phone) {

        loadingDialog.show();

        // Uses the shared user's id and token, so a signed-in user must be present in
        // MyApplication.state.
        String url = ApiUrls.getUpdateProfileUrl(String.valueOf(MyApplication.state.usuario.userID), MyApplication.state.usuario.token);
        final ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                // The response body is ignored; success alone triggers storing the captured
                // values.
                onProfileUpdated();
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                handleErrorResponse(error);
            }
        });

        JSONObject params = new JSONObject();
        try {
            params.put("nombre", name);
            params.put("apellido1", surname1);
            params.put("apellido2", surname2);
            params.put("fecha_nacimiento", birthDate);
            params.put("direccion", address);
            params.put("codigo_postal", postalCode);
            params.put("telefono", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.send(Request.Method.PUT, params, context, TAG, false);
    }

    /**
     * Dismisses the loader first, then passes a 401 to SessionManager with this fragment as
     * listener. Any other status, or no response at all, shows the generic server error and leaves
     * the screen open.
     */
    private void handleErrorResponse(VolleyError error) {

        loadingDialog.dismiss();

        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {

            switch (networkResponse.statusCode) {
                case 401:
                    SessionManager.getInstance().handleSessionExpired(context, this);
                    break;
                default:
                    DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);
            }
        } else {
            DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);
        }
    }

    /**
     * Copies the values captured at validation into the shared user only now that the PUT
     * succeeded. It then shows a dialog with this fragment as listener, whose result reaches
     * onDialogResult.
     */
    private void onProfileUpdated() {

        loadingDialog.dismiss();

        // Store data
        MyApplication.state.usuario.nombre = name;
        MyApplication.state.usuario.apellido1 = surname1;
        MyApplication.state.usuario.apellido2 = surname2;
        MyApplication.state.usuario.fecha_nacimiento = birthDate;
        MyApplication.state.usuario.direccion = address;
        MyApplication.state.usuario.codigo_postal = postalCode;
        MyApplication.state.usuario.telefono = phone;

        DialogManager.getInstance().showDialog(getString(R.string.titulo_perfilActualizado), getString(R.string.guardar_cambios), getString(R.string.Aceptar), null, 0, 1, context, this);
    }

    /**
     * Uses the same dd/MM/yyyy display format as onCreateView, so picked and loaded dates look
     * alike.
     */
    private void updateBirthDateField() {
        // This method is to set formatted date in EditText
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        birthDateField.setText(formatter.format(calendar.getTime()));
    }
}
