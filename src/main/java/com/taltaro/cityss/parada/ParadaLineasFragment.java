/*
 * The fragment drives the lifecycle, the panel and the timers. A MapController owns the markers
 * and the shared GoogleMap, and a presenter handles the menu actions and the routes. The selected
 * stop lives in MyApplication.state, and both the panel and the next-bus request read it from
 * there. The map arrives asynchronously, so each map-dependent step checks map for null;
 * onMapReady sets the listeners, the mode and the first bus request. From onResume to onPause a
 * main-thread timer refreshes the buses and, while the panel is shown, the next buses, and
 * GeoLocation feeds fixes to onLocation.
 */
package com.taltaro.cityss.parada;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.taltaro.cityss.Flags;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.datos.Parada;
import com.taltaro.cityss.lineasjson.datos.Vehiculo;
import com.taltaro.cityss.map2.MapController;
import com.taltaro.cityss.map2.MapItem;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.LineasRepository;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.cityss.store.LocalDataStore;
import com.taltaro.cityss.ui.MenuFragment;
import com.taltaro.cityss.util.AppUtils;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.GeoLocation;
import com.taltaro.globalsu.globalapp.R;

import org.json.JSONObject;

import java.util.ArrayList;

// The network map ("dónde estoy"): the stops in view, the buses, the lines and routes through the selected stop,
// and the selected stop's next buses. As the next-bus screen it opens on the selected stop alone.
public class ParadaLineasFragment extends MenuFragment implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GeoLocation.LocationReceiver {

    // Seconds between updates of the buses and the next buses
    private static final int REFRESCO = 10;

    /**
     * Fixed at construction; it chooses the map mode, the screen title and whether a location fix
     * may move the camera.
     */
    private final boolean proximaGuagua;
    private Context contexto;
    private GoogleMap map;
    private MapController mapa;
    private ParadaLineasPresenter presentador;
    private View panel;
    private TextView nombreParada;
    private TextView proximas;
    private ImageView favorito;
    private DialogManager.LoadingDialog cargandoHorarios;
    /**
     * Set on the first usable location fix, so the camera follows the user only once per fragment
     * instance.
     */
    private boolean camaraCentrada = false;
    /**
     * Tags every request of this fragment so onStop can cancel them together through cancelAll.
     */
    private final String tag = ParadaLineasFragment.class.getName();
    /**
     * Bound to the main looper so the refresh runs on the UI thread, where the map and the views
     * may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Refresh loop: each run reposts itself after REFRESCO * 1000 = 10000 ms, so the one post from
     * onResume keeps it going until onPause removes it.
     */
    private final Runnable actualizar = new Runnable() {
        @Override
        public void run() {
            // Skipped while the map is not ready yet or after onDestroyView has cleared it.
            if (map != null) pedirGuaguas();
            // The panel becomes visible only through mostrarParada, which first checks that a stop
            // is selected, so pedirProximas has a stop to read.
            if (panel != null && panel.getVisibility() == View.VISIBLE) pedirProximas();
            handler.postDelayed(this, REFRESCO * 1000);
        }
    };

    public ParadaLineasFragment() {
        // With no argument the fragment is the network-map screen.
        this(false);
    }

