/*
 * Fetches the fare list from the fares endpoint in the device language, parses it, and shows it as
 * a two-column grid of TarifaAdapter cards sized to fill the screen. A loading dialog covers the
 * request and is dismissed on both success and error, with an error dialog for failed, empty or
 * unparseable responses. The fragment is also the CloseListener given to the adapter, so a tapped
 * card's description is opened as a URL with an ACTION_VIEW intent. The request starts in
 * onCreateView, so context, recyclerView, listener and progressDialog must be set before it runs.
 */
package com.taltaro.cityss.tarifas;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.obtenertarifas.Respuesta;
import com.taltaro.cityss.lineasjson.obtenertarifas.Tarifa;
import com.taltaro.cityss.util.CloseListener;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.globalsu.globalapp.R;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * <p>
 *      El fragmento en donde se presenta la información relacionada con las tarifas.
 * </p>
 *
 * <p>
 *     Al final de cuenta se pinta el recicler view y baja al navegador la navegación web para
 *     acceder al contenido.
 * </p>
 *
 *
 */
public class TarifasFragment extends Fragment implements CloseListener {

    /**
     * Also read by the layout manager below to count grid rows.
     */
    private List<Tarifa> tarifas;
    /**
     * Cached in onCreate; its theme supplies the action bar height.
     */
    private FragmentActivity activity;
    private Context context;
    /**
     * Created in onCreateView and dismissed by both request callbacks.
     */
    private DialogManager.LoadingDialog progressDialog;
    /**
     * Set to this fragment in onCreateView and cleared in onDestroyView; adapters built after that
     * get null and their taps do nothing.
     */
    private CloseListener listener;
    /**
     * Passed to sendGet to identify this fragment's request.
     */
    private final String tag = TarifasFragment.class.getName();
    private RecyclerView recyclerView;

    private void showTarifas(String responseText) {

        // Dismissed first so the dialog closes on every path below.
        progressDialog.dismiss();
        if (responseText == null || responseText.isEmpty()) {
            DialogManager.getInstance().showErrorDialog(context);
            return;
        }

        Respuesta response;
        // A null result, a missing list or an empty list are all treated as a failed response.
        response = Convert_lineasjson2lineas.Tarifas(responseText);
        if (response == null || response.getTarifas() == null ||
                response.getTarifas().size() == 0) {
            DialogManager.getInstance().showErrorDialog(context);
            return;
        }

        tarifas = response.getTarifas();
        if (tarifas.size() == 0) return;

        // Gets the listener as it is now; the adapter keeps that reference.
        TarifaAdapter adapter = new TarifaAdapter(tarifas, listener, context);

        //LayoutManager
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2){
            // Overridden to size every child's layout params before answering, always returning
            // true so each child keeps these sizes.
            @Override
            public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {

                int height;
                int width;
                int spacing;
                int spacingV;
                int actionBarHei;
                // Rows are n/2 rounded up: 5 fares give 2 plus a remainder of 1, so 3 rows.
                int modList = tarifas.size() / 2;
                int rest = tarifas.size() % 2;

                TypedValue tv = new TypedValue();
                if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                {
                    actionBarHei = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
                } else {
                    // Fallback of 25 px when the theme has no action bar size.
                    actionBarHei = 5*5;
                }
                spacing = (int) DialogManager.getInstance().dpToPx(8, getResources());
                spacingV = (int) DialogManager.getInstance().dpToPx(8, getResources());

                if (rest != 0){
                    modList += 1;
                }
                // For a 1800 px tall view, a 168 px action bar and 3 rows, each card is
                // (1800-168)/3 = 544 px.
                height = (this.getHeight() - actionBarHei) / modList;

                // With one row the card would be 1632 px, over half of 1800, so a fixed 150 dp is
                // used instead.
                if (height > this.getHeight() / 2){
                    height = (int) DialogManager.getInstance().dpToPx(150, getResources());
                }
                // Width leaves room for spacing on both sides and between columns: with 24 px
                // spacing on a 1080 px view, (1080 - (2*24+24))/2 = 504 px.
                width = (this.getWidth() - (this.getSpanCount() * spacing + spacing)) / this.getSpanCount();

                lp.height = height;
                lp.width = width;
                // Sides get full spacing, the top half and the bottom full vertical spacing.
                lp.setMargins(spacing, spacingV / 2, spacing, spacingV);
                return true;
            }
        };

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void requestTarifas() {
        progressDialog.show();
        // The device language code, for example "es", selects the response language.
        String url = ApiUrls.tarifasUrl(Locale.getDefault().getLanguage());
        final ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The JSON object is turned back into text because the parser takes a string.
                showTarifas(response.toString());
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path dismisses the dialog itself because showTarifas is not called.
                request.logError(error);
                progressDialog.dismiss();
                DialogManager.getInstance().showErrorDialog(context);
            }
        });
        request.sendGet(context, tag, false);
    }

    @Override
    public void onSelected(Object object, int codigoPeticion, int codigoResultado) {
        // A non-String object throws ClassCastException; a null one is ignored.
        String urlString = (String)object;
        if (urlString == null){
            return;
        }

        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        this.startActivity(webIntent);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Stored for dialogs, the adapter and the request, which all need it before onCreateView
        // ends.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fragment_tarifas, container, false);
        recyclerView = view.findViewById(R.id.listaTarifas);
        // Assigned before the request so showTarifas hands this fragment to the adapter.
        listener = this;
        progressDialog = DialogManager.getInstance().createLoadingDialog(context);
        // A new request goes out every time the view is created.
        requestTarifas();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared so later responses do not wire taps to a fragment without a view.
        listener = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume the main activity is told this is the fares destination and given its
        // title.
        ActivityMain.getInstance().
                navigateWithTitle(ActivityMain.Destination.tarifas,
                        this.getString(R.string.miLinea_menu_Tarifas));
    }
}
