/*
 * Shows the signed-in user's profile. When the view is created it fetches the profile from the
 * server with a GET request, copies the returned fields into the shared
 * MyApplication.state.usuario object, and fills the text views from that object. onAttach stores
 * the context and onCreate stores the activity; onViewCreated later uses both to build the loading
 * dialog and set the keyboard mode. The edit icon opens the profile-editing destination with
 * request code 1, and onActivityResult goes back when that screen returns RESULT_OK. On failure, a
 * 401 hands over to SessionManager's session-expired flow, a 400 shows a message chosen from the
 * body's estado code, and any other failure shows a generic error and disables the edit icon.
 */
package com.taltaro.cityss.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.usuario.Usuario;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.SessionManager;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.globalsu.globalapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SessionListener so that handleErrorResponse can pass this fragment to
 * SessionManager.handleSessionExpired as the listener whose goBack is called.
 */
public class UserProfileFragment extends Fragment implements SessionManager.SessionListener {

    /**
     * Set in onAttach, which runs before onCreateView and onViewCreated use it.
     */
    private Context context;
    private FragmentActivity activity;

    private DialogManager.LoadingDialog loadingDialog;

    private TextView userNameView;
    private TextView userLastNameView;
    private TextView documentNumberView;
    private TextView emailView;
    private TextView phoneView;
    private TextView birthDayView;
    private TextView addressView;
    private ImageView editFieldsView;

