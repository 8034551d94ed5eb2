/*
 * Runs a ticket purchase screen as a chain of steps. A line (concession) picked through
 * TicketLineChooser arrives in onSelected, which loads the origin stops. Picking an origin from a
 * list dialog loads the destination stops for that origin, and picking a destination shows its
 * price and enables the buy button. A confirmed purchase posts the order and shows the new
 * balance. The steps share state in fields (the stop lists, their name arrays, the two selected
 * indices, concessionCode and price), onDialogResult tells the dialogs apart by request code, and
 * every request shows the loading dialog that its success handler or showRequestError later
 * dismisses.
 */
package com.taltaro.cityss.screens.payment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.lineasjson.obtenerlineasdetallepos.Parada;
import com.taltaro.cityss.util.CloseListener;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.TicketLineChooser;
import com.taltaro.cityss.util.SessionManager;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.globalsu.globalapp.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as listener to TicketLineChooser, the list dialogs, TicketPurchaseDialog and
 * SessionManager, so each of their results returns to a method of this one instance.
 */
public class TicketPurchaseFragment extends Fragment implements CloseListener, DialogManager.DialogListener, SessionManager.SessionListener {

    /**
     * Saved in onAttach and used for every dialog and network request of this screen.
     */
    private Context context;
    /**
     * Taken in onCreate; its fragment manager hosts the stop list dialogs.
     */
    private FragmentActivity activity;

    /**
     * Request codes given to the dialogs and compared in onDialogResult, so they must stay
     * distinct from each other.
     */
    private final int dialogOriginSelection = 1;
    private final int dialogDestinationSelection = 2;
    private final int dialogTicketPurchaseConfirmation = 99;

    /**
     * Put on every request so onDestroyView can cancel all requests of this screen at once.
     */
    private final String requestTag = TicketPurchaseFragment.class.getName();

    /**
     * Stops returned for the current line and origin; the option a list dialog returns is used
     * directly as an index into these lists.
     */
    private List<Parada> originStops;
    private List<Parada> destinationStops;

    /**
     * Built in the same order as the stop lists; null until a load succeeds, and while null a tap
     * on the origin or destination box opens nothing.
     */
    private String[] originStopNames;
    private String[] destinationStopNames;

    private TextView originText;
    private TextView destinationText;
    private TextView priceText;
    private TextView lineNumberText;
    private TextView lineNameText;

    private Button buyButton;
    private CheckBox termsCheckBox;
    private Snackbar snackbar;
    private LinearLayout contentLayout;

    private RelativeLayout originLayout;
    private RelativeLayout destinationLayout;

    private DialogManager.LoadingDialog loadingDialog;

    /**
     * Positions of the chosen stops in the lists; resetSelection sets them to 0, so they only mean
     * something once a stop has been picked.
     */
    private int originIndex;
    private int destinationIndex;
    /**
     * Set in onSelected; used to fetch stops, to post the purchase and in the message shown when a
     * line has no stops.
     */
    private String concessionCode;
    /**
     * Formatted once when a destination is picked and reused for the confirmation dialog.
     */
    private String price;

