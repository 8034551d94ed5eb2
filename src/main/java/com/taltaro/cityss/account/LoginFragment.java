/*
 * Shows an email and password form, checks it locally, and signs the user in through two chained
 * network calls before returning to the previous screen. A valid form goes to login(), which
 * records email and the sha1Hex output of the password in fields and POSTs them.
 * handleLoginResponse then reads userID and access_token, and fetchUserProfile uses both to GET
 * the profile. saveProfile writes the result into the shared MyApplication.state.usuario. Every
 * request failure goes through handleErrorResponse, which may open the verification screen with
 * the recorded credentials. setLoading swaps the button for a spinner while a request is in
 * flight, using animations loaded in onViewCreated.
 */
package com.taltaro.cityss.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.tpv.TpvController;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.usuario.Usuario;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.cityss.util.AppUtils;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.globalsu.globalapp.R;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginFragment extends Fragment {

    // UI references.
    private EditText emailField, passwordField;
    private TextInputLayout emailLayout, passwordLayout;
    private TextView recoverPasswordView;
    private Button loginButton, registerButton;

    /**
     * Hold the values from the most recent login() call; password is the sha1Hex output, not the
     * typed text, and both are reused by the 605 verification branch and by saveProfile.
     */
    private String email;
    private String password;
    private ConstraintLayout mainLayout;

    /**
     * Loaded in onViewCreated; setLoading uses them, so it must not run before the view is
     * created.
     */
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    private AppUtils validator;

    private Context context;
    private FragmentActivity activity;

    /**
     * Set from the login response only when the keys are present; if a key is missing, the value
     * from an earlier attempt (0 or null on the first attempt) is sent to fetchUserProfile.
     */
    private int userId;
    private String token;
    /**
     * Used as the Volley tag on every request so onDestroyView can cancel them all at once.
     */
    private final String TAG = LoginFragment.class.getName();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Request code 1 is the one passed to navigate for the registration and verification
        // screens, so an OK result from either counts as a completed sign-in and leaves this
        // screen.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                ActivityMain.getInstance().updateMenuVisibility();
                ActivityMain.getInstance().handleBackPress();
            }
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

        // Cached for onViewCreated, which needs the hosting window to set the keyboard mode.
        activity = getActivity();
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_iniciar_sesion, container, false);

        validator = new AppUtils();
        // Set up the login form.
        emailField = (EditText) view.findViewById(R.id.activityIniciarSesion_etEmail);

        passwordField = (EditText) view.findViewById(R.id.activityIniciarSesion_etClave);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            emailField.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
            passwordField.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        }

        emailLayout = (TextInputLayout) view.findViewById(R.id.activityIniciarSesion_etEmailLayout);
        // Prefills a known email and moves focus to the password, so a returning user only types
        // the password; usuario must already be non-null here.
        String mail = MyApplication.state.usuario.email;

        if (mail != null) {
            emailField.setText(mail);
            passwordField.requestFocus();
        }

        passwordLayout = (TextInputLayout) view.findViewById(R.id.activityIniciarSesion_etClaveLayout);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL also covers the Enter key, so a hardware keyboard submits the form as
                // well.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {

                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        loginButton = (Button) view.findViewById(R.id.activityIniciarSesion_bLoguear);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        registerButton = (Button) view.findViewById(R.id.activityIniciarSesion_bRegistrarse);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // Passes this fragment and request code 1 so the registration result comes back
                 // to onActivityResult.
                 ActivityMain.getInstance().navigate(ActivityMain.Destination.usuario_registro, null, LoginFragment.this, 1);
            }
        });

        recoverPasswordView = (TextView) view.findViewById(R.id.activityIniciarSesion_tRecuperar);
        recoverPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecoverPasswordDialog recoverPasswordDialog = new RecoverPasswordDialog(context);
                recoverPasswordDialog.show();
            }
        });

        progressView = view.findViewById(R.id.login_progress);
        mainLayout = view.findViewById(R.id.mainViewLogin);

        // Tapping the background hides the keyboard and drops focus; returning false lets the
        // touch keep propagating.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DialogManager.getInstance().hideKeyboard(context, getView());
                mainLayout.setFocusable(true);
                v.clearFocus();
                return false;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.usuario_iniciarSesion, getString(R.string.nav_iniciar_sesion));
    }

    @Override
    public void onDestroyView() {
        // Cancelling before the view is torn down stops queued callbacks from touching views or
        // showing dialogs for a screen that is gone.
        VolleyManager.getInstance(context).cancelAll(TAG);
        super.onDestroyView();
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

        // Let the window pan with the keyboard
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * first error is presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Reset errors.
        emailLayout.setError(null);
        passwordLayout.setError(null);

        // Store values at the time of the login attempt.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check the password.
        if (TextUtils.isEmpty(password) || validator.isShortCode(password)) {
            passwordLayout.setError(getString(R.string.error_invalid_password));
            focusView = passwordLayout;
            cancel = true;
        }

        // Check for a valid email address.
        else if (TextUtils.isEmpty(email)) {
            emailLayout.setError(getString(R.string.error_field_required));
            focusView = emailLayout;
            cancel = true;
        } else if (validator.isNotEmail(email)) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            focusView = emailLayout;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the form field with the error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to perform the user login attempt.
            login(email, validator.sha1Hex(password));

        }
    }

    /**
     * Locks the form and hides the keyboard, then POSTs a JSON body with keys "email" and "clave".
     * A successful response continues to handleLoginResponse and a failure goes to
     * handleErrorResponse.
     */
    private void login(String email, String password) {

        setLoading(true);
        DialogManager.getInstance().hideKeyboard(context, getView());
        String url = ApiUrls.getLoginUrl();

        final ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                handleLoginResponse(response);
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
            params.put("email", email);
            params.put("clave", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Assigned before send so the response and error callbacks, which run later, see the
        // credentials of this attempt.
        this.email = email;
        this.password = password;

        request.send(Request.Method.POST, params, context, TAG, false);
    }


    /**
     * The loading state stays on through the profile fetch. On success nothing here calls
     * setLoading(false), because saveProfile leaves the screen. A JSONException, such as userID
     * not being an int, restores the form and shows the error dialog.
     */
    private void handleLoginResponse(JSONObject response) {
        try {

            if (response.has("userID")) {
                userId = response.getInt("userID");
            }

            if (response.has("access_token")) {
                token = response.getString("access_token");
            }

            fetchUserProfile();

        } catch (JSONException e) {
            e.printStackTrace();
            setLoading(false);
            DialogManager.getInstance().showErrorDialog(context);
        }
    }

    private void fetchUserProfile() {
        // Both the user id and the token from the login response go into the profile URL, so this
        // must run after handleLoginResponse has set them.
        String url = ApiUrls.getUserProfileUrl(String.valueOf(userId), token);

        final ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                // The whole body is passed on as a string for Convert_lineasjson2lineas to parse.
                saveProfile(response.toString());
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                handleErrorResponse(error);

            }
        });
        request.send(Request.Method.GET, null, context, TAG, false);
    }

    /**
     * Chooses a dialog or screen from the failure. A 400 whose body has "estado" 605 opens
     * verification, 606 shows its own message, and any other estado, a 400 without a readable
     * estado, any other status, or no response at all (no HTTP response, e.g. timeout or no
     * connection) shows the generic server error.
     */
    private void handleErrorResponse(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {

            switch(error.networkResponse.statusCode) {

                case 400:
                    // A null result or a missing or null "estado" falls through to the generic
                    // dialog below.
                    JSONObject errorObject = Convert_lineasjson2lineas.ResponseBodyErrorVolley(error);
                    if (errorObject != null && !errorObject.isNull("estado")) {
                        try {
                            int estado = errorObject.getInt("estado");
                            switch (estado) {

                                case 605:
                                    // The account has not been verified
                                    // Offer it to the user
                                    Bundle args = new Bundle();
                                    // The stored password is the sha1Hex value, so the
                                    // verification screen receives that value under "clave".
                                    args.putString("email", email);
                                    args.putString("clave", password);

                                    // Request code 1 routes the verification result to
                                    // onActivityResult, which finishes the sign-in on RESULT_OK.
                                    ActivityMain.getInstance().navigate(ActivityMain.Destination.usuario_verificar, args, LoginFragment.this, 1);

                                    break;

                                case 606:
                                    DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.activityIniciarSesion_error_606), getString(R.string.Aceptar), null, 0, 0, context, null);
                                    break;

                                default:
                                    DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);
                        }

                    } else {
                        DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);
                    }
                    break;
                default:
                    DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);
            }
        } else {
            DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.error_generico_servidor), getString(R.string.Aceptar), null, 0, 0, context, null);
        }

        // Runs in every branch, including 605 navigation, so the form is usable again after any
        // failure.
        setLoading(false);
    }

    /**
     * Assigned in onCreateView; setLoading assumes it is set.
     */
    private View progressView;

    /**
     * Shows the progress UI and disables the login form, or the reverse.
     */
    private void setLoading(final boolean on) {
        if (on) {
            loginButton.startAnimation(fadeOutAnimation);
            loginButton.setVisibility(View.GONE);

            progressView.startAnimation(fadeInAnimation);
            progressView.setVisibility(View.VISIBLE);

            recoverPasswordView.setEnabled(false);
            registerButton.setEnabled(false);

            emailField.setEnabled(false);
            passwordField.setEnabled(false);

        } else {
            progressView.startAnimation(fadeOutAnimation);
            progressView.setVisibility(View.GONE);

            loginButton.startAnimation(fadeInAnimation);
            loginButton.setVisibility(View.VISIBLE);

            recoverPasswordView.setEnabled(true);
            registerButton.setEnabled(true);

            emailField.setEnabled(true);
            passwordField.setEnabled(true);
        }
    }

    /**
     * Replaces the shared user with the parsed profile, or an empty Usuario if parsing yields
     * null. It then overwrites userID, token, email and clave with this fragment's values, so
     * those four come from the login exchange whatever the profile body holds.
     */
    private void saveProfile(String strUSuario) {
        MyApplication.state.usuario = com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas.InfoPerfilUsuario(strUSuario);

        if (MyApplication.state.usuario == null) {
            MyApplication.state.usuario = new Usuario();
        }

        MyApplication.state.usuario.userID = userId;
        MyApplication.state.usuario.token = token;
        MyApplication.state.usuario.email = email;
        MyApplication.state.usuario.clave = password;
        MyApplication.state.saveEmail(context);

        // Runs only after the shared user has its id, because checkPendingPurchase receives it.
        TpvController.getInstance().checkPendingPurchase(MyApplication.state.usuario.userID);

        ActivityMain.getInstance().updateMenuVisibility();
        // updateMenuVisibility and handleBackPress are the same pair onActivityResult calls on
        // RESULT_OK.
        ActivityMain.getInstance().handleBackPress();
    }
}
