/*
 * Shows the balance of a transport card that the user picks by type from a spinner and identifies
 * by code, plus an ID document when that type needs one. onCreateView wires the views and fills
 * the spinner from the shared list in MyApplication.state.tarjetas, fetching that list first if it
 * is empty. fillSpinner then lets restoreArguments start a query from the fragment's arguments. A
 * query runs validateAndQuery, then queryCard, then onCardFound, then showCardInfo. A loading
 * dialog is shown before each request and dismissed by the success path or by showError. The
 * favourite icon toggles the last found card in the shared favourites, and onStop cancels this
 * fragment's requests by tag.
 */
package com.taltaro.cityss.card;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.favoritos.TarjetaFavorita;
import com.taltaro.cityss.lineasjson.obtenerinfotarjeta.Tarjeta;
import com.taltaro.cityss.util.AppUtils;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.globalsu.globalapp.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class CardFragment extends Fragment {
    /**
     * Passed to every sendGet here and to cancelAll in onStop, so the fragment's pending requests
     * can be cancelled together.
     */
    private final String tag = CardFragment.class.getName();

    private TextView balanceTitle, balance, balanceNotes, dateText;
    private EditText nifInput, codeInput;
    private TextInputLayout nifLayout, codeLayout;
    private ImageView favoriteIcon;
    private AppUtils encoder;
    private LinearLayout detailsLayout;
    private Spinner cardSpinner;
    /**
     * Stays null while the spinner shows its prompt at position 0; validateAndQuery refuses to
     * query in that state.
     */
    private Tarjeta selectedCard;
    /**
     * Holds the normalized code of the latest query, set before the request is sent, so
     * showCardInfo can write it back into the code field.
     */
    private String lastCode;
    private Context context;
    private DialogManager.LoadingDialog loadingDialog;
    private HelpDialog helpDialog;
    /**
     * Built in onCardFound from the code, id and ID as the user entered them, not the normalized
     * forms, and used as the entry the favourite icon adds or removes.
     */
    private TarjetaFavorita favoriteCard;

    /**
     * Fills the details panel when the card has a balance, or shows a not-found alert. In both
     * cases it shows the favourite icon and sets its state from the shared favourites.
     */
    private void showCardInfo(Tarjeta tarjeta) {
        //******* TEXTOS Y CAMPOS INICIALES *******
        String cardInfoTitle = getResources().getString(R.string.saldotitulo);
        String blueDateText = getResources().getString(R.string.fecha_azul);
        String balanceNote = getResources().getString(R.string.notasaldotarjeta);

        // *********CAMPOS*************
        if (tarjeta != null && tarjeta.getSaldo() != null && !tarjeta.getSaldo().equals("-")) {
            // A balance of null or "-" counts as card not found, so the panel stays hidden as
            // queryCard left it.
            detailsLayout.setVisibility(View.VISIBLE);
            balanceTitle.setText(cardInfoTitle);

            // Dependiendo del tipo de tarjeta cambiaremos las leyendas del saldo...
            String tipoTarjeta = tarjeta.tipo;

            // The card's type string picks the balance format: "0" adds a euro sign, "-1" shows
            // the raw value, "1" and "2" fill the tarjeta_viajes and tarjeta_dias string
            // resources, and any other type leaves the balance empty.
            switch (tipoTarjeta) {
                case "0":
                    balance.setText(String.format("%1$s €", tarjeta.getSaldo()));
                    break;
                case "-1":
                    balance.setText(tarjeta.getSaldo());
                    break;

                case "1":
                    balance.setText(String.format(getString(R.string.tarjeta_viajes), tarjeta.getSaldo()));
                    break;

                case "2":
                    balance.setText(String.format(getString(R.string.tarjeta_dias), tarjeta.getSaldo()));
                    break;

                default:
                    balance.setText("");
                    break;
            }

            dateText.setText(String.format(blueDateText, tarjeta.getFecha()));
            balanceNotes.setText(balanceNote);

            // Clears the field here; the last step of this method writes the normalized code back,
            // so the field ends up showing the code as it was sent.
            codeInput.setText("");
        } else {
            DialogManager.getInstance().showAlert(getString(R.string.tarjetaNoEncontrada), getString(R.string.tarjetaNoEncontradaDescr), context);
        }

        //Manage favicon
        favoriteIcon.setVisibility(View.VISIBLE);

        //Si los favoritos aun no cargaron...
        if (MyApplication.state.favoritos == null) MyApplication.state.loadFavorites(context, true);

        // loadFavorites above may still leave favoritos null, so the icon is only updated once the
        // list exists.
        if (MyApplication.state.favoritos != null && tarjeta != null) {
            setFavoriteIcon(MyApplication.state.favoritos.contieneTarjeta(favoriteCard.Codigo));
        }

        if (tarjeta != null && tarjeta.getCodigo() != null && lastCode != null)
            codeInput.setText(lastCode);
    }

    /**
     * Receives the raw response text; a response that parses to no card ends with a message and
     * leaves favoriteCard pointing at the previous card.
     */
    private void onCardFound(final String jsonData, final String code, final int id, final String dni) {
        loadingDialog.dismiss();

        //No se ha encontrado la tarjeta
        Tarjeta card = Convert_lineasjson2lineas.TarjetaConCodigo(jsonData);
        if (card == null) {
            DialogManager.getInstance().showMessage(getString(R.string.textTarjeta_codigonovalido), context);
            return;
        }

        DialogManager.getInstance().hideKeyboard(context, getView());

        // Created only after a successful parse, so the favourite icon acts on the card whose
        // details are shown.
        favoriteCard = new TarjetaFavorita(code, id, dni);
        showCardInfo(card);
    }

    /**
     * Hides the details and starts an asynchronous GET. The response reaches onCardFound with the
     * unnormalized arguments, and a failure reaches showError.
     */
    private void queryCard(final String code, final int id, String dni) {
        loadingDialog.show();
        detailsLayout.setVisibility(View.INVISIBLE);

        //Eliminar 0s iniciales
        final String codeFinal = code.replace(".", "").replaceFirst("^0+(?!$)", "");
        // The code loses its dots and leading zeros, but a string of only zeros keeps one:
        // "00.123" becomes "123" and "000" becomes "0". The ID gets the same zero trim and is
        // uppercased.
        final String dniFinal = dni.replaceFirst("^0+(?!$)", "").toUpperCase();

        // The server receives a SHA-1 hex of the normalized ID with a fixed suffix, not the ID
        // itself.
        String contrasenia = encoder.sha1Hex(dniFinal + ".SALT_PLACEHOLDER");

        final String url = ApiUrls.getCardInfoUrl(codeFinal, String.valueOf(id), contrasenia);
        lastCode = codeFinal;
        ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                onCardFound(response.toString(), code, id, dni);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                showError();
            }
        });
        // The tag ties this request to the cancelAll call in onStop.
        request.sendGet(context, tag, false);
    }


    private void setFavoriteIcon(boolean isFavorite) {
        if (isFavorite)
            favoriteIcon.setImageResource(R.drawable.ic_i_favoritos_relleno);
        else
            favoriteIcon.setImageResource(R.drawable.ic_i_favoritos_vacio);
    }

    /**
     * Replays a query passed in through arguments, which needs a non-null code and ID and a
     * non-zero card id. The spinner must already be filled, which is why only fillSpinner calls
     * this.
     */
    private void restoreArguments() {
        if (getArguments() == null)
            return;

        if (getArguments().getString("Codigo") != null && getArguments().getInt("idTarjeta") != 0 && getArguments().getString("dni") != null) {
            codeInput.setText(getArguments().getString("Codigo"));
            nifInput.setText(getArguments().getString("dni"));

            for (int i = 0; i < MyApplication.state.tarjetas.size(); i++) {
                if (MyApplication.state.tarjetas.get(i).idTarjeta == getArguments().getInt("idTarjeta")) {
                    // The spinner's item 0 is the prompt, so list entry i sits at position i + 1.
                    cardSpinner.setSelection(i + 1);
                    break;
                }
            }

            queryCard(getArguments().getString("Codigo"), getArguments().getInt("idTarjeta"), getArguments().getString("dni"));
            // Clearing the arguments stops the query from running again when the view is rebuilt
            // and fillSpinner calls this method once more.
            setArguments(null);
        }
    }

    private void loadCards() {
        // Asks for the card types in the device's language. On success the shared list is
        // replaced, and an empty or missing list shows the error dialog instead of filling the
        // spinner.
        String url = ApiUrls.getCardTypesUrl(Locale.getDefault().getLanguage());
        ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                loadingDialog.dismiss();
                MyApplication.state.tarjetas = (ArrayList<Tarjeta>) Convert_lineasjson2lineas.Titulos(response.toString());
                if (MyApplication.state.tarjetas == null || MyApplication.state.tarjetas.size() == 0) {
                    DialogManager.getInstance().showErrorDialog(context);
                } else {
                    fillSpinner();
                }
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                showError();
            }
        });
        request.sendGet(context, tag, false);
    }

    /**
     * Builds the spinner options as the prompt followed by one name per card type. The index rule
     * that onItemSelected and restoreArguments depend on is that spinner position equals list
     * index plus one.
     */
    private void fillSpinner() {
        ArrayList<String> options = new ArrayList<>();
        options.add(getString(R.string.spinnerInitialText));

        // A card type without a name is not offered, so the spinner's positions follow the list
        for (Tarjeta tarjeta : new ArrayList<>(MyApplication.state.tarjetas)) {
            // The loop walks a copy, so removing nameless entries from the shared list does not
            // disturb the iteration.
            if (tarjeta != null && tarjeta.nombreTarjeta != null)
                options.add(tarjeta.nombreTarjeta);
            else
                MyApplication.state.tarjetas.remove(tarjeta);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, R.layout.tarjeta_item, options);
        cardSpinner.setAdapter(dataAdapter);

        restoreArguments();
    }

    /**
     * Checks are made in order of spinner, ID, then code. Each failure overwrites focusView, so
     * focus goes to the last failing field. For example, a missing ID and a missing code together
     * focus the code field.
     */
    private void validateAndQuery() {
        nifLayout.setError(null);
        codeLayout.setError(null);

        String dni = nifInput.getText().toString();
        String code = codeInput.getText().toString();
        boolean cancel = false;
        View focusView = null;

        if (selectedCard == null) {
            DialogManager.getInstance().showMessage(getString(R.string.activityTarjeta_seleccionar_tarjeta), context);
            focusView = cardSpinner;
            cancel = true;
        }

        // The ID is required only when the selected type has identificacion equal to 1, the same
        // rule that shows its field in onItemSelected.
        if (TextUtils.isEmpty(dni) && selectedCard != null && selectedCard.identificacion == 1) {
            nifLayout.setError(getString(R.string.error_field_required));
            focusView = nifLayout;
            cancel = true;
        }

        if (TextUtils.isEmpty(code)) {
            codeLayout.setError(getString(R.string.error_field_required));
            focusView = codeLayout;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            queryCard(code, selectedCard.idTarjeta, dni);
        }
    }

    private void clearCardInfo() {
        detailsLayout.setVisibility(View.INVISIBLE);
        balanceTitle.setText("");
        balance.setText("");
        dateText.setText("");
        balanceNotes.setText("");

        favoriteIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Shared by both error listeners; it dismisses the loading dialog that the calling path
     * showed.
     */
    private void showError() {
        loadingDialog.dismiss();
        DialogManager.getInstance().showErrorDialog(context);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for dialogs, adapters and requests, which all run while the fragment is attached.
        this.context = context;

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_tarjeta, container, false);

        encoder = new AppUtils();

        balanceTitle = view.findViewById(R.id.textViewInfoTarjeta);
        balance = view.findViewById(R.id.textViewSaldo);
        balanceNotes = view.findViewById(R.id.textViewNotasSaldoTarjeta);
        dateText = view.findViewById(R.id.fecha_Azul);

        Button botonConsultaWeb = view.findViewById(R.id.consultaWeb);
        botonConsultaWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(context.getString(R.string.saldo_tarjeta)));
                startActivity(viewIntent);
            }
        });

        nifInput = view.findViewById(R.id.activityTarjeta_etNif);

        codeInput = view.findViewById(R.id.activityTarjeta_etCodigo);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is reported for the hardware Enter key, so both Enter and the
                // keyboard's Done button submit; returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {

                    validateAndQuery();
                    return true;
                }
                return false;
            }

        });
        nifLayout = view.findViewById(R.id.activityTarjeta_etNifLayout);
        codeLayout = view.findViewById(R.id.activityTarjeta_etCodigoLayout);

        cardSpinner = view.findViewById(R.id.activityTarjeta_spTarjeta);
        cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                selectedCard = null;
                // Position 0 is the prompt, so it leaves selectedCard null and hides the ID field.
                if (position > 0) {
                    selectedCard = MyApplication.state.tarjetas.get(position - 1);
                    // Returns early so that only types needing an ID keep the field visible; every
                    // other path falls through to hiding it.
                    if (selectedCard.identificacion == 1) {
                        nifLayout.requestFocus();
                        nifLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                nifLayout.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        detailsLayout = view.findViewById(R.id.layoutDatosTarjeta);
        Button queryBut = view.findViewById(R.id.buttonParadaCodigoBuscar);
        queryBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndQuery();
            }
        });

        final ImageView help = view.findViewById(R.id.imageViewAyuda);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Created lazily on first tap and reused afterwards; onStop hides it.
                if (helpDialog == null)
                    helpDialog = new HelpDialog(context, getString(R.string.textoCodigoTarjeta));
                helpDialog.show();
            }
        });

        //Codigo para favoritos...
        favoriteIcon = view.findViewById(R.id.tarjetaImgViewFav);
        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MyApplication.state.favoritos == null)
                    MyApplication.state.loadFavorites(context, true);

                if (MyApplication.state.favoritos != null) {
                    // alternarTarjeta's boolean result sets the icon, filled when the card ends up
                    // among the favourites. The list is then saved on every tap.
                    setFavoriteIcon(MyApplication.state.favoritos.alternarTarjeta(favoriteCard));
                }
                MyApplication.state.saveFavorites(true);
            }
        });

        loadingDialog = DialogManager.getInstance().createLoadingDialog(context);

        clearCardInfo();
        // The card types live in shared application state, so a list loaded earlier is reused
        // without a request.
        if (MyApplication.state.tarjetas == null || MyApplication.state.tarjetas.size() == 0) {
            loadingDialog.show();
            loadCards();
        } else {
            fillSpinner();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the main activity shows this destination and title again after
        // returning to the fragment.
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.tarjeta, getString(R.string.title_activity_tarjeta));
    }

    @Override
    public void onStop() {
        super.onStop();
        DialogManager.getInstance().hideKeyboard(context, getView());

        if (helpDialog != null) {
            helpDialog.hide();
        }
        // Cancels requests still pending under this fragment's tag, so their listeners do not fire
        // after the fragment stops.
        VolleyManager.getInstance(context).cancelAll(tag);
    }
}
