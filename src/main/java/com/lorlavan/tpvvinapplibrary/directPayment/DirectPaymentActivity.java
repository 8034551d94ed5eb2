/*
 * Drives a card-payment form on Android: it collects card number, expiry and CVV, styles the
 * screen from optional settings in TPVVConfiguration, and hands the entered data to a
 * DirectPaymentPresenter. Three text watchers format input as it is typed (a dash after every four
 * digits, a slash in MM/YY) and flag errors using the Luhn check, a month/year check and a CVV
 * length check. The shared hasReference flag, set when the intent carries the "withRefererence"
 * extra, masks and locks the fields and turns the watchers' logic off. The accept button then
 * either submits empty strings or validates and submits digits with the expiry reordered to YYMM.
 * The presenter calls back into showProcessing and closeView.
 */
package com.lorlavan.tpvvinapplibrary.directPayment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.lorlavan.tpvvinapplibrary.BaseActivity;
import com.lorlavan.tpvvinapplibrary.R;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.UIDirectPaymentConfig;
import com.lorlavan.tpvvinapplibrary.UseCaseHandler;
import com.lorlavan.tpvvinapplibrary.service.ApiServiceProvider;
import com.lorlavan.tpvvinapplibrary.network.VolleyApiService;
import com.lorlavan.tpvvinapplibrary.directPayment.domain.usecase.DirectPaymentUseCase;

import java.util.Calendar;
import java.util.regex.Pattern;