    // proximaGuagua: the next-bus screen of the selected stop
    public ParadaLineasFragment(boolean proximaGuagua) {
        this.proximaGuagua = proximaGuagua;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for onCreate, the requests and the dialogs, which need a Context outside the view.
        contexto = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The controller is built first because the presenter takes it; both live until onDestroy.
        mapa = new MapController(contexto);
        presentador = new ParadaLineasPresenter(contexto, mapa, new LineasRepository());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_parada_lineas, container, false);
        panel = v.findViewById(R.id.paradaLineas_panel);
        nombreParada = v.findViewById(R.id.paradaLineas_parada);
        proximas = v.findViewById(R.id.paradaLineas_proximas);
        favorito = v.findViewById(R.id.paradaLineas_favorito);
        // The star keeps the selected stop among the favourites
        favorito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Favourites are loaded lazily. The toggle's result is taken as whether the stop
                // is now a favourite and sets the star, and the list is saved after every tap.
                if (MyApplication.state.favoritos == null) MyApplication.state.loadFavorites(contexto, true);
                mostrarFavorito(MyApplication.state.favoritos.alternarParada(MyApplication.state.selectedStop.getParada()));
                MyApplication.state.saveFavorites(true);
            }
        });
        // In next-bus mode the panel and its request start at once, without waiting for the map.
        if (proximaGuagua) mostrarParada();

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.paradaLineas_mapa);
        // The map comes later through onMapReady; until then map stays null.
        if (mapFragment != null) mapFragment.getMapAsync(this);
        return v;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The controller draws on the same GoogleMap instance the fragment listens to.
        mapa.map = googleMap;
        map.setOnCameraIdleListener(this);
        map.setOnMarkerClickListener(this);
        map.setOnInfoWindowClickListener(this);
        // The my-location layer is enabled only with permission; a SecurityException is caught and
        // logged only when Flags.verbose is set.
        if (GeoLocation.getInstance().hasLocationPermission(contexto)) {
            try {
                map.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                if (Flags.verbose) Log.e("GLOBAL_", "error map");
            }
        }

        // Next-bus mode shows only the selected stop. Otherwise mode Ninguno starts the camera at
        // a fixed point at zoom 16, until the first location fix moves it.
        if (proximaGuagua) {
            mapa.mode = MapController.MapMode.SoloParadaActual;
            mapa.showCurrentStop();
        } else {
            mapa.mode = MapController.MapMode.Ninguno;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(28.108667373657227, -15.41679859161377), 16f));
        }
        // First bus request right away, instead of waiting for the first timer tick 10 s after
        // onResume.
        pedirGuaguas();
    }

    // The stops in view, the markers shown by the visible area
    @Override
    public void onCameraIdle() {
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        // Only in mode Ninguno are the stops inside the visible bounds loaded from the local
        // store; in the other modes only marker visibility is updated.
        if (mapa.mode == MapController.MapMode.Ninguno) {
            mapa.addStops(LocalDataStore.getInstance().getParadasInBounds(visible), true);
        }
        mapa.updateVisibleMarkers(visible);
    }

    // A stop becomes the selected one; a bus shows its route
    @Override
    public boolean onMarkerClick(Marker marker) {
        MapItem item = (MapItem) marker.getTag();
        // Markers without a MapItem tag get the map's default handling alone.
        if (item == null) return false;
        if (item.type == MapItem.MapItemType.Parada) {
            mapa.selectStop((Parada) item.data);
            mostrarParada();
        } else if (item.type == MapItem.MapItemType.Bus) {
            Vehiculo vehiculo = (Vehiculo) item.data;
            // The bus is kept as the selected one before its route is asked for by concession and
            // variant code.
            mapa.selectedBus = item;
            presentador.cargarRecorridoGuagua(vehiculo.codigoConcesion, vehiculo.codigoVariante);
        }
        // Returning false lets the map also do its default marker handling, such as opening the
        // info window.
        return false;
    }

    // A bus's info window opens its line's schedule
    @Override
    public void onInfoWindowClick(Marker marker) {
        MapItem item = (MapItem) marker.getTag();
        if (item != null && item.type == MapItem.MapItemType.Bus) {
            // Kept in a field so onStop can dismiss it if the screen stops while it is open.
            cargandoHorarios = DialogManager.getInstance().createLoadingDialog(contexto);
            presentador.abrirHorarios(cargandoHorarios, (Vehiculo) item.data);
        }
    }

    @Override
    public void onLocation(Location location) {
        // Ignored in next-bus mode, after the first centring, for a null fix and before the map is
        // ready; only the centre moves, the zoom is kept.
        if (proximaGuagua || camaraCentrada || location == null || map == null) return;
        camaraCentrada = true;
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
    }

    private void mostrarParada() {
        // With no selected stop the panel is left as it was.
        if (MyApplication.state.selectedStop == null || MyApplication.state.selectedStop.getParada() == null) return;
        Parada parada = MyApplication.state.selectedStop.getParada();
        panel.setVisibility(View.VISIBLE);
        nombreParada.setText(getString(R.string.parada_numero_nombre, parada.codigoParada, parada.nombreParada));
        // The loading text stays until pedirProximas gets an answer or an error.
        proximas.setText(R.string.cargando);
        if (MyApplication.state.favoritos == null) MyApplication.state.loadFavorites(contexto, true);
        mostrarFavorito(MyApplication.state.favoritos.contieneParada(parada.codigoParada));
        pedirProximas();
    }

    private void mostrarFavorito(boolean esFavorita) {
        favorito.setImageResource(esFavorita ? R.drawable.ic_i_favoritos_relleno : R.drawable.ic_i_favoritos_vacio);
    }

    private void pedirProximas() {
        // The stop code is read from MyApplication.state at call time, so a timer tick after a new
        // selection asks about the new stop.
        final ApiRequest request = new ApiRequest(ApiUrls.proximasGuaguasUrl(MyApplication.state.selectedStop.getCodigoParada()));
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                ArrayList<Vehiculo> vehiculos = Convert_lineasjson2lineas.VehiculosCercanos(response.toString());
                // A null list from the converter and a network error both end in the same
                // no-information text.
                if (vehiculos == null) proximas.setText(R.string.ProxBusIconograficoNoInfo);
                else proximas.setText(new AppUtils().buildNextBusText(vehiculos, contexto));
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                proximas.setText(R.string.ProxBusIconograficoNoInfo);
            }
        });
        request.sendGet(contexto, tag, false);
    }

    private void pedirGuaguas() {
        final ApiRequest request = new ApiRequest(ApiUrls.posicionVehiculosUrl());
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                // The response can arrive after onDestroyView has set map to null; then it is
                // dropped.
                if (map == null) return;
                mapa.updateBuses(Convert_lineasjson2lineas.ConvertPosicionVehiculos(response.toString()));
                // The new bus markers are filtered by the area in view right away, not at the next
                // camera idle.
                mapa.updateBusVisibility(map.getProjection().getVisibleRegion().latLngBounds);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; the bus markers keep their last positions until the next
                // tick.
                request.logError(error);
            }
        });
        request.sendGet(contexto, tag, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_parada_lineas, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Every handled item returns true, and most of them are passed on to the presenter.
        if (id == R.id.mapa_paradaSeleccionada) presentador.mostrarSeleccionParada();
        else if (id == R.id.mapa_lineasParada) presentador.mostrarLineasDesdeParada(getChildFragmentManager());
        else if (id == R.id.mapa_recorridosParada) presentador.mostrarRecorridosDesdeParada(getChildFragmentManager());
        else if (id == R.id.mapa_redLineas) presentador.mostrarRedDeLineas(getChildFragmentManager());
        else if (id == R.id.mapa_buscarLinea) presentador.dialogoBuscarConcesion();
        else if (id == R.id.mapa_buscarGuagua) presentador.dialogoBuscarGuagua();
        else if (id == R.id.mapa_buscarParada) presentador.dialogoBuscarParada();
        else if (id == R.id.mapa_todasParadas && map != null) {
            // The selection is cleared and onCameraIdle re-runs for the current visible area; with
            // no map this item falls through to the superclass.
            mapa.resetSelection();
            onCameraIdle();
        } else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.getInstance().navigateWithTitle(proximaGuagua ? ActivityMain.Destination.proxGuagua : ActivityMain.Destination.mapa,
                getString(proximaGuagua ? R.string.miLinea_menu_ProximaGuagua : R.string.miLinea_menu_DondeEstoy));
        // Starts the refresh loop, which removeCallbacks in onPause stops.
        handler.postDelayed(actualizar, REFRESCO * 1000);
        // Without permission the fragment only asks for it and the listener is not set, so no fix
        // reaches onLocation until a later resume with permission.
        if (GeoLocation.getInstance().hasLocationPermission(contexto)) {
            GeoLocation.getInstance().connectOnStart(getActivity());
            GeoLocation.getInstance().listener = this;
        } else {
            GeoLocation.getInstance().requestPermission(getActivity());
        }
    }

    @Override
    public void onPause() {
        // The loop stops first so no request is sent while paused; then GeoLocation disconnects
        // and the listener is dropped so no fix reaches a paused screen.
        handler.removeCallbacks(actualizar);
        GeoLocation.getInstance().disconnectOnStop("paradalineas_onpause");
        GeoLocation.getInstance().listener = null;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels this fragment's pending requests by tag, so Volley delivers none of their
        // callbacks after the stop.
        VolleyManager.getInstance(contexto).cancelAll(tag);
        if (cargandoHorarios != null) cargandoHorarios.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the markers; clearing map makes later responses and ticks skip all map work.
        mapa.clearMap(true, true, true);
        map = null;
    }

    @Override
    public void onDestroy() {
        // The presenter's references are released before the controller it was given is released.
        presentador.liberarReferencias();
        mapa.release();
        super.onDestroy();
    }
}