    /**
     * Shared error handler for all three requests. It closes the loading dialog, then picks the
     * message from the HTTP status: a 400 whose body has an "estado" of 609 gets the balance
     * message, any other 400 gets the generic server error, a 401 is left to SessionManager, and
     * any other status or no HTTP response at all gives the generic error.
     */
    private void showRequestError(VolleyError error)
    {
        loadingDialog.dismiss();

        NetworkResponse response = error.networkResponse;

        if(response != null)
        {
            switch (response.statusCode)
            {
                case 400:
                    // A null result or a missing or null "estado" falls through to the generic
                    // error below.
                    JSONObject errorResponse = Convert_lineasjson2lineas.ResponseBodyErrorVolley(error);

                    if(errorResponse != null && !errorResponse.isNull("estado"))
                    {
                        try
                        {
                            if(errorResponse.getInt("estado") == 609)
                            {
                                //El usuario no disponía de saldo suficiente

                                DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.activityCompraTicket_comprar_error_saldo), getString(R.string.Aceptar),null,0,0, context, null);
                            }
                            else
                            {
                                //Otro error desconocido

                                DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.error_generico_servidor), getString(R.string.Aceptar),null,0,0, context, null);
                            }
                        }
                        catch (JSONException e)
                        {
                            // getInt throws when "estado" is not a number; the user still gets the
                            // generic error.
                            e.printStackTrace();

                            DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.error_generico_servidor), getString(R.string.Aceptar),null,0,0, context, null);
                        }
                    }
                    else
                    {
                        DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.error_generico_servidor), getString(R.string.Aceptar),null,0,0, context, null);
                    }

                    break;

                case 401:

                    // No dialog is shown here; SessionManager gets this fragment as its listener
                    // and handles the expired session.
                    SessionManager.getInstance().handleSessionExpired(context, this);

                    break;

                default:

                    DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.error_generico_servidor), getString(R.string.Aceptar),null,0,0, context, null);

                    break;
            }
        }
        else
        {
            DialogManager.getInstance().showDialog(getString(R.string.error_titulo), getString(R.string.error_generico_servidor), getString(R.string.Aceptar),null,0,0, context, null);
        }
    }

    /**
     * GET for the origin stops of a line; a response goes to parseOriginStops and a failure to
     * showRequestError, and both close the loading dialog.
     */
    private void fetchOriginStops(String lineCode)
    {
        loadingDialog.show();

        String originStopUrl = ApiUrls.getOriginStopsUrl(lineCode);

        final ApiRequest request = new ApiRequest(originStopUrl);

        request.setResponseListener(new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                request.logResponse(response);

                TicketPurchaseFragment.this.parseOriginStops(response);
            }
        });

        request.setErrorListener(new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                request.logError(error);

                TicketPurchaseFragment.this.showRequestError(error);
            }
        });

        request.send(Request.Method.GET, null, context, requestTag, false);
    }

    /**
     * Called only from onDialogResult after an origin is picked; its result replaces
     * destinationStops in parseDestinationStops.
     */
    private void fetchDestinationStops(String lineCode, String originStopCode)
    {
        loadingDialog.show();

        String destinationStopUrl = ApiUrls.getDestinationStopsUrl(lineCode, originStopCode);

        final ApiRequest request = new ApiRequest(destinationStopUrl);

        request.setResponseListener(new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                request.logResponse(response);

                TicketPurchaseFragment.this.parseDestinationStops(response);
            }
        });

        request.setErrorListener(new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                request.logError(error);

                TicketPurchaseFragment.this.showRequestError(error);
            }
        });

        request.send(Request.Method.GET, null, context, requestTag, false);
    }

    /**
     * The URL carries the session token and the JSON body the user ID plus the line, origin and
     * destination codes. A JSONException while filling the body is only printed, and the request
     * is still sent.
     */
    private void purchaseTicket(String concessionCode, String originStopCode, String destinationStopCode)
    {
        loadingDialog.show();

        String purchaseUrl = ApiUrls.getPurchaseUrl(MyApplication.state.usuario.token);

        final ApiRequest request = new ApiRequest(purchaseUrl);

        request.setResponseListener(new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                request.logResponse(response);

                TicketPurchaseFragment.this.showPurchaseSuccess(response);
            }
        });

        request.setErrorListener(new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                request.logError(error);

                TicketPurchaseFragment.this.showRequestError(error);
            }
        });

        JSONObject parameters = new JSONObject();

        try
        {
            parameters.put("userID", MyApplication.state.usuario.userID);
            parameters.put("concesion", concessionCode);
            parameters.put("origen", originStopCode);
            parameters.put("destino", destinationStopCode);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        request.send(Request.Method.POST, parameters, context, requestTag, false);
    }

    /**
     * A "saldo" in the response replaces the stored balance, a missing key keeps the old one, and
     * a failing read sets "0.00". The terms box is unticked so the next purchase needs it ticked
     * again.
     */
    private void showPurchaseSuccess(JSONObject jsonObject)
    {
        loadingDialog.dismiss();

        try
        {
            if(jsonObject.has("saldo"))
            {
                MyApplication.state.usuario.saldo = jsonObject.getString("saldo");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();

            MyApplication.state.usuario.saldo = "0.00";
        }

        termsCheckBox.setChecked(false);

        // The balance is shown with a decimal comma, e.g. "12.50" becomes "12,50"; the snackbar
        // stays until its accept action is tapped.
        snackbar = Snackbar.make(contentLayout, String.format(getString(R.string.activityComprarTicket_ok_descripcion), MyApplication.state.usuario.saldo.replace(".",",")), Snackbar.LENGTH_INDEFINITE).setAction(R.string.Aceptar, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismissSnackbar();
            }
        });

        TextView snackbarMessage = snackbar.getView().findViewById(com.lorlavan.tpvvinapplibrary.R.id.snackbar_text);

        // Raises the message view's line limit to ten so a long message is not cut off.
        snackbarMessage.setMaxLines(10);

        snackbar.show();
    }

    /**
     * Clears the destination step, and with keepOrigin false the origin step too: lists emptied,
     * name arrays set to null so the boxes open nothing, indices back to 0, boxes greyed and
     * labels set to the default text. The price drops to a formatted zero and the buy button is
     * disabled and dimmed to half opacity until a destination is picked again.
     */
    private void resetSelection(boolean keepOrigin)
    {
        if(!keepOrigin)
        {
            originText.setText("---");
            // The list is emptied in place; the null check covers the first call from onSelected,
            // before any stops were loaded.
            if(originStops != null) originStops.clear();
            originStopNames = null;
            originIndex = 0;

            originLayout.setBackgroundResource(R.drawable.customborderspinnergrey);
            originText.setText(getString(R.string.selector_por_defecto));
        }

        destinationText.setText("---");
        if(destinationStops != null) destinationStops.clear();
        destinationStopNames = null;
        destinationIndex = 0;

        destinationLayout.setBackgroundResource(R.drawable.customborderspinnergrey);
        destinationText.setText(getString(R.string.selector_por_defecto));
        priceText.setText(DialogManager.getInstance().formatAmount("0"));
        buyButton.setEnabled(false);
        buyButton.setAlpha(0.5f);
    }

    /**
     * A null or empty result greys the origin box and reports that the line has no data;
     * originStopNames then stays null from the reset in onSelected, so the box cannot be opened.
     */
    private void parseOriginStops(JSONObject jsonObject)
    {
        loadingDialog.dismiss();

        originStops = Convert_lineasjson2lineas.DetalleLineaPos(jsonObject.toString());

        if(originStops == null || originStops.size() < 1)
        {
            originLayout.setBackgroundResource(R.drawable.customborderspinnergrey);

            DialogManager.getInstance().showDialog(getString(R.string.error_titulo), String.format(getString(R.string.sin_datos_linea), concessionCode), getString(R.string.Aceptar),null,0,0, context, null);
        }
        else
        {
            //Creamos un array con todos los nombres de parada para mostrarlos en el Dialogo de propiedades

            originStopNames = new String[originStops.size()];

            // Names follow the list order, so position i in the dialog maps to originStops.get(i).
            for (int i = 0; i < originStops.size(); i++)
            {
                originStopNames[i] = originStops.get(i).getNombre();
            }

            // The normal border marks the origin box as ready to be tapped.
            originLayout.setBackgroundResource(R.drawable.customborderspinner);
        }
    }

    /**
     * Works like parseOriginStops for destinations; on a null or empty result destinationStopNames
     * stays null from resetSelection(true), so the box stays inert and the buy button disabled.
     */
    private void parseDestinationStops(JSONObject jsonObject)
    {
        loadingDialog.dismiss();

        destinationStops = Convert_lineasjson2lineas.DetalleLineaPos(jsonObject.toString());

        if(destinationStops == null || destinationStops.size() < 1)
        {
            destinationLayout.setBackgroundResource(R.drawable.customborderspinnergrey);

            DialogManager.getInstance().showDialog(getString(R.string.error_titulo), String.format(getString(R.string.sin_datos_linea), concessionCode), getString(R.string.Aceptar),null,0,0, context, null);
        }
        else
        {
            //Creamos un array con todos los nombres de parada para mostrarlos en el Dialogo de propiedades

            destinationStopNames = new String[destinationStops.size()];

            for (int i = 0; i < destinationStops.size(); i++)
            {
                destinationStopNames[i] = destinationStops.get(i).getNombre();
            }

            destinationLayout.setBackgroundResource(R.drawable.customborderspinner);
        }
    }

    /**
     * Sends RESULT_OK to the target fragment when one is set, then lets the main activity handle
     * the back navigation.
     */
    @Override
    public void goBack()
    {
        if(getTargetFragment() != null)
        {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }

        ActivityMain.getInstance().handleBackPress();
    }

    /**
     * Receives the results of all three dialogs; option is the picked position in a list dialog or
     * the button chosen in the confirmation dialog.
     */
    @Override
    public void onDialogResult(int requestCode, int option)
    {
        switch (requestCode)
        {
            // A new origin first clears any earlier destination, price and buy state while keeping
            // the origin list so the box can be reopened.
            case dialogOriginSelection:

                //El usuario ha seleccionado una parada de origen

                resetSelection(true);

                // E.g. with option 3 the label shows originStops.get(3) and the destination
                // request uses that stop's ID.
                originIndex = option;

                originText.setText(originStops.get(originIndex).getNombre());

                //Obtenemos las paradas de destino disponibles

                fetchDestinationStops(concessionCode, originStops.get(originIndex).getId());

                break;

            case dialogDestinationSelection:

                //El usuario ha seleccionado una parada de destino

                destinationIndex = option;

                destinationText.setText(destinationStops.get(destinationIndex).getNombre());

                // This is the only place the buy button is enabled, so buying always needs both
                // stops chosen.
                buyButton.setEnabled(true);
                buyButton.setAlpha(1f);
                price = DialogManager.getInstance().formatAmount(destinationStops.get(destinationIndex).getPrecio());
                priceText.setText(price);

                break;

            case dialogTicketPurchaseConfirmation:

                //En caso de que se haya seleccionado la opción Sí, se procede con la compra del ticket

                if(option == 2)
                {
                    // Uses the indices stored by the two list results, so both stop lists must
                    // still hold those selections.
                    purchaseTicket(concessionCode, originStops.get(originIndex).getId(), destinationStops.get(destinationIndex).getId());
                }

                break;

            default:

                break;
        }
    }

    /**
     * Called by the line chooser with the chosen item; null and anything that is not a Concesion
     * are ignored. A new line resets both steps before its origin stops are fetched.
     */
    @Override
    public void onSelected(Object object, int requestCode, int secondaryRequestCode)
    {
        if(object == null) return;

        if(object instanceof Concesion)
        {
            Concesion selectedConcession = (Concesion)object;

            concessionCode = selectedConcession.codigoConcesion;

            lineNumberText.setText(concessionCode);
            lineNameText.setText(selectedConcession.nombreConcesion);

            resetSelection(false);

            //Obtenemos las paradas de origen disponibles para la concesión

            fetchOriginStops(concessionCode);
        }
    }

    /**
     * Reached only from the action of the snackbar made in showPurchaseSuccess, so snackbar is set
     * by then.
     */
    private void dismissSnackbar()
    {
        snackbar.dismiss();
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    /**
     * Builds the view and wires a tap handler for each box. The loading dialog is created before
     * TicketLineChooser.start because the chooser is handed that dialog along with this fragment
     * as listener.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.activity_compra_ticket, container, false);

        loadingDialog = DialogManager.getInstance().createLoadingDialog(context);

        TicketLineChooser.getInstance().start(ActivityMain.getInstance(), loadingDialog, this);

        termsCheckBox = rootView.findViewById(R.id.activityCompraTicket_cbCondiciones);

        TextView termsText = rootView.findViewById(R.id.activityCompraTicket_tCondiciones);

        termsText.setPaintFlags(termsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Mostramos la web de Términos y condiciones

                Bundle arguments = new Bundle();

                // Tells the web screen which page to load.
                arguments.putSerializable("TipoWebActivity", Constantes.InfoLink.TerminosYCondiciones);

                ActivityMain.getInstance().navigate(ActivityMain.Destination.web, arguments, null, 0);
            }
        });

        originText = rootView.findViewById(R.id.activityCompraTicket_tvOrigen);
        originLayout = rootView.findViewById(R.id.activityCompraTicket_rOrigen);
        originLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Redirigimos al usuario a un dialogo con todas las paradas de la concesión

                if(originStopNames != null)
                {
                    // The chosen position comes back to onDialogResult under
                    // dialogOriginSelection.
                    DialogManager.getInstance().showListDialog(getString(R.string.paradas), originStopNames, activity.getSupportFragmentManager(), dialogOriginSelection, TicketPurchaseFragment.this);
                }
            }
        });

        destinationText = rootView.findViewById(R.id.activityCompraTicket_tvDestino);
        destinationLayout = rootView.findViewById(R.id.activityCompraTicket_rDestino);
        destinationLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Redirigimos al usuario a un dialogo con todas las paradas de la concesión

                if(destinationStopNames != null)
                {
                    // Opens only after parseDestinationStops has built the names; the pick returns
                    // under dialogDestinationSelection.
                    DialogManager.getInstance().showListDialog(getString(R.string.paradas), destinationStopNames, activity.getSupportFragmentManager(), dialogDestinationSelection, TicketPurchaseFragment.this);
                }
            }
        });

        priceText = rootView.findViewById(R.id.activityCompraTicket_tvPrecio);
        lineNumberText = rootView.findViewById(R.id.activityCompraTicket_tnumero);
        lineNameText = rootView.findViewById(R.id.activityCompraTicket_ttexto);

        RelativeLayout linea = rootView.findViewById(R.id.activityCompraTicket_lLinea);
        // The line chosen here arrives in onSelected, which restarts the whole selection.
        linea.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Redirigimos al usuario al selector de linea

                TicketLineChooser.getInstance().openLineChooser();
            }
        });

        buyButton = rootView.findViewById(R.id.activityCompraTicket_bComprarTicket);
        buyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Mostramos el Dialogo para que se confirme la compra del ticket

                if(termsCheckBox.isChecked())
                {
                    // The confirmation dialog shows the line, both stop names and the price, and
                    // reports the answer under dialogTicketPurchaseConfirmation.
                    new TicketPurchaseDialog(context, lineNumberText.getText().toString(), lineNameText.getText().toString(), originStops.get(originIndex).getNombre(), destinationStops.get(destinationIndex).getNombre(), price, TicketPurchaseFragment.this, dialogTicketPurchaseConfirmation).show();
                }
                else
                {
                    // Without the box ticked only a reminder is shown and nothing is bought.
                    DialogManager.getInstance().showMessage( getString(R.string.activityCompraTicket_condiciones), context);
                }
            }
        });

        // Anchor view for the purchase snackbar.
        contentLayout = rootView.findViewById(R.id.linearlayout_compraTicket);

        return rootView;
    }

    /**
     * Stops the line chooser, cancels requests still in flight so no callback reaches the removed
     * views, and closes the loading dialog left open by a pending request.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        TicketLineChooser.getInstance().stop();

        VolleyManager.getInstance(context).cancelAll(requestTag);

        loadingDialog.dismiss();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Marks this screen as the current destination with its title each time it returns to the
        // front.
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.ticket_comprarTicket, getString(R.string.titulo_compra_ticket));
    }
}
