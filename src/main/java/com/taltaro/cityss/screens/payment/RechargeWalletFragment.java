/*
 * Collects a wallet top-up amount, requires at least 20 and two ticked agreement boxes, then
 * starts a card payment through the TpvController singleton and turns each step result it reports
 * into dialogs, a success snackbar or back navigation. The fragment registers itself as the
 * controller's listener when its view is built and clears that link when the view is destroyed.
 * The amount field and both checkboxes all feed updateRechargeButton, which keeps the recharge
 * button dimmed and disabled until every condition holds. The click handler checks the same
 * conditions again before paying.
 */
package com.taltaro.cityss.screens.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.taltaro.cityss.Constantes;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.idioma.LanguageManager;
import com.taltaro.cityss.tpv.TpvController;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.SessionManager;
import com.taltaro.globalsu.globalapp.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

public class RechargeWalletFragment extends Fragment implements
        SessionManager.SessionListener, DialogManager.DialogListener, TpvController.ResultListener,
        TextWatcher, CompoundButton.OnCheckedChangeListener {

    /**
     * Set in onAttach and used for every dialog, keyboard and animation call, so it is available
     * before onCreateView runs.
     */
    private Context context;

    /**
     * Raw amount text captured when the recharge button is pressed and later put unchanged into
     * the success message, so input such as "25,50" appears with its comma.
     */
    private String amountText;

    /**
     * Loading dialog shown when a purchase starts and dismissed by onResult once the payment flow
     * reaches an outcome that ends it.
     */
    private DialogManager.LoadingDialog progressHelper;
    private CheckBox termsCheckBox;
    private CheckBox legalCheckBox;
    private MaterialCardView descriptionCard;
    private EditText amountInput;
    private Button rechargeButton;

    private ConstraintLayout mainView;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    /**
     * Kept in a field so the Accept action can dismiss the indefinite success snackbar.
     */
    private Snackbar snackbar;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.activity_recargar_monedero, container, false);

        // Registers for payment step callbacks; cleared in onDestroyView so the controller stops
        // calling into a destroyed view.
        TpvController.getInstance().listener = this;

        mainView = root.findViewById(R.id.mainView);
        // Touching the background hides the keyboard and removes focus from the amount field;
        // returning false lets the touch continue to normal handling.
        mainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DialogManager.getInstance().hideKeyboard(context, v);
                mainView.setFocusable(true);
                v.clearFocus();

                return false;
            }
        });



        amountText = "";

        progressHelper = DialogManager.getInstance().createLoadingDialog(context);

        amountInput = root.findViewById(R.id.activityRecargarMonedero_etImporte);
        // Focuses the amount field and opens the keyboard at once, so the user can type without
        // tapping first.
        amountInput.requestFocus();
        DialogManager.getInstance().showKeyboard(context);
        amountInput.addTextChangedListener(this);

        rechargeButton = root.findViewById(R.id.activityRecargarMonedero_bRecargar);
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amountText = amountInput.getText().toString();
                // A purchase already pending for this user blocks a new one before any amount or
                // checkbox validation runs.
                if (TpvController.getInstance().checkPendingPurchase(MyApplication.state.usuario.userID)) {
                    DialogManager.getInstance().showMessage(getString(R.string.recargar_monedero_error_compra_pendiente),
                            context);
                } else {
                    // The comma becomes a dot so a decimal comma parses, for example "25,50" gives
                    // 25.5.
                    double amount = Double.parseDouble(amountInput.getText().toString().replace(",", "."));
                    // Checks run in the order amount, terms, legal notice, and each failure moves
                    // focus to the control at fault; the minimum message shows 20.0 passed through
                    // formatAmount.
                    if (amount < 20.0) {
                        DialogManager.getInstance().showMessage(
                            String.format(
                                getString(R.string.activityRecargarMonedero_importe_minimo),
                                DialogManager.getInstance().formatAmount(String.valueOf(20.0))
                            ),
                            context
                        );
                        amountInput.requestFocus();
                    } else if (!termsCheckBox.isChecked()) {
                        DialogManager.getInstance().showMessage(getString(R.string.recargar_monedero_terminos_condiciones),
                                context);
                        termsCheckBox.requestFocus();
                    } else if (!legalCheckBox.isChecked()) {
                        DialogManager.getInstance().showMessage(getString(R.string.recargar_monedero_aviso_legal),
                                context);
                        legalCheckBox.requestFocus();
                    } else {
                        // The loading dialog stays up across the whole asynchronous payment flow;
                        // onResult dismisses it.
                        progressHelper.show();
                        TpvController.getInstance().startPurchase(MyApplication.state.usuario.userID,
                                amount, LanguageManager.getCurrentLanguage());
                    }
                }
            }
        });

        // Starts disabled and half transparent, the same look updateRechargeButton gives whenever
        // a condition fails.
        rechargeButton.setAlpha(0.5f);
        rechargeButton.setEnabled(false);

        // Both boxes share this fragment as listener, so ticking or unticking either reruns
        // updateRechargeButton.
        termsCheckBox = root.findViewById(R.id.activityRecargarMonedero_cbTerminosYCondiciones);
        termsCheckBox.setOnCheckedChangeListener(this);
        legalCheckBox = root.findViewById(R.id.activityRecargarMonedero_cbAvisoLegal);
        legalCheckBox.setOnCheckedChangeListener(this);

        TextView termsAndConditionsText = root.findViewById(R.id.activityRecargarMonedero_tCondiciones);
        // Underlines the label so it reads as a link; tapping it opens the web destination with
        // the terms link type stored under the TipoWebActivity key.
        termsAndConditionsText.setPaintFlags(termsAndConditionsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsAndConditionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(
                    "TipoWebActivity",
                    Constantes.InfoLink.TerminosYCondiciones
                );
                ActivityMain.getInstance().navigate(ActivityMain.Destination.web, bundle, null, 0);
            }
        });

        // Same link handling as the terms label, but passing the legal notice link type.
        TextView legalText = root.findViewById(R.id.activityRecargarMonedero_tAvisoLegal);
        legalText.setPaintFlags(termsAndConditionsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        legalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(
                    "TipoWebActivity",
                    Constantes.InfoLink.AvisoLegal
                );
                ActivityMain.getInstance().navigate(ActivityMain.Destination.web, bundle, null, 0);
            }
        });

        descriptionCard = root.findViewById(R.id.descriptionCard);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fade animations are loaded once here and reused for the description card on every amount
        // change.
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the listener keeps late payment results from reaching views and dialogs of a
        // destroyed view.
        TpvController.getInstance().listener = null;

        DialogManager.getInstance().hideKeyboard(context, getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the main activity shows this screen's title again after
        // returning from the web pages.
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.ticket_recargarMonedero, getString(R.string.titulo_regarga_monedero));
    }

    @Override
    public void goBack() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
        ActivityMain.getInstance().handleBackPress();
    }

    @Override
    public void onDialogResult(int requestCode, int result) {
        switch (requestCode) {
            case 1:
                ActivityMain.getInstance().handleBackPress();
                break;
        }
    }

    @Override
    public void onResult(TpvController.Step step, TpvController.Outcome result) {
        switch (step) {
            case SolicitarRecargaID_Server:
                switch (result) {
                    case SolicitarRecargaID_Server_Respuesta_OK:
                        break;
                    case SolicitarRecargaID_Server_Respuesta_Error_Datos:
                        progressHelper.dismiss();
                        DialogManager.getInstance().showDialog(
                                getString(R.string.error_titulo),
                                getString(R.string.error_generico_servidor),
                                getString(R.string.Aceptar),
                                null, 0, 0, context, null);
                        break;
                    case SolicitarRecargaID_Server_Respuesta_Error_Recarga_Pendiente:
                        progressHelper.dismiss();
                        DialogManager.getInstance().showDialog(
                                getString(R.string.error_titulo),
                                getString(R.string.recargar_monedero_error_compra_pendiente),
                                getString(R.string.Aceptar),
                                null, 0, 0, context, null);
                        break;
                    // An invalid session hands control to SessionManager with this fragment as
                    // listener, which can later call goBack.
                    case SesionIncorrecta:
                        progressHelper.dismiss();
                        SessionManager.getInstance().handleSessionExpired(context, this);
                        break;
                    case Error_Conexion_Internet:
                        progressHelper.dismiss();
                        DialogManager.getInstance().showDialog(
                                getString(R.string.error_titulo),
                                getString(R.string.error_internet),
                                getString(R.string.Aceptar),
                                null, 0, 0, context, null);
                        break;
                }
                break;
            case TPV:
                switch (result) {
                    case TPV_Respuesta_OK:
                        break;
                    case TPV_Respuesta_ERROR:
                        break;
                }
                break;
            case EnvioResultadoTPV_Server:
                switch (result) {
                    case EnvioResultadoTPV_Server_Respuesta_OK_TPV_OK:
                        progressHelper.dismiss();
                        // Leaves the screen first, then shows a snackbar on mainView with the
                        // captured amount text that stays until Accept is tapped.
                        ActivityMain.getInstance().handleBackPress();

                        String okMessage = String.format(getString(R.string.activityRecargarMonedero_ok), amountText);
                        snackbar = Snackbar.make(mainView, okMessage, BaseTransientBottomBar.LENGTH_INDEFINITE).setAction(
                                R.string.Aceptar,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dismissSnackbar();
                                    }
                                }
                        );
                        TextView snackTextView = snackbar.getView().findViewById(com.lorlavan.tpvvinapplibrary.R.id.snackbar_text);
                        // Lets the success message wrap over up to ten lines instead of being cut
                        // short.
                        snackTextView.setMaxLines(10);

                        snackbar.show();
                        break;
                    case EnvioResultadoTPV_Server_Respuesta_Error_Datos_TPV_OK:
                        progressHelper.dismiss();
                        DialogManager.getInstance().showDialog(
                                getString(R.string.error_titulo),
                                getString(R.string.activityRecargarMonedero_error_tpv_ok),
                                getString(R.string.Aceptar),
                                null, 0, 0, context, null);
                        break;
                    case EnvioResultadoTPV_Server_Respuesta_Error_Datos_TPV_Error:
                        progressHelper.dismiss();
                        DialogManager.getInstance().showDialog(
                                getString(R.string.error_titulo),
                                getString(R.string.activityRecargarMonedero_error_tpv_error),
                                getString(R.string.Aceptar),
                                null, 0, 0, context, null);
                        break;
                    case SesionIncorrecta:
                        progressHelper.dismiss();
                        SessionManager.getInstance().handleSessionExpired(context, this);
                        break;
                    case Error_Conexion_Internet:
                        progressHelper.dismiss();
                        DialogManager.getInstance().showDialog(
                                getString(R.string.error_titulo),
                                getString(R.string.error_internet),
                                getString(R.string.Aceptar),
                                null, 0, 0, context, null);
                        break;
                    case EnvioResultadoTPV_Server_Respuesta_OK_TPV_Error:
                        progressHelper.dismiss();
                        DialogManager.getInstance().showDialog(
                                getString(R.string.error_titulo),
                                getString(R.string.activityRecargarMonedero_ok_tpv_error),
                                getString(R.string.Aceptar),
                                null, 0, 0, context, null);
                        break;
                    // Any other outcome of this step only removes the loading dialog.
                    default:
                        progressHelper.dismiss();
                        break;
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Any tick change re-evaluates whether the recharge button can be enabled.
        updateRechargeButton();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // No operation
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Unlike updateRechargeButton, this parse also removes a euro sign and trims spaces, so
        // "25,00 €" gives 25.0; text that still fails to parse, including empty text, counts as 0.
        double amount = 0;
        try {
            amount = Double.parseDouble(amountInput.getText().toString().replace(",", ".").replace('€',' ').trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        updateRechargeButton();

        // At 20 or more the description card fades out and leaves the layout; below 20 the field
        // gets an error hint and the card fades back in. The visibility check keeps the fade-in
        // from replaying on each keystroke while the card is already visible.
        if(amount >= 20.0) {
            descriptionCard.startAnimation(fadeOutAnimation);
            descriptionCard.setVisibility(View.GONE);

        } else if(amount < 20.0) {
            amountInput.setError(String.format(getString(R.string.importe_min), "20.00 €"));

            if(descriptionCard.getVisibility() == View.GONE) {
                descriptionCard.startAnimation(fadeInAnimation);
                descriptionCard.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // No operation
    }

    private void dismissSnackbar() {
        snackbar.dismiss();
    }

    /**
     * Enables the button at full opacity only when both boxes are ticked and the amount reaches
     * 20: for example, "20" with both boxes ticked enables it, while "19,99" does not. Commas
     * become dots, and any text that fails to parse counts as 0, which keeps the button disabled.
     */
    private void updateRechargeButton() {
        double amount = 0;
        try {
            amount = Double.parseDouble(amountInput.getText().toString().replace(",", "."));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if(termsCheckBox.isChecked() && legalCheckBox.isChecked() && amount >= 20.0) {
            rechargeButton.setAlpha(1.0f);
            rechargeButton.setEnabled(true);
        } else {
            rechargeButton.setAlpha(0.5f);
            rechargeButton.setEnabled(false);
        }
    }
}