public class DirectPaymentActivity extends BaseActivity implements
        DirectPaymentContract.FormView {

    private DirectPaymentContract.PaymentPresenter presenter;
    private ProgressBar progressBar;
    private ConstraintLayout formLayout;

    private ImageView logoView;
    private LinearLayout topBar;
    private TextView titleView;
    private TextView infoView;
    private Button acceptButton;

    private TextInputLayout cardNumberLayout;
    private TextInputLayout expiryLayout;
    private TextInputLayout cvvLayout;
    private ImageView backButton;
    /**
     * When true, the form shows masked placeholders and every watcher skips its formatting and
     * validation.
     */
    private boolean hasReference = false;
    private Boolean expiryValid = false;
    /**
     * Text of each field as it was just before the latest edit, captured in beforeTextChanged;
     * comparing lengths tells typing apart from deleting, so separators are only inserted while
     * the text grows.
     */
    private String previousExpiry = "";
    private String previousCardNumber = "";
    String cardTextError;
    String expiryTextError;
    String cvvTextError;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the card form out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_direct_payment);
        acceptButton = this.findViewById(R.id.btn_accept);

        cvvLayout = this.findViewById(R.id.it_cvv);
        cardNumberLayout = this.findViewById(R.id.it_cardNumber);
        expiryLayout = this.findViewById(R.id.it_expiryDate);

        progressBar = this.findViewById(R.id.pb_progressbar);
        formLayout = this.findViewById(R.id.ly_form);


        logoView = this.findViewById(R.id.iv_logo);
        topBar = this.findViewById(R.id.ly_topBar);
        titleView = this.findViewById(R.id.tv_title);
        infoView = this.findViewById(R.id.tv_info);

        UIDirectPaymentConfig uiDirectPaymentConfig = TPVVConfiguration.getUiDirectPaymentConfig();


        // The global progress-bar colour is applied first with MULTIPLY; a colour from the
        // direct-payment settings, when present, replaces it below with SRC_IN. Every colour value
        // must be a string that Color.parseColor accepts, or it throws IllegalArgumentException.
        if (TPVVConfiguration.getProgressBarColor() != null)
            progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(TPVVConfiguration.getProgressBarColor()), PorterDuff.Mode.MULTIPLY);

        // Only settings that are non-null are applied, so the layout's defaults stay in place for
        // any that are left unset.
        if (uiDirectPaymentConfig != null) {
            if (UIDirectPaymentConfig.getLogo() != null)
                logoView.setImageBitmap(UIDirectPaymentConfig.getLogo());
            if (UIDirectPaymentConfig.getProgressBarColor() != null)
                progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(UIDirectPaymentConfig.getProgressBarColor()), PorterDuff.Mode.SRC_IN);
            if (UIDirectPaymentConfig.getTopBarColor() != null) topBar.setBackgroundColor(Color.parseColor(UIDirectPaymentConfig.getTopBarColor()));
            if (UIDirectPaymentConfig.getBackgroundColor() != null)
                formLayout.setBackground(new ColorDrawable(Color.parseColor(UIDirectPaymentConfig.getBackgroundColor())));
            if (UIDirectPaymentConfig.getCardHeadText() != null) titleView.setText(UIDirectPaymentConfig.getCardHeadText());
            if (UIDirectPaymentConfig.getCardHeadTextColor() != null)
                titleView.setTextColor(Color.parseColor(UIDirectPaymentConfig.getCardHeadTextColor()));
            if (UIDirectPaymentConfig.getCardHeadTextBackgroundColor() != null)
                titleView.setBackgroundColor(Color.parseColor(UIDirectPaymentConfig.getCardHeadTextBackgroundColor()));
            if (UIDirectPaymentConfig.getCardText() != null) cardNumberLayout.setHint(UIDirectPaymentConfig.getCardText());
            if (UIDirectPaymentConfig.getCardTextError() != null) cardTextError = UIDirectPaymentConfig.getCardTextError();
            if (UIDirectPaymentConfig.getExpiryText() != null) expiryLayout.setHint(UIDirectPaymentConfig.getExpiryText());
            if (UIDirectPaymentConfig.getExpiryTextError() != null) expiryTextError = UIDirectPaymentConfig.getExpiryTextError();
            if (UIDirectPaymentConfig.getCvvText() != null) cvvLayout.setHint(UIDirectPaymentConfig.getCvvText());
            if (UIDirectPaymentConfig.getCvvTextError() != null) cvvTextError = UIDirectPaymentConfig.getCvvTextError();
            if (UIDirectPaymentConfig.getInfoText() != null) infoView.setText(UIDirectPaymentConfig.getInfoText());
            if (UIDirectPaymentConfig.getInfoTextColor() != null)
                infoView.setTextColor(Color.parseColor(UIDirectPaymentConfig.getInfoTextColor()));
            if (UIDirectPaymentConfig.getBtnText() != null) acceptButton.setText(UIDirectPaymentConfig.getBtnText());
            if (UIDirectPaymentConfig.getBtnTextColor() != null)
                acceptButton.setTextColor(Color.parseColor(UIDirectPaymentConfig.getBtnTextColor()));
            if (UIDirectPaymentConfig.getBtnBackgroundColor() != null)
                acceptButton.getBackground().setColorFilter(Color.parseColor(UIDirectPaymentConfig.getBtnBackgroundColor()),PorterDuff.Mode.MULTIPLY);
        }

        // The CVV shows an error until it holds at least three characters; the error text is read
        // from the configuration on each change.
        cvvLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!hasReference) {
                    if (cvvLayout.getEditText().getText().length() >= 3) {
                        cvvLayout.setError(null);
                    } else {
                        cvvLayout.setError(TPVVConfiguration.getUiDirectPaymentConfig().getCvvTextError());
                    }
                }
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        cardNumberLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousCardNumber = cardNumberLayout.getEditText().getText().toString();
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                if (!hasReference) {
                    // An empty field, or one whose digits fail the Luhn check, has its error
                    // cleared here; the check against 13 to 16 digits below sets it again.
                    if (cardNumberLayout.getEditText().getText().length() == 0 || !isValidCardNumber(cardNumberLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "")))
                        cardNumberLayout.setError(null);

                    // The brand icon is refreshed on every edit, so it follows deletions as well
                    // as additions.
                    updateCardIcon(DirectPaymentActivity.this);

                    // Insert a dash after each group of four digits while the user is typing
                    String cardNumber = cardNumberLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "");
                    String currentCard = cardNumberLayout.getEditText().getText().toString();
                    int lengthCard = cardNumberLayout.getEditText().getText().toString().length();
                    // Checks the four characters just before the last one. Typing the ninth digit
                    // into "1234-5678" gives "1234-56789"; the characters at positions 5 to 8 are
                    // "5678", all digits, and the text grew, so it becomes "1234-5678-9".
                    if (cardNumber.length() >= 5 &&
                            currentCard.substring(currentCard.length() - 5, lengthCard - 1).replaceAll("[^\\d.]", "").length() == 4 &&
                            lengthCard > previousCardNumber.length()) {
                        // setText runs this watcher again. On that pass the four characters before
                        // the last one include the new dash, so it does not add a second one.
                        cardNumberLayout.getEditText().setText(cardNumberLayout.getEditText().getText().toString().substring(0, lengthCard - 1) +
                                "-" +
                                cardNumberLayout.getEditText().getText().toString().substring(lengthCard - 1));
                        // Moves the cursor to the end, because setText would otherwise leave it at
                        // the start.
                        cardNumberLayout.getEditText().setSelection(cardNumberLayout.getEditText().getText().length());
                    }

                    cardNumber = cardNumberLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "");
                    // Errors are only set or cleared once the digit count is between 13 and 16, so
                    // the field is not flagged while a number is still being typed.
                    if (cardNumber.length() >= 13 && cardNumber.length() <= 16) {
                        if (!isValidCardNumber(cardNumber)) {
                            cardNumberLayout.setError(TPVVConfiguration.getUiDirectPaymentConfig().getCardTextError());
                        } else {
                            cardNumberLayout.setError(null);
                        }
                    }
                }
            }
        });

        expiryLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousExpiry = expiryLayout.getEditText().getText().toString();
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                if (!hasReference) {
                    // Reset on each edit; it stops the second slash rule from running after the
                    // first one has already inserted a slash in the same pass.
                    expiryValid = false;

                    if (expiryLayout.getEditText().getText().length() == 0)
                        expiryLayout.setError(null);
                    // Put the slash between month and year (MM/YY) as the user types
                    if (previousExpiry.length() == 2 &&
                            expiryLayout.getEditText().getText().toString().length() == 3 &&
                            expiryLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "").length() == 3) {
                        expiryValid = true;
                        expiryLayout.getEditText().setText(expiryLayout.getEditText().getText().toString().substring(0, 2) + "/" + expiryLayout.getEditText().getText().toString().substring(2));
                        expiryLayout.getEditText().setSelection(expiryLayout.getEditText().getText().length());
                    }
                    // Handles exactly two digits typed with no slash yet: going from "1" to "12"
                    // gives "12/". Because the text must have grown, deleting back from "12/" to
                    // "12" does not add the slash again.
                    if (expiryLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "").length() == 2 &&
                            !expiryValid &&
                            !expiryLayout.getEditText().getText().toString().contains("/") &&
                            previousExpiry.length() < expiryLayout.getEditText().getText().toString().length()) {
                        expiryValid = true;
                        expiryLayout.getEditText().setText(expiryLayout.getEditText().getText() + "/");
                        expiryLayout.getEditText().setSelection(expiryLayout.getEditText().getText().length());
                    }

                    // A complete date must be a valid month not earlier than the current one
                    if (expiryLayout.getEditText().getText().length() == 5) {
                        String year = expiryLayout.getEditText().getText().toString().substring(3);
                        String month = expiryLayout.getEditText().getText().toString().substring(0, 2);
                        // Current two-digit year and 1-based month (Calendar.MONTH counts from 0).
                        // "13/xx" and "00/xx" fail the month range; a date in the current year
                        // passes only if its month is the current month or later.
                        int yearInt = Calendar.getInstance().get(Calendar.YEAR) % 100;
                        int monthInt = Calendar.getInstance().get(Calendar.MONTH) + 1;
                        if (Integer.parseInt(month) > 0 &&
                                Integer.parseInt(month) <= 12 &&
                                Integer.parseInt(year) >= yearInt &&
                                Integer.parseInt(year) >= yearInt &&
                                (!(Integer.parseInt(year) == yearInt) || Integer.parseInt(month) >= monthInt)) {
                            expiryLayout.setError(null);
                        } else {
                            expiryLayout.setError(TPVVConfiguration.getUiDirectPaymentConfig().getExpiryTextError());
                        }
                    }
                }
            }
        });

        backButton = this.findViewById(R.id.ic_backButton);
        // The on-screen back arrow is the only way to leave, since onBackPressed is overridden
        // below to do nothing. It calls the parent's back handling directly, then tells the
        // presenter the payment was cancelled.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DirectPaymentActivity.super.onBackPressed();
                presenter.cancel();
            }
        });

        // Built from the singleton use-case handler and a Volley-backed API service. Passing this
        // activity twice gives the presenter both the form view and a context.
        presenter = new DirectPaymentPresenter(
                UseCaseHandler.getInstance(), this,
                new DirectPaymentUseCase(ApiServiceProvider.getInstance(VolleyApiService.getInstance(this))), this);

        // hasReference is set before the placeholder texts, so the watchers that those setText
        // calls trigger do nothing. Input type 0 stops the keyboard from editing the fields.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("withRefererence") != null) {
            hasReference = true;
            cardNumberLayout.getEditText().setText("**** **** **** ****");
            cardNumberLayout.setEnabled(false);
            cardNumberLayout.getEditText().setInputType(0);
            expiryLayout.getEditText().setText("**/**");
            expiryLayout.getEditText().setEnabled(false);
            expiryLayout.getEditText().setInputType(0);
            cvvLayout.getEditText().setText("***");
            cvvLayout.getEditText().setEnabled(false);
            cvvLayout.getEditText().setInputType(0);
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In reference mode nothing is read from the form; the presenter gets three empty
                // strings.
                if (getIntent().getExtras() != null && getIntent().getExtras().getString("withRefererence") != null) {
                    String cvv = "";
                    String expiry = "";
                    String cardNumber = "";
                    presenter.submit(cardNumber, cvv, expiry);
                } else {
                    // Submits only when the CVV has three or more characters, the expiry is a full
                    // date with no error showing, and the card digits pass the Luhn check for 13
                    // to 19 digits.
                    if (cvvLayout.getEditText().getText().length() >= 3 &&
                            expiryLayout.getEditText().getText().length() >= 5 && expiryLayout.getError() == null &&
                            isValidCardNumber(cardNumberLayout.getEditText().getText().toString().replaceAll("[^\\d.]", ""))) {
                        String cardNumber = cardNumberLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "");
                        String cvv = cvvLayout.getEditText().getText().toString();
                        String expiry = expiryLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "");
                        // The expiry date is sent as YYMM
                        expiry = expiry.substring(2) + expiry.substring(0, 2);
                        presenter.submit(cardNumber, cvv, expiry);
                    }
                    // These checks run after the submit attempt and flag every short or
                    // wrong-length field, so all problems show at once. None of them fires when
                    // the form was just submitted, because a submitted form already has a long
                    // enough CVV and expiry and a card length that passed Luhn.
                    if (cvvLayout.getEditText().getText().length() < 3)
                        cvvLayout.setError(TPVVConfiguration.getUiDirectPaymentConfig().getCvvTextError());
                    if (expiryLayout.getEditText().getText().length() < 5)
                        expiryLayout.setError(TPVVConfiguration.getUiDirectPaymentConfig().getExpiryTextError());
                    if (cardNumberLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "").length() < 13 || cardNumberLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "").length() > 16)
                        cardNumberLayout.setError(TPVVConfiguration.getUiDirectPaymentConfig().getCardTextError());
                }

            }
        });
    }

    /**
     * Empty, so the system back key or gesture does nothing while this screen is open.
     */
    @Override public void onBackPressed() { }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void showProcessing() {
        final AlphaAnimation buttonMove = new AlphaAnimation(0.5f, 0.5f);
        buttonMove.setDuration(0);
        buttonMove.setFillAfter(true);

        expiryLayout.setEnabled(false);
        cardNumberLayout.setEnabled(false);
        cvvLayout.setEnabled(false);
        backButton.setEnabled(false);
        acceptButton.setEnabled(false);
        formLayout.startAnimation(buttonMove);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void closeView() {
        // Called by the presenter to end the screen.
        DirectPaymentActivity.this.finish();
    }

    // Luhn checksum for numbers of 13 to 19 digits
    static Boolean isValidCardNumber(String number) {
        if (number.length() > 19 || number.length() < 13) {
            return false;
        }

        int[] digits = new int[number.length()];
        for (int i = 0; i < number.length(); i++) {
            digits[i] = Integer.parseInt(number.substring(i, i + 1));
        }

        for (int i = digits.length - 2; i >= 0; i -= 2) {
            int n = digits[i];
            n *= 2;
            if (n > 9) {
                n = (n % 10) + 1;
            }
            digits[i] = n;
        }

        int sum = 0;
        for (int digit : digits) {
            sum += digit;
        }

        if (sum % 10 == 0) {
            return true;
        }

        return false;
    }

    // Shows the brand icon matching the prefix of the entered card number
    static void updateCardIcon(DirectPaymentActivity activity) {
        Pattern visaPattern = Pattern.compile("^(4)\\d*");

        Pattern mcPattern = Pattern.compile("^5[1-5]\\d*");

        Pattern amexPattern = Pattern.compile("^3(4|7)\\d*");

        Pattern discPattern = Pattern.compile("^6011\\d*");

        Pattern dinersPattern = Pattern.compile("^30[0-5]\\d*");

        Pattern jcbPattern = Pattern.compile("^35(2[89]|[3-8][0-9])\\d*");


        String pan = activity.cardNumberLayout.getEditText().getText().toString();
        // Dashes are removed before matching, so "4111-1" is tested as "41111".
        pan = pan.replaceAll("[^\\d.]", "");
        if (visaPattern.matcher(pan).matches()) {
            activity.cardNumberLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_visa, 0, 0, 0);
        } else if (mcPattern.matcher(pan).matches()) {
            activity.cardNumberLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mc, 0, 0, 0);
        } else if (amexPattern.matcher(pan).matches()) {
            activity.cardNumberLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_amex, 0, 0, 0);
        } else if (discPattern.matcher(pan).matches()) {
            activity.cardNumberLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_discovery, 0, 0, 0);
        } else if (dinersPattern.matcher(pan).matches()) {
            activity.cardNumberLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dinners, 0, 0, 0);
        } else if (jcbPattern.matcher(pan).matches()) {
            activity.cardNumberLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_jcb, 0, 0, 0);
        } else {
            activity.cardNumberLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_credit_card_black_24dp, 0, 0, 0);
        }
    }

}
