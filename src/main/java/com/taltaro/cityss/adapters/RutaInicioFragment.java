/*
 * Drives the route planner screen. Each of the two fields pairs its text with an optional key and
 * label, which elegir sets. valor and lugar turn the field into a place: typed text, the current
 * location or a saved home or work place. buscar checks both places, sends a directions request
 * tagged with this screen's tag, and mostrarRutas lists the result. Saved places and favourite
 * routes live in MyApplication.state, which gets written after each change. Location updates run
 * between onResume and onPause.
 */
package com.taltaro.cityss.adapters;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.Ubicacion;
import com.taltaro.cityss.lineasjson.favoritos.RutaFavorita;
import com.taltaro.cityss.lineasjson.googledirections.GoogleDirections;
import com.taltaro.cityss.lineasjson.googledirections.Route;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.cityss.ui.MenuFragment;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.GeoLocation;
import com.taltaro.cityss.util.RouteHelper;
import com.taltaro.globalsu.globalapp.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * <p>
 *     Route planner ("dónde quiero ir"): origin and destination (typed, current location, home, work),
 *     departure or arrival time, the alternative routes and the star that keeps the route as a favourite.
 *     A favourite route comes in the argument "EXTRA_RUTA" (a RutaFavorita) and is searched again.
 * </p>
 */
