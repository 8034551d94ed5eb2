/*
 * Shows sale points on a Google map inside a menu screen, with an optional notice overlay taken
 * from the app configuration. onCreate makes a MapController, and onCreateView inflates the views
 * and asks for the map asynchronously. onMapReady hands the map to the controller, sets the
 * default camera once, handles the location permission and gets sale points from the controller,
 * the shared app state or a GET request. Positions reach onLocation only between onResume, which
 * registers this fragment as GeoLocation's listener, and onPause, which clears it. onDestroyView
 * clears the map and cancels this fragment's tagged requests.
 */
package com.taltaro.cityss.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.Constantes;
import com.taltaro.cityss.Flags;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.map2.MapController;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.datos.ConfiguracionVista;
import com.taltaro.cityss.lineasjson.obtenerpuntosdeventa.Punto;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.GeoLocation;
import com.taltaro.cityss.ui.MenuFragment;
import com.taltaro.globalsu.globalapp.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MapFragment extends MenuFragment implements OnMapReadyCallback, GeoLocation.LocationReceiver {
    /**
     * special flag that indicates we should move to the current location
     * as soon as we receive it
     */
    private boolean locationCentered = false;

    /**
     * Null until onMapReady; onLocation and enableMyLocation return early while it is null.
     */
    private GoogleMap map;

    private DialogManager.LoadingDialog loadingDialog;

    /**
     * Survives view recreation as a fragment field, so only the first onMapReady moves the camera
     * to the default position.
     */
    private boolean initialCameraSet = false;

    private MapController mapController;
    private RelativeLayout overlayLayout;
    private Button nextButton;
    private TextView overlayText;

    /**
     * After loading, this same list reference is given to MyApplication.state and to the
     * controller.
     */
    private ArrayList<Punto> points = new ArrayList<>();

    /**
     * Set in onAttach, which runs before onCreate, so the MapController created there gets a
     * non-null context.
     */
    private Context context;
    private FragmentActivity activity;
    private final String tag = MapFragment.class.getName();


    public MapFragment() {
        // Required empty public constructor
    }

    /**
     * Enables the My Location layer; nothing happens without the location permission.
     */
    private void enableMyLocation(GoogleMap map) {
        // map not ready yet
        if (this.map == null) return;

        // Throws SecurityException when the location permission is missing; the error is only
        // logged, and only when Flags.verbose is set.
        try {
            map.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            if (Flags.verbose)
                Log.e("GLOBAL_", e.getMessage() != null ? e.getMessage() : "error map");
        }
    }

    /**
     * Parses the response text, appends the stops to points and publishes the list to the app
     * state, so a later onMapReady can reuse it without a request.
     */
    private void loadPoints(String json) {
        // Dismissed before parsing, so the dialog closes even when parsing yields null and nothing
        // is drawn.
        loadingDialog.dismiss();

        List<Punto> pp = Convert_lineasjson2lineas.PuntosDeVenta(json);
        if (pp == null) return;

        this.points.addAll(pp);
        MyApplication.state.setPuntosVenta(this.points);

        this.mapController.setSalePoints(this.points);
    }

    /**
     * Shows the overlay only when configuration has a "puntos_de_venta" entry with activo not 0;
     * in every other case the three views are hidden.
     */
    private void updateOverlay() {
        if (Constantes.configuracion.listadoConfiguracionVista.containsKey("puntos_de_venta")) {
            ConfiguracionVista aviso = Constantes.configuracion.listadoConfiguracionVista.get("puntos_de_venta");
            if (aviso != null && aviso.activo != 0) {
                overlayText.setText(aviso.mensaje);
                nextButton.setVisibility(View.VISIBLE);
                overlayText.setVisibility(View.VISIBLE);
                overlayLayout.setVisibility(View.VISIBLE);
                if (aviso.colortexto != null) {
                    try {
                        int color = Color.parseColor(aviso.colortexto);
                        // Color.parseColor throws on an invalid string, which is caught; a parsed
                        // 0, such as "#00000000", is skipped and the layout color stays.
                        if (color != 0) overlayText.setTextColor(color);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (aviso.colorfondo != null) {
                    try {
                        int color = Color.parseColor(aviso.colorfondo);
                        if (color != 0) overlayLayout.setBackgroundColor(color);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning here keeps the hiding block below from undoing the visible state.
                return;
            }
        }
        nextButton.setVisibility(View.INVISIBLE);
        overlayText.setVisibility(View.INVISIBLE);
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    private void requestPoints() {
        // Dismissed by loadPoints on success or showLoadError on failure.
        loadingDialog.show();

        String date = "10000000";

        // Float forms of the same position used as the default camera in onMapReady.
        String lat = String.valueOf(28.108667f);
        String lng = String.valueOf(-15.416799f);

        final String url = ApiUrls.puntosVentaUrl(lat, lng, date);

        // setup request
        final ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                // Converted back to text because loadPoints parses from a JSON string.
                loadPoints(response.toString());
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                showLoadError();
                // Only this field gets a new empty list; the app state and controller keep the
                // earlier reference.
                points = new ArrayList<>();
            }
        });
        // The tag lets onDestroyView cancel this request through cancelAll.
        request.sendGet(context, this.tag, false);
    }

    private void showLoadError() {
        this.loadingDialog.dismiss();
        DialogManager.getInstance().showErrorDialog(context);
    }

    /**
     * Implementation of LocationReceiver
     *
     * @param location location
     */
    @Override
    public void onLocation(Location location) {
        // Only the first non-null fix after the map is ready moves the camera; locationCentered is
        // never reset in this class.
        if (this.locationCentered || location == null || map == null) return;

        this.locationCentered = true;

        LatLng current = new LatLng(location.getLatitude(), location.getLongitude());
        // Jumps to the position at once, then animates the zoom to level 16.
        map.moveCamera(CameraUpdateFactory.newLatLng(current));

        CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
        map.animateCamera(zoom);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for permission requests and GeoLocation.connectOnStart.
        activity = getActivity();

        mapController = new MapController(this.context);
        mapController.clearAll();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_map, container, false);

        overlayLayout = v.findViewById(R.id.map_overlay);
        nextButton = v.findViewById(R.id.buttonMapSiguiente);
        overlayText = v.findViewById(R.id.textViewOverlay);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayLayout.setVisibility(View.INVISIBLE);
            }
        });
        // Created before getMapAsync, so requestPoints, called from onMapReady, always finds a
        // dialog.
        loadingDialog = DialogManager.getInstance().createLoadingDialog(context);

        // Runs after the three overlay views are found, since it changes them.
        updateOverlay();

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMap_map);
        // Without the child map fragment onMapReady never runs, so no points are loaded or drawn.
        if (mapFragment != null) mapFragment.getMapAsync(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (this.mapController != null)
            this.mapController.clearMap(true, true, true);
        if (this.loadingDialog != null) loadingDialog.dismiss();

        // cancel pending requests of this fragment; one still pending when the app only stops ends on its own
        VolleyManager.getInstance(this.context).cancelAll(this.tag);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Assigned first because enableMyLocation returns early while this.map is null.
        this.map = googleMap;

        this.mapController.map = this.map;
        this.mapController.mode = MapController.MapMode.Ninguno;

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(true);

        if (!this.initialCameraSet) {
            this.initialCameraSet = true;

            double defaultLat = 28.108667373657227;
            double defaultLon = -15.41679859161377;
            LatLng isabel2 = new LatLng(defaultLat, defaultLon);

            CameraUpdate isabel2card = CameraUpdateFactory.newLatLngZoom(isabel2, 16f);
            this.map.moveCamera(isabel2card);
        }

        // When permission is requested, the result comes back in onRequestPermissionsResult.
        if (GeoLocation.getInstance().hasLocationPermission(this.context)) {
            this.enableMyLocation(googleMap);
        } else {
            GeoLocation.getInstance().requestPermission(this.activity);
        }

        // Source order: points the controller already holds are redrawn; otherwise stops in the
        // app state are reused; only when that is null or empty is a request sent.
        if (this.mapController.salePoints != null && this.mapController.salePoints.size() != 0) {
            this.mapController.refreshSalePoints();
        } else {
            if (MyApplication.state.getPuntosVenta() == null || MyApplication.state.getPuntosVenta().size() == 0) {
                requestPoints();
            } else {
                this.points = MyApplication.state.getPuntosVenta();
                this.mapController.setSalePoints(this.points);
            }
        }
    }

    @Override
    public void onPause() {
        // Stops location updates while paused; onResume connects again when permission and
        // location are available.
        GeoLocation.getInstance().disconnectOnStop("icono_onpause");

        // avoid callbacks on a destroyed view
        GeoLocation.getInstance().listener = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, and fine location is checked again before enabling the
        // layer and starting updates.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission accept; so enable mylocation in map
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                enableMyLocation(map);
                GeoLocation.getInstance().connectOnStart(this.activity);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets this screen as the current destination and title on each resume.
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.mapaPuntosDeVenta, getString(R.string.miLinea_menu_PuntosVenta));

        // ask for permissions when not granted
        if (GeoLocation.getInstance().hasLocationPermission(this.context)) {
            // The layer and updates start only when permission is granted and checkLocationEnabled
            // returns true.
            if (GeoLocation.getInstance().checkLocationEnabled(this.context, true)) {
                // permission accept; so enable mylocation in map
                this.enableMyLocation(map);
                GeoLocation.getInstance().connectOnStart(this.activity);
            }
        } else {
            GeoLocation.getInstance().requestPermission(this.activity);
        }

        // setup listener after permission check
        GeoLocation.getInstance().listener = this;
    }
}