    /**
     * Holds the parsed birth date so it can be formatted again for display.
     */
    private Calendar calendar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_usuario_perfil, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the main activity's title and current destination are restored
        // when the user returns from the edit screen.
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.usuario_perfil,
                getString(R.string.nav_perfil));
    }

    @Override
    public void goBack() {
        ActivityMain.getInstance().handleBackPress();
        ActivityMain.getInstance().updateMenuVisibility();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        calendar = Calendar.getInstance();

        // Relies on context already being set by onAttach.
        loadingDialog = DialogManager.getInstance().createLoadingDialog(context);

        //UserData Texts
        userNameView    = view.findViewById(R.id.user_name);
        userLastNameView =  view.findViewById(R.id.user_lastname);
        documentNumberView =  view.findViewById(R.id.oficial_documentation);
        emailView =  view.findViewById(R.id.user_email);
        phoneView =  view.findViewById(R.id.number_of_user);
        birthDayView =  view.findViewById(R.id.birth_day);
        addressView =  view.findViewById(R.id.direction);



        //Edit
        editFieldsView = view.findViewById(R.id.edit_fields);

        Button changePasswordButton = view.findViewById(R.id.change_password);

        editFieldsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Request code 1 must match the check in onActivityResult, which closes this
                // screen when editing reports success.
                ActivityMain.getInstance().navigate(ActivityMain.Destination.usuario_modificarPerfil, null,
                        UserProfileFragment.this,
                        1);

            }
        });

        // Re-enabled each time the view is built, because handleErrorResponse may have disabled it
        // after an earlier failed load.
        editFieldsView.setEnabled(true);

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The password dialog gets its own listener, whose goBack does the same back
                // navigation as this fragment's goBack.
                new ChangePasswordDialog(context, new SessionManager.SessionListener () {
                    @Override
                    public void goBack() {
                        ActivityMain.getInstance().handleBackPress();
                        ActivityMain.getInstance().updateMenuVisibility();
                    }
                }).show();
            }
        });

        // Called after every view lookup, because the response handler writes straight into these
        // views.
        loadProfile();

        // Uses the activity stored in onCreate; ADJUST_NOTHING keeps the layout from resizing when
        // the keyboard opens on this screen.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the request-code-1 screen (profile editing) refreshes the
        // menu and leaves this screen.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ActivityMain.getInstance().updateMenuVisibility();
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

        this.activity = getActivity();
    }

    /**
     * Carga desde el servidor los datos de perfil del usuario autenticado.
     */


    private void loadProfile() {
        // Shown here and dismissed by both the success and the error handler.
        loadingDialog.show();

        // The user id and token come from shared state, so a signed-in user must already be stored
        // there; both are built into the URL, and no body is sent.
        String url = ApiUrls.getUserProfileUrl(String.valueOf(MyApplication.state.usuario.userID),
                MyApplication.state.usuario.token);

        ApiRequest request = new ApiRequest(url);



        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                displayUserData(response);

            }
        });

        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                handleErrorResponse(error);
            }
        });

        // GET with a null body, tagged with this fragment's tag.
        request.send(Request.Method.GET, null, context, getTag(), false);
    }

    private void displayUserData(JSONObject response){
        // Dismissed first so the dialog closes even when parsing yields no user.
        loadingDialog.dismiss();

        // A null result skips every update below, leaving both shared state and the views
        // unchanged.
        Usuario usuario = Convert_lineasjson2lineas.InfoPerfilUsuario(response.toString());

        if (usuario != null) {
            // Copies the fresh values into shared state so other screens see them; email is not
            // copied, so the email shown is whatever the shared user already held.
            MyApplication.state.usuario.setNombre(usuario.nombre);
            MyApplication.state.usuario.setApellido1(usuario.apellido1);
            MyApplication.state.usuario.setApellido2(usuario.apellido2);
            MyApplication.state.usuario.setFecha_nacimiento(usuario.fecha_nacimiento);
            MyApplication.state.usuario.setDireccion(usuario.direccion);
            MyApplication.state.usuario.setCodigo_postal(usuario.codigo_postal);
            MyApplication.state.usuario.setTelefono(usuario.telefono);
            MyApplication.state.usuario.setNif(usuario.nif);



            userNameView.setText(MyApplication.state.usuario.nombre.toUpperCase());
            // Both surnames are upper-cased and joined by a space, for example "garcia" and
            // "lopez" become "GARCIA LOPEZ".
            String userlastname = MyApplication.state.usuario.apellido1.toUpperCase() + " " + MyApplication.state.usuario.apellido2.toUpperCase();
            userLastNameView.setText(MyApplication.state.usuario.apellido1);
            userLastNameView.setText(userlastname);
            documentNumberView.setText(MyApplication.state.usuario.nif.toUpperCase());
            emailView.setText(MyApplication.state.usuario.email);
            phoneView.setText(MyApplication.state.usuario.telefono);

            //texts birthday
            String fecha_nacimiento = MyApplication.state.usuario.fecha_nacimiento;

            // A null or empty date leaves the birth-day view as it was.
            if (fecha_nacimiento != null && !fecha_nacimiento.isEmpty()) {
                // The date arrives as yyyy-MM-dd and is shown as dd/MM/yyyy, for example
                // "1990-04-07" becomes "07/04/1990"; the fixed locale keeps both patterns
                // independent of the device's language.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date date;

                try {
                    date = dateFormat.parse(MyApplication.state.usuario.fecha_nacimiento);
                    if (date != null)  {
                        calendar.setTime(date);
                        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                        birthDayView.setText(dateFormat.format(calendar.getTime()));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }


            //text direccion
            String directionUser = MyApplication.state.usuario.direccion + ", " + MyApplication.state.usuario.codigo_postal
                    ;
            // Address and postal code are joined with a comma, for example "Calle Mayor 1" and
            // "28001" give "Calle Mayor 1, 28001".
            addressView.setText(directionUser);
        }
    }

    private void handleErrorResponse(VolleyError error) {
        loadingDialog.dismiss();

        // Volley leaves networkResponse null when no HTTP response arrived, for example on a
        // timeout or with no connection.
        NetworkResponse networkResponse = error.networkResponse;

        if (networkResponse != null) {

            // An expired session is handed to SessionManager; the early return skips the error
            // dialog and leaves the edit icon enabled.
            if (networkResponse.statusCode == 401) {
                SessionManager.getInstance().handleSessionExpired(context, this);
                return;
            } else if (networkResponse.statusCode == 400) {
                // For a 400 the error body is parsed, and estado 600 gets its own message; any
                // other code, a missing estado or an unreadable body falls back to the generic
                // server error.
                JSONObject jsonResponse = Convert_lineasjson2lineas.ResponseBodyErrorVolley(error);
                if (jsonResponse != null && !jsonResponse.isNull("estado")) {
                    try {
                        // getInt throws JSONException when estado is not numeric, which the catch
                        // below turns into the generic dialog.
                        int errorCode = jsonResponse.getInt("estado");
                        if (errorCode == 600) {
                            DialogManager.getInstance().showDialog(getString(R.string.error_titulo),
                                    getString(R.string.activityRegistroUsuario_error_600),
                                    getString(R.string.Aceptar), null, 0, 0, context, null);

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
                // Returning here leaves the edit icon enabled after a 400.
                return;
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

        // Reached only when the status is neither 400 nor 401, or when there was no response at
        // all, and it blocks editing a profile that did not load.
        editFieldsView.setEnabled(false);
    }
}