public class RutaInicioFragment extends MenuFragment implements CasaTrabajoAdapter.OnPlaceActionListener,
        EditTitleDialog.OnTitleSavedListener {

    /**
     * These marker keys go into claves in place of typed text. valor returns a marker while the
     * field still shows its label, and lugar then resolves it to the device position or to a saved
     * place.
     */
    private static final String UBICACION_ACTUAL = "*** UbicAcTuAl ***";
    private static final String CASA = "*** CaSa ***";
    private static final String TRABAJO = "*** TrAbAjo ***";

    /**
     * This tag goes on every directions request sent from here, so onDestroyView can cancel all of
     * them together.
     */
    private final String tag = RutaInicioFragment.class.getName();
    private Context context;
    private RouteHelper routeHelper;
    private DialogManager.LoadingDialog loadingDialog;
    /**
     * This is the search being shown. buscar writes the origin and destination keys into it, the
     * time dialog writes the type and time, and the star adds or removes a clone of it among the
     * favourites.
     */
    private RutaFavorita ruta = new RutaFavorita();
    // Origin (0) and destination (1); a field may stand for a saved place or the current location (its key and label)
    private final EditText[] campos = new EditText[2];
    private final String[] claves = new String[2];
    private final String[] etiquetas = new String[2];
    /**
     * The current-location button, the save buttons and the saved-place list all act on this
     * field. It starts at the origin and changes only when a field gains focus.
     */
    private int campoActivo = 0;
    private Button fechaHoraButton;
    private ImageView favoriteIcon;
    private ListView resultados;
    /**
     * guardarLugar adds to this list directly, while removals go through lugaresAdapter.
     * saveLugares always writes this list.
     */
    private final ArrayList<Ubicacion> lugares = new ArrayList<>();
    private CasaTrabajoAdapter lugaresAdapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context is kept from attach time because the view setup, dialogs and request
        // callbacks all use it.
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_ruta_inicio, container, false);
        routeHelper = new RouteHelper(context);
        loadingDialog = DialogManager.getInstance().createLoadingDialog(context);
        campos[0] = v.findViewById(R.id.rutaOrigen);
        campos[1] = v.findViewById(R.id.rutaDestino);
        for (int i = 0; i < 2; i++) {
            final int campo = i;
            campos[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus changes nothing, so campoActivo keeps pointing at the last
                    // focused field even after the keyboard closes.
                    if (hasFocus) campoActivo = campo;
                }
            });
        }
        fechaHoraButton = v.findViewById(R.id.rutaFechaHora);
        favoriteIcon = v.findViewById(R.id.rutaFavorito);
        resultados = v.findViewById(R.id.rutaResultados);

        v.findViewById(R.id.rutaUbicacionActual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asking for permission does not wait for the answer. The position is read only
                // when searching, so if there is no fix by then, lugar reports the place as
                // unknown.
                GeoLocation.getInstance().requestPermission(getActivity());
                elegir(campoActivo, UBICACION_ACTUAL, getString(R.string.rutasTextoUbicacionActual));
            }
        });
        v.findViewById(R.id.rutaGuardarCasa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guardarLugar(CASA, R.string.rutasTextoCasa);
            }
        });
        v.findViewById(R.id.rutaGuardarTrabajo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guardarLugar(TRABAJO, R.string.rutasTextoTrabajo);
            }
        });
        fechaHoraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                elegirFechaHora();
            }
        });
        v.findViewById(R.id.rutaBuscar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogManager.getInstance().hideKeyboard(context, getView());
                buscar();
            }
        });
        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon shows the boolean that alternarRuta returns, and the favourites are
                // written straight away.
                setFavoriteIcon(MyApplication.state.favoritos.alternarRuta((RutaFavorita) ruta.clone()));
                MyApplication.state.saveFavorites(true);
            }
        });

        RecyclerView lugaresView = v.findViewById(R.id.rutaLugares);
        lugaresView.setLayoutManager(new LinearLayoutManager(context));
        lugaresAdapter = new CasaTrabajoAdapter(lugares, this);
        lugaresView.setAdapter(lugaresAdapter);
        // lugares is a fragment field that outlives the view, so clearing it first keeps a
        // recreated view from listing the saved places twice.
        lugaresAdapter.clear();
        lugaresAdapter.addAll(MyApplication.state.getLugares());

        // A favourite route: show it and search again
        if (getArguments() != null && getArguments().getSerializable("EXTRA_RUTA") != null) {
            // Works on a clone of the argument rather than on the argument object itself. The
            // stored keys are relabelled through resolvePlaceName before the search runs.
            ruta = (RutaFavorita) ((RutaFavorita) getArguments().getSerializable("EXTRA_RUTA")).clone();
            elegir(0, ruta.getOrigen(), routeHelper.resolvePlaceName(ruta.getOrigen()));
            elegir(1, ruta.getDestino(), routeHelper.resolvePlaceName(ruta.getDestino()));
            buscar();
        }
        // Runs after any favourite has been loaded, so the button shows that route's type and time
        // rather than the default.
        mostrarFechaHora();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.rutainicio, getString(R.string.miLinea_menu_DondeQuieroIr));
        // Favourites are loaded lazily here, because the star handler and mostrarRutas both read
        // state.favoritos.
        if (MyApplication.state.favoritos == null) MyApplication.state.loadFavorites(context, true);
        // Without permission nothing connects here; onRequestPermissionsResult connects once the
        // user has granted it.
        if (GeoLocation.getInstance().hasLocationPermission(context)) GeoLocation.getInstance().connectOnStart(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the connection that onResume made.
        GeoLocation.getInstance().disconnectOnStop("rutainicio_onpause");
    }

    // A search still pending when the app only stops ends on its own and shows its routes
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling by tag here keeps late responses from reaching views and dialogs that no
        // longer exist.
        VolleyManager.getInstance(context).cancelAll(tag);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code and the results are ignored; the permission is checked again directly.
        if (GeoLocation.getInstance().hasLocationPermission(context)) GeoLocation.getInstance().connectOnStart(getActivity());
    }

    // Puts in a field the place its value stands for (a key or the typed text) under a label
    private void elegir(int campo, String clave, String etiqueta) {
        // The label is kept so that valor can tell later whether the user has typed over it.
        claves[campo] = clave;
        etiquetas[campo] = etiqueta;
        campos[campo].setText(etiqueta);
    }

    // The field's value: the key of what was put in it, unless the user has typed over it
    private String valor(int campo) {
        String texto = campos[campo].getText().toString().trim();
        // After elegir(0, CASA, "Casa"), a field still reading "Casa" gives the CASA key. If the
        // user edits it to "Casa 2", it gives "Casa 2". The text is trimmed before the comparison.
        return claves[campo] != null && texto.equals(etiquetas[campo]) ? claves[campo] : texto;
    }

    // The field's place for the request, or null (the user is told) if it is empty or not known
    private Ubicacion lugar(int campo) {
        String valor = valor(campo);
        if (valor.isEmpty()) {
            DialogManager.getInstance().showMessage(getString(R.string.rutasFaltanDatos), context);
            return null;
        }
        // A fix at 40.4 and -3.7 gives the point "40.4,-3.7", which serves as both description and
        // point. Without a fix, the code falls through to the unknown-place message.
        if (UBICACION_ACTUAL.equals(valor)) {
            Location location = GeoLocation.getInstance().getLocation();
            if (location != null) {
                String punto = location.getLatitude() + "," + location.getLongitude();
                return new Ubicacion(null, etiquetas[campo], punto, punto);
            }
        } else if (CASA.equals(valor) || TRABAJO.equals(valor)) {
            // A saved-place key with no matching entry in lugares also falls through to that
            // message.
            for (Ubicacion lugar : lugares) if (valor.equals(lugar.getClave())) return lugar;
        } else {
            // Typed text is used as both description and point, so the directions request receives
            // the text itself.
            return new Ubicacion(null, valor, valor, valor);
        }
        // Reached only for the current location without a fix, or for a saved-place key that has
        // no entry.
        DialogManager.getInstance().showMessage(getString(R.string.rutasLugarDesconocido, routeHelper.resolvePlaceName(valor)), context);
        return null;
    }

    // Keeps the place of the active field as home or work, in place of the one kept before
    private void guardarLugar(String clave, int titulo) {
        // lugar has already shown its own message when it returns null.
        Ubicacion lugar = lugar(campoActivo);
        if (lugar == null) return;
        // Removes from the end so that the indices not yet visited stay valid. Every entry with
        // this key goes, so after the add below exactly one remains.
        for (int i = lugares.size() - 1; i >= 0; i--) if (clave.equals(lugares.get(i).getClave())) lugaresAdapter.removeAt(i);
        // Saving home while the field holds the current location stores the "lat,lng" point of
        // that moment, not a live position.
        lugares.add(new Ubicacion(clave, getString(titulo), lugar.getDescripcion(), lugar.getPunto()));
        lugaresAdapter.notifyDataSetChanged();
        MyApplication.state.saveLugares(lugares);
    }

    // Checks the fields and asks for the routes at the chosen time
    private void buscar() {
        Ubicacion origen = lugar(0);
        // The destination is resolved only when the origin succeeds, so the user sees at most one
        // message.
        Ubicacion destino = origen == null ? null : lugar(1);
        if (destino == null) return;
        // Points are compared ignoring case, so two fields holding the same typed text also count
        // as equal.
        if (origen.getPunto().equalsIgnoreCase(destino.getPunto())) {
            DialogManager.getInstance().showMessage(getString(R.string.rutasOrigenIgualDestino), context);
            return;
        }
        // Keys rather than labels are stored, so a favourite reopens with its markers and its
        // saved places.
        ruta.setOrigen(valor(0));
        ruta.setDestino(valor(1));
        // The time is stored as milliseconds in a string, and null means now. The request takes
        // seconds: 90000 becomes "90".
        long hora = ruta.getFechaHora() == null ? System.currentTimeMillis() : Long.parseLong(ruta.getFechaHora());
        String url = ApiUrls.directionsUrl(origen.getPunto(), destino.getPunto(), "llegada".equals(ruta.getTipo()),
                String.valueOf(hora / 1000), Locale.getDefault().getLanguage());
        // Both listeners below dismiss the loading dialog.
        loadingDialog.show();
        final ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                loadingDialog.dismiss();
                mostrarRutas(response.toString());
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                loadingDialog.dismiss();
                DialogManager.getInstance().showErrorDialog(context);
            }
        });
        request.sendGet(context, tag, false);
    }

    // Lists the routes if one of them rides the operator's lines
    private void mostrarRutas(String json) {
        GoogleDirections directions = Convert_lineasjson2lineas.Json2GoogleDirections(json);
        // The route counts only if the raw JSON holds a route on the operator's lines. Otherwise
        // the list is cleared and the star is hidden.
        if (directions == null || !routeHelper.hasAgencyRoute(json)) {
            resultados.setAdapter(null);
            favoriteIcon.setVisibility(View.GONE);
            DialogManager.getInstance().showMessage(getString(R.string.rutasSinResultados), context);
            return;
        }
        resultados.setAdapter(new RouteResultAdapter(getActivity(), directions.getRoutes().toArray(new Route[0]),
                getActivity().getWindowManager()));
        favoriteIcon.setVisibility(View.VISIBLE);
        // The star shows whether the current route is already among the favourites.
        setFavoriteIcon(MyApplication.state.favoritos.contieneRuta(ruta));
    }

    private void setFavoriteIcon(boolean isFavorite) {
        favoriteIcon.setImageResource(isFavorite ? R.drawable.ic_i_favoritos_relleno : R.drawable.ic_i_favoritos_vacio);
    }

    private void mostrarFechaHora() {
        // With no stored time the button reads the "now" string. Otherwise it shows day, month,
        // hours and minutes.
        String hora = ruta.getFechaHora() == null ? getString(R.string.rutasAhora)
                : DateFormat.format("dd/MM HH:mm", Long.parseLong(ruta.getFechaHora())).toString();
        fechaHoraButton.setText(getString("llegada".equals(ruta.getTipo()) ? R.string.rutasLlegada : R.string.rutasSalida, hora));
    }

    // Departure or arrival, now or at a chosen time; OK keeps the choice and searches again if routes are shown
    private void elegirFechaHora() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_fecha_hora);
        final DateTimePickerDialog picker = new DateTimePickerDialog(dialog);
        // The picker opens on the stored time and type, if there are any.
        if (ruta.getFechaHora() != null) picker.selectDateTime(Long.valueOf(ruta.getFechaHora()));
        if ("llegada".equals(ruta.getTipo())) picker.selectArrival();
        picker.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker gets ruta before the label is redrawn from it.
                picker.fillFavorite(ruta);
                dialog.dismiss();
                mostrarFechaHora();
                // A new search runs only while results are listed. A failed search clears the
                // adapter, so after one, OK does not search again.
                if (resultados.getAdapter() != null) buscar();
            }
        });
        dialog.show();
    }

    @Override
    public void onItemSelected(int position) {
        Ubicacion lugar = lugares.get(position);
        // The saved place's key and title go into whichever field was active.
        elegir(campoActivo, lugar.getClave(), lugar.getTitulo());
    }

    @Override
    public void onItemDelete(int position) {
        lugaresAdapter.removeAt(position);
        // The list gets written after the adapter removes the entry from it.
        MyApplication.state.saveLugares(lugares);
    }

    @Override
    public void onItemEdit(int position) {
        // The dialog edits the place itself and reports back through onTitleSaved.
        new EditTitleDialog(context, this).show(lugares.get(position));
    }

    @Override
    public void onTitleSaved() {
        // Redraws the edited title and saves it.
        lugaresAdapter.notifyDataSetChanged();
        MyApplication.state.saveLugares(lugares);
    }
}
