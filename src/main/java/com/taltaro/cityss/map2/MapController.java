/*
 * Keeps Google Maps markers for stops, buses and sale points, plus one polyline per route variant,
 * in step with data from the rest of the app. Stops are keyed by stop code and buses by vehicle
 * id, so adding the same item again reuses its marker. Sale points are kept in a plain list.
 * Public methods set the mode field, and the visibility passes (updateVisibleMarkers,
 * updateStopVisibility, updateBusVisibility) read it to decide what they may show or hide. The
 * selected stop lives in the shared MyApplication.state, while selectedStop and selectedBus here
 * hold the marker that was last focused. The map field has to be set before items are added,
 * because createMarkerItem attaches a real Marker only when map is non-null.
 */
package com.taltaro.cityss.map2;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.taltaro.cityss.Flags;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.SelectedStop;
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.lineasjson.datos.Parada;
import com.taltaro.cityss.lineasjson.datos.Variante;
import com.taltaro.cityss.lineasjson.datos.Vehiculo;
import com.taltaro.cityss.lineasjson.obtenerpuntosdeventa.Punto;
import com.taltaro.cityss.store.LocalDataStore;
import com.taltaro.globalsu.globalapp.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapController {

    /**
     * Each icon is loaded from its drawable on first use and then reused for every marker of that
     * kind.
     */
    private BitmapDescriptor busIcon;
    private BitmapDescriptor stopIcon;
    private BitmapDescriptor salePointIcon;

    /**
     * Used to read string resources and to show toasts; release() sets it to null.
     */
    private Context context;


    public MapController(Context context)
    {
        this.context = context;
    }

    /**
     * How each mode is used: updateStopVisibility acts only in Ninguno; updateBusVisibility does
     * nothing in ViendoGuaguasDeConcesion and, in TrazadoVariante, keeps only the selected bus;
     * updateBuses hides every non-selected bus in TrazadoVariante.
     */
    public enum MapMode {
        TodasParadasDeUnaLinea,
        TrazadoVariante,
        SoloParadaActual,
        ViendoConcesion,
        ViendoGuaguasDeConcesion,
        Ninguno
    }


    /**
     * Keyed by codigoParada, with one marker per stop even when several variants share it; the
     * codes of those variants collect in MapItem.codes.
     */
    private final HashMap<String,MapItem> stopMarkers = new HashMap<>();
    /**
     * Keyed by idVehiculo; updateBuses brings it in line with each list of vehicles it receives.
     */
    private final HashMap<String,MapItem> busMarkers = new HashMap<>();
    public final ArrayList<MapItem> salePoints = new ArrayList<>();
    /**
     * Keyed by GetCodigosVariante(). Adding a variant whose code is already present replaces the
     * map entry.
     */
    private final Map<String, RouteLine> routeLines = new HashMap<>();

    /**
     * Set by focusStop and focusBus, and each of them clears the other, so after a focus call only
     * one of the two is set.
     */
    public MapItem selectedStop = null;
    public MapItem selectedBus;
    public String selectedConcessionCode = null;
    public MapMode mode = MapMode.Ninguno;
    public GoogleMap map;

    /**
     * Builds a MapItem whose MarkerOptions depend on type. It returns null when the data is null
     * or has no usable position, and callers store only non-null results. The Marker itself is
     * created only when map is set, and its tag points back to the MapItem so a marker event can
     * recover its data.
     */
    private MapItem createMarkerItem(Object data, String variantCode, MapItem.MapItemType type, BitmapDescriptor icon, boolean visible)
    {
        MapItem marker = new MapItem();
        marker.variantCode = variantCode;
        marker.data = data;
        marker.type = type;

        // For stops, the caller's visible flag is applied to the options as given.
        if(type == MapItem.MapItemType.Parada)
        {
            Parada p = (Parada)data;
            if(p == null)
                return null;

            marker.markerOptions = new MarkerOptions()
                    .position(new LatLng(p.lat, p.lon))
                    .visible(visible)
                    .icon(icon)
                    .title(p.nombreParada)
                    .snippet(null);
        }
        else if(type == MapItem.MapItemType.Bus)
        {
            Vehiculo v = (Vehiculo)data;
            // A latitude or longitude of exactly zero counts as no position. Such a vehicle gets
            // no marker here, and updateBuses tries again with the next list.
            if(v == null || v.latitud == 0 || v.longitud == 0)
                return null;

            try {
                // Bus markers always start hidden; updateBusVisibility, showConcessionBuses or
                // focusBus reveal them.
                marker.markerOptions = new MarkerOptions()
                        .position(new LatLng(v.latitud, v.longitud))
                        .visible(false)
                        .icon(icon)
                        .title(String.format(context.getString(R.string.infoBusProduccion), v.comercialConcesion));

            } catch (NumberFormatException e) {
                if(Flags.verbose)
                Log.e("GLOBAL_", "error marker vehicle");

                return null;
            }
        }
        else if(type == MapItem.MapItemType.PuntodeVenta)
        {
            Punto pv = (Punto)data;
            if(pv == null || pv.getLat() == null || pv.getLon() == null)
                return null;

            // Sale point coordinates arrive as strings. One that fails to parse drops only that
            // point, not the rest of the list.
            try {
                double lat = Double.parseDouble(pv.getLat());
                double lon = Double.parseDouble(pv.getLon());
                // No visible() call is made here, so the MarkerOptions default of visible applies
                // and the visible argument has no effect for sale points.
                marker.markerOptions = new MarkerOptions()
                        .position(new LatLng(lat, lon))
                        .icon(icon)
                        .title(pv.getNombre())
                        .snippet(pv.getDireccion());
            } catch (NumberFormatException e) {
                if(Flags.verbose)
                    Log.e("GLOBAL_", "error marker punto venta");

                return null;
            }
        }

        // codes stays null when variantCode is null, which is the case for buses here. Every
        // caller that creates a stop passes a non-null code, so addVariant can append to codes.
        if(variantCode != null) {
            marker.codes = new ArrayList<>();
            marker.codes.add(variantCode);
        }

        if(map != null) {
            marker.marker = map.addMarker(marker.markerOptions);
            marker.marker.setTag(marker);
        }

        return marker;
    }


    /**
     * Adds each variant of the concession with the same colour and with its markers and route
     * hidden, whether or not a stop is selected. showConcession, highlightVariant or showAllStops
     * then choose what is displayed.
     */
    private void addConcessionRoutes (Concesion concesion)
    {
        SelectedStop sp = MyApplication.state.selectedStop;
        List<Variante> variantes = concesion.variantes;

            if(sp != null){
                if(variantes != null) {
                    for (Iterator<Variante> v = variantes.iterator(); v.hasNext(); ) {
                        addVariant(v.next(), "#006060", false);
                    }
                }
            } else if(variantes!=null){
                for (Iterator<Variante> v = variantes.iterator(); v.hasNext(); ) {
                    addVariant(v.next(), "#006060", false);
                }
            }

    }

    /**
     * Shows only the stops whose codes contain variantCode and only that variant's polyline, then
     * opens the info window of the shared selected stop. This needs
     * MyApplication.state.selectedStop to be non-null; showRouteForSelection checks that before
     * calling.
     */
    private void highlightVariant(String variantCode) {

        for(Map.Entry<String, MapItem> entry : stopMarkers.entrySet()) {
            MapItem marker = entry.getValue();
            marker.marker.setVisible(marker.codes.contains(variantCode));
        }

        for(Map.Entry<String, RouteLine> entry : routeLines.entrySet()) {
            RouteLine lineRoute = entry.getValue();
            boolean visible = lineRoute.variant.GetCodigosVariante().equals(variantCode);
            lineRoute.polyline.setVisible(visible);

        }

        // If the selected stop has no marker here, the method only logs, and only in verbose
        // builds.
        MapItem pcmActual = stopMarkers.get(MyApplication.state.selectedStop.getCodigoParada());
        if(pcmActual != null)
        {
            if(pcmActual.marker != null)
            {
                pcmActual.marker.showInfoWindow();
            }
            else if (Flags.verbose) Log.d("MapaController","pcmActual.Marcador == null");
        }
        else if (Flags.verbose) Log.d("MapaController","pcmActual == null");

    }

    /**
     * Makes sure the shared selected stop has a marker, created hidden with the code VarianteX. A
     * marker already stored under the same stop code is reused unchanged.
     */
    private void addCurrentStopMarker()
    {
        if(MyApplication.state.selectedStop == null || MyApplication.state.selectedStop.getCodigoParada() == null)
            return;

        if(stopIcon == null) {
            stopIcon = BitmapDescriptorFactory.fromResource(R.drawable.icono_parada_mapa_v2);
        }

        MapItem marker = stopMarkers.get(MyApplication.state.selectedStop.getCodigoParada());
        if(marker == null) {
            marker = createMarkerItem(
                    MyApplication.state.selectedStop.getParada(),
                    "VarianteX",
                    MapItem.MapItemType.Parada,
                    stopIcon,
                    false);

            if (marker != null) {
                stopMarkers.put(MyApplication.state.selectedStop.getParada().codigoParada, marker);
            }
        }
    }

    /**
     * Removes the selected stop and bus markers from the map, not just their info windows, and
     * forgets them. The bus is also taken out of busMarkers so that updateBuses creates a fresh
     * marker for it.
     */
    private void clearSelection() {
        if(selectedStop != null)
        {
            if(selectedStop.marker != null) {
                if (selectedStop.marker.isInfoWindowShown()) {
                    selectedStop.marker.hideInfoWindow();
                }
                selectedStop.marker.remove();
                selectedStop = null;
            }
        }

        if(selectedBus != null)
        {
            if(selectedBus.marker != null) {
                if (selectedBus.marker.isInfoWindowShown()) {
                    selectedBus.marker.hideInfoWindow();
                }
                selectedBus.marker.remove();
                // the next update draws the bus again
                busMarkers.values().remove(selectedBus);
                // values().remove drops the entry whose value equals selectedBus, because
                // busMarkers is keyed by vehicle id, not by MapItem.
                selectedBus = null;
            }
        }
    }
    /**
     * The polylines stay in routeLines, so highlightVariant can show them again without rebuilding
     * them.
     */
    private void hideAllRoutes()
    {
        for(Map.Entry<String, RouteLine> entry : routeLines.entrySet()) {
            entry.getValue().polyline.setVisible(false);
        }
    }

    public int countStops()
    {
        return stopMarkers.size();
    }

    /**
     * Rebuilds the map for the concession named by selectedConcessionCode. It drops stops, routes
     * and sale points but keeps buses, adds every variant with hidden routes, and then makes every
     * stop visible. If the code matches no concession, it returns with nothing changed, mode
     * included.
     */
    public void showConcession(MapMode mode)
    {
        Concesion concesion = MyApplication.state.findConcesion(selectedConcessionCode);
        if(concesion == null)
            return;

        clearSelection();
        // The arguments keep the map reference and the bus markers, and reset selectedStop.
        clearMap(false,false,true);
        addConcessionRoutes(concesion);
        for(Map.Entry<String, MapItem> entry : stopMarkers.entrySet()) {
            MapItem marker = entry.getValue();
            marker.marker.setVisible(true);
        }
        this.mode = mode;
    }

    /**
     * Only records the stop in the shared app state. It ignores stops that have no marker here,
     * and it neither moves the camera nor changes selectedStop.
     */
    public void selectStop(Parada stop)
    {
        if(stop == null)
            return;

        if(!stopMarkers.containsKey(stop.codigoParada))
            return;

        if(MyApplication.state.selectedStop == null)
            MyApplication.state.selectedStop = new SelectedStop();

        MyApplication.state.selectedStop.setParada(stop);

    }
    /**
     * Merges a variant's stops into stopMarkers and draws its polyline. A stop already present
     * gains this variant's code in codes. If the stop is this variant's first (orden 0), its
     * variantCode becomes this variant's code, which showRouteForSelection then prefers. The
     * visible flag only turns existing markers on, never off. map must be non-null for
     * addPolyline.
     */
    public void addVariant(Variante variant, String variantColor, boolean visible) {

        if(stopIcon == null) {
            stopIcon = BitmapDescriptorFactory.fromResource(R.drawable.icono_parada_mapa_v2);
        }

        // Paradas is a map, and only its values (the stops) are used.
        Iterator it = variant.Paradas.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            Parada stop = (Parada) pair.getValue();

            MapItem marker = stopMarkers.get(stop.codigoParada);
            boolean origin = stop.orden == 0;

            if (marker == null) {
                marker = createMarkerItem(
                        stop,
                        variant.GetCodigosVariante(),
                        MapItem.MapItemType.Parada,
                        stopIcon,
                        visible);

                if (marker != null) {
                    stopMarkers.put(stop.codigoParada, marker);
                }
            } else {
                // A stop on variants A and B ends with codes [A, B], so highlightVariant(B) still
                // shows it.
                marker.codes.add(variant.GetCodigosVariante());

                if (origin) {
                    marker.variantCode = variant.GetCodigosVariante();
                }

                if (visible) {
                    if (marker.marker != null)
                        marker.marker.setVisible(true);
                }
            }
        }
        // The polyline is created even when map exists but its options hold no points, as happens
        // when the variant has no Trazado.
        RouteLine line = new RouteLine(variant, variantColor);
        line.polyline = map.addPolyline(line.polylineOptions);
        line.polyline.setVisible(visible);
        routeLines.put(variant.GetCodigosVariante(), line);

    }

    /**
     * Takes the bounds currently on screen. Sale points are checked against them in every mode,
     * while stops and buses follow the mode rules of their own passes.
     */
    public void updateVisibleMarkers(LatLngBounds screen) {


        updateStopVisibility(screen);

        for(MapItem marker: salePoints)
        {
            marker.marker.setVisible(screen.contains(marker.marker.getPosition()));
        }

        updateBusVisibility(screen);
    }

    /**
     * With clearAll, it removes stops, routes and sale points but keeps buses and selectedStop. If
     * the shared selected stop has no concession, it may add that stop's single hidden marker;
     * otherwise it adds every variant of the concession, hidden.
     */
    public void refresh(Boolean clearAll, Boolean showSelectedStop)
    {
        if(clearAll)
            clearMap(false,false,false);

        SelectedStop sp = MyApplication.state.selectedStop;
        if(sp == null)
            return ;


        if(sp.getConcesion() == null) {
            if(showSelectedStop)
            addCurrentStopMarker();
            return;
        }

        addConcessionRoutes(MyApplication.state.selectedStop.getConcesion());

    }

    /**
     * Switches to ViendoGuaguasDeConcesion, so updateBusVisibility leaves buses alone afterwards.
     * It shows exactly the buses whose comercialConcesion equals the argument, whether or not they
     * are on screen. comercialConcession must be non-null, because equals is called on it.
     */
    public void showConcessionBuses(String comercialConcession)
    {
        mode = MapMode.ViendoGuaguasDeConcesion;

        for(Map.Entry<String, MapItem> entry : busMarkers.entrySet()) {
            MapItem value = entry.getValue();

            Vehiculo vehiculo = (Vehiculo)value.data;
            boolean finded = comercialConcession.equals(vehiculo.comercialConcesion);
            value.marker.setVisible(finded);
        }

    }

    /**
     * Treats the list as the complete current fleet. Markers for ids missing from the list are
     * removed, known ids are moved, and new ids get hidden markers. If an id appears twice, the
     * second entry moves the marker created for the first, so the last position wins.
     */
    public void updateBuses(ArrayList<Vehiculo> receivedVehicles)
    {
        if(receivedVehicles == null)
            return;

        if(busIcon == null) {
            busIcon = BitmapDescriptorFactory.fromResource(R.drawable.icono_guagua_mapa_v2_invert);
        }


        // The explicit iterator lets absent vehicles be removed during the pass; removing through
        // busMarkers inside a for-each would throw ConcurrentModificationException.
        for (Iterator<String> it = busMarkers.keySet().iterator(); it.hasNext();) {
            String codVehiculo = it.next(); // must be called before you can call it.remove()
            boolean finded = false;
            // Compares every stored id with every received id, so the cost grows with the product
            // of the two counts. idVehiculo must be non-null in the received list.
            for (Vehiculo dynamic : receivedVehicles) {
                if(dynamic.idVehiculo.equals(codVehiculo)) {
                    finded = true;
                }
            }
            if(!finded)
            {
                if(Flags.verbose)
                    Log.d("GLOBAL_", "ELIMINA VEHICULO - " + codVehiculo);
                if (busMarkers.get(codVehiculo).marker != null) busMarkers.get(codVehiculo).marker.remove();
                it.remove();
                //Elimina el vehículo del array de vehículos dinámicos porque ya no existe

            }
        }



        //Actualiza las posiciones
        MapItem nuevo;
        for(int i = 0; i<receivedVehicles.size(); i++){

            if(busMarkers.containsKey(receivedVehicles.get(i).idVehiculo)) {
                MapItem prev = busMarkers.get(receivedVehicles.get(i).idVehiculo);

                // prev is null only when the id maps to null; a new marker is then created in its
                // place.
                if(prev!=null){

                    prev.marker.setPosition(new LatLng(receivedVehicles.get(i).latitud, receivedVehicles.get(i).longitud));
                    prev.data = receivedVehicles.get(i);

                    // For the selected bus, the info window is reopened one second later if it is
                    // closed. new Handler() binds to the calling thread's Looper, so this method
                    // must run on a thread that has one, such as the main thread.
                    if((selectedBus != null) && (selectedBus.data instanceof Vehiculo) && (prev.data != null)) {

                            Vehiculo vActualizando = (Vehiculo) selectedBus.data;
                            Vehiculo vEncontrado = (Vehiculo) prev.data;

                        if(vActualizando.idVehiculo.equals(vEncontrado.idVehiculo)) {
                            if(!selectedBus.marker.isInfoWindowShown())
                            {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        // The runnable checks selectedBus again, because the
                                        // selection may have been cleared during the delay.
                                        if(selectedBus != null)
                                            if(selectedBus.marker != null)
                                            selectedBus.marker.showInfoWindow();
                                    }
                                }, 1000);

                            }
                        }
                        else
                        {
                            // While a route is being traced, every bus other than the selected one
                            // is hidden.
                            if(mode==MapMode.TrazadoVariante)
                                prev.marker.setVisible(false);
                        }
                    }
                }
                else {
                    if(Flags.verbose)
                        Log.e("GLOBAL_","CUSTOMMARKER NULL VEHICULO - " + receivedVehicles.get(i).idVehiculo);
                    nuevo = createMarkerItem(receivedVehicles.get(i),null, MapItem.MapItemType.Bus,busIcon,false);
                    if (nuevo != null) {

                        busMarkers.put(receivedVehicles.get(i).idVehiculo, nuevo);
                    }

                }
            }

            else{

                nuevo = createMarkerItem(receivedVehicles.get(i),null, MapItem.MapItemType.Bus,busIcon,false);
                if (nuevo != null) {

                    busMarkers.put(receivedVehicles.get(i).idVehiculo, nuevo);
                }


            }
        }

    }
    /**
     * Stops that already have a marker get the visible flag applied, which can hide them. New
     * stops are created with the code VarianteX. A null list is ignored.
     */
    public void addStops(ArrayList<Parada> stops, boolean visible)
    {

        MapItem marker;

        if(stops == null)
            return;

        if(stopIcon == null) {
            stopIcon = BitmapDescriptorFactory.fromResource(R.drawable.icono_parada_mapa_v2);
        }

        if(Flags.verbose)
            Log.d("GLOBAL_", "AddParadasDinamicas  " + stops.size());

        for (int i = 0; i < stops.size(); i++) {

            if(stopMarkers.containsKey(stops.get(i).codigoParada)) {
                marker = stopMarkers.get(stops.get(i).codigoParada);
                if(marker != null) {
                    marker.marker.setVisible(visible);
                }
            }
            else {
                marker = createMarkerItem(
                        stops.get(i),
                        "VarianteX",
                        MapItem.MapItemType.Parada,
                        stopIcon,
                        visible);

                if (marker != null) {
                    stopMarkers.put(stops.get(i).codigoParada, marker);
                }
            }
        }
    }

    /**
     * Replaces the whole sale point list. The old markers are removed from the map first, and then
     * one marker is built for each point with parsable coordinates, so the new list can be shorter
     * than the input. The parameter hides the field of the same name, hence this.salePoints.
     */
    public void setSalePoints(List<Punto> salePoints)
    {
        if(salePoints == null)
            return;

        if(salePointIcon == null) {
            salePointIcon = BitmapDescriptorFactory.fromResource(R.drawable.icono_punto_venta_mapa_v2);
        }
        MapItem marker;
        for(MapItem previous : this.salePoints) {
            if(previous.marker != null) {
                previous.marker.remove();
            }
        }
        this.salePoints.clear();

        for (int i = 0; i < salePoints.size(); i++) {
            marker = createMarkerItem(
                    salePoints.get(i),
                    "PuntoVentaX",
                    MapItem.MapItemType.PuntodeVenta,
                    salePointIcon,
                    false);

            if (marker != null) {
                this.salePoints.add(marker);
            }

        }

    }

    /**
     * Always removes sale points, stops and routes from both the map and the collections; buses
     * are removed only when buses is true. selectedBus is always cleared, selectedStop only with
     * clearSelectedItems, and the map reference only when both resetMap and buses are true.
     */
    public void clearMap(boolean resetMap, boolean buses, boolean clearSelectedItems) {

        for(int i =0;i<salePoints.size();i++)
        {
            salePoints.get(i).markerOptions = null;
            if(salePoints.get(i).marker != null) {
                salePoints.get(i).marker.remove();
            }
        }
        salePoints.clear();

        for(MapItem marker : stopMarkers.values()) {
            marker.markerOptions = null;
            if(marker.marker != null) {
                marker.marker.remove();
            }
        }
        stopMarkers.clear();

        if(buses) {
            for (MapItem marker : busMarkers.values()) {
                marker.markerOptions = null;
                if (marker.marker != null) {
                    marker.marker.remove();
                }
            }
            busMarkers.clear();
        }

        for(RouteLine line : routeLines.values()) {
            if(line.polyline != null) {
                line.polyline.remove();
            }
            line.polylineOptions = null;
            line.polyline = null;
        }
        routeLines.clear();

        if(clearSelectedItems) {
            selectedStop = null;
        }

        selectedBus = null;

        if(resetMap&& buses)
            map = null;
    }

    /**
     * After this call, any method that uses context or map would fail until new values are set.
     */
    public void release()
    {
        map = null;
        context = null;
    }

    /**
     * Acts only in Ninguno; in other modes, the stop visibility set by showConcession,
     * highlightVariant or showAllStops stays as it is. LatLng.equals compares coordinates exactly,
     * so any stop at the same position as selectedStop also gets its info window opened.
     */
    public void updateStopVisibility(LatLngBounds screen) {
        if(mode == MapMode.Ninguno) {
            for (Map.Entry<String, MapItem> entry : stopMarkers.entrySet()) {
                Marker m = entry.getValue().marker;
                boolean on = screen.contains(m.getPosition());

                if (on) {
                    m.setVisible(true);

                    if ((selectedStop != null)
                            && ((selectedStop.marker) != null)
                            && (((selectedStop.marker)).getPosition().equals(m.getPosition()))) {
                        if (!m.isInfoWindowShown()) {
                            m.showInfoWindow();
                        }
                    }



                } else
                    m.setVisible(false);

            }
        }
    }

    /**
     * Shows the bus, opens its info window and zooms to level 15 on it. selectedBus and
     * selectedStop change only when map is set. A toast appears when no buses have been loaded or
     * the code is unknown.
     */
    public void focusBus(String busCode)
    {
        if(busMarkers.size() == 0) {
            Toast toast = Toast.makeText(context, "No se ha podido descargar el listado de vehiculos", Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (busMarkers.containsKey(busCode)) {
            MapItem selected = busMarkers.get(busCode);
            if (selected != null) {
                selected.marker.setVisible(true);
                selected.marker.showInfoWindow();
                if(map != null) {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(selected.marker.getPosition(), 15f);
                    map.animateCamera(cu);
                    selectedStop = null;
                    selectedBus = selected;
                }
            }
        }else{
            Toast toast = Toast.makeText(context, "No existe la guagua: "+ busCode, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Unlike hideAllRoutes, this removes the polylines from the map and from routeLines for good.
     */
    public void clearRoutes() {
        for(RouteLine line : routeLines.values()) {
            if(line.polyline != null) {
                line.polyline.remove();
            }
            line.polylineOptions = null;
            line.polyline = null;
        }
        routeLines.clear();
    }

    /**
     * Does nothing in ViendoGuaguasDeConcesion, so the choice made by showConcessionBuses stays.
     * In TrazadoVariante with a selected bus, only that bus can show, and only while it is on
     * screen. Otherwise every bus inside the bounds is shown.
     */
    public void updateBusVisibility(LatLngBounds screen)
    {
        if(mode == MapMode.ViendoGuaguasDeConcesion)
            return;

        Vehiculo filter = null;

        if(selectedBus != null && selectedBus.data != null)
            filter = (Vehiculo)selectedBus.data;

        for (Map.Entry<String, MapItem> entry : busMarkers.entrySet()) {
            Marker m = entry.getValue().marker;

            boolean on = screen.contains(m.getPosition());
            boolean filterOn = true;

            if(mode == MapMode.TrazadoVariante && filter != null) {
                filterOn = filter.idVehiculo.equals(entry.getKey());
            }

            if (on && filterOn) {
                m.setVisible(true);
            } else
                m.setVisible(false);

        }
    }

    /**
     * If the stop has no marker yet, it is looked up in LocalDataStore and added visibly. The
     * marker is then read again, because addStops may have skipped it. The rest works like
     * focusBus, and a toast appears when no marker can be found.
     */
    public void focusStop(String stopCode) {

        MapItem marker;

        if(!stopMarkers.containsKey(stopCode)) {
            ArrayList<Parada> paradas = LocalDataStore.getInstance().getParadaByCode(stopCode);
            if(paradas!= null && paradas.size() != 0) {
                addStops(paradas,true);
                marker = stopMarkers.get(stopCode);
            }
            else
                marker = null;
        }
        else {
            marker = stopMarkers.get(stopCode);
        }

        if (marker != null) {
            marker.marker.setVisible(true);
            marker.marker.showInfoWindow();
            if(map != null) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(marker.marker.getPosition(), 15f);
                map.animateCamera(cu);
                selectedStop = marker;
                selectedBus = null;
            }
        }else{
            Toast toast = Toast.makeText(context, "No existe la parada: "+ stopCode, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Unlike clearMap, this only empties the collections and the selection. It calls remove() on
     * no marker or polyline.
     */
    public void clearAll() {
        stopMarkers.clear();
        salePoints.clear();
        busMarkers.clear();
        routeLines.clear();
        selectedStop = null;
        selectedBus = null;
    }

    /**
     * Creates the shared selected stop's marker if it is missing, then shows it, opens its info
     * window and zooms in when map is set. It changes neither mode nor selectedStop.
     */
    public void showCurrentStop() {
        SelectedStop sp = MyApplication.state.selectedStop;


        if(sp!=null){
            MapItem pcmActual = this.stopMarkers.get(sp.getCodigoParada());
            if (pcmActual == null)
            {
                addCurrentStopMarker();
                pcmActual = this.stopMarkers.get(MyApplication.state.selectedStop.getCodigoParada());
            }
            if(pcmActual != null) {
                pcmActual.marker.setVisible(true);
                pcmActual.marker.showInfoWindow();
                if (map != null) {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(pcmActual.marker.getPosition(), 15f);
                    map.animateCamera(cu);
                }
            }
        }
    }

    /**
     * Rebuilds every sale point marker from the data of the current list, on the current map. The
     * old Marker objects are not removed here.
     */
    public void refreshSalePoints() {

        if(salePointIcon == null) {
            salePointIcon = BitmapDescriptorFactory.fromResource(R.drawable.icono_punto_venta_mapa_v2);
        }
        MapItem marker;
        ArrayList<MapItem> previous = new ArrayList<>(salePoints);
        salePoints.clear();

        for (int i = 0; i < previous.size(); i++) {
            marker = createMarkerItem(
                    previous.get(i).data,
                    "PuntoVentaX",
                    MapItem.MapItemType.PuntodeVenta,
                    salePointIcon,
                    false);

            if (marker != null) {
                this.salePoints.add(marker);
            }

        }
    }

    /**
     * Picks the variant to trace in this order: the shared state's codigoVariante, then the stop
     * marker's variantCode, then the first entry of codes. For example, a stop added by variant A
     * at orden 3 and then by B at orden 0 has variantCode B, so B is highlighted. mode becomes
     * TrazadoVariante even when no variant is found.
     */
    public void showRouteForSelection() {
        if(MyApplication.state.selectedStop == null)
            return;

        this.mode = MapMode.TrazadoVariante;

        String variantCode = null;

        SelectedStop sp = MyApplication.state.selectedStop;

        variantCode = sp.codigoVariante;
        if (variantCode == null)
        {
            MapItem marcadorActual = this.stopMarkers.get( sp.getCodigoParada() );
            if(marcadorActual == null) {
                return;
            }
            variantCode = marcadorActual.variantCode;

            if(variantCode == null && marcadorActual.codes != null)
            {
                variantCode = marcadorActual.codes.get(0);
            }
        }

        if(variantCode != null) {
            highlightVariant(variantCode);
        }


    }

    /**
     * Every stop marker is shown and every route is hidden but kept, and then the selected stop's
     * info window opens.
     */
    public void showAllStops() {
        this.mode = MapMode.TodasParadasDeUnaLinea;

        for(Map.Entry<String, MapItem> entry : stopMarkers.entrySet()) {
            MapItem st = entry.getValue();
            st.marker.setVisible(true);

        }

        hideAllRoutes();

        MapItem pcmActual = MyApplication.state.selectedStop == null ? null : this.stopMarkers.get(MyApplication.state.selectedStop.getCodigoParada());
        if(pcmActual != null && pcmActual.marker != null){
            pcmActual.marker.showInfoWindow();
        }

    }

    public void hideStops()
    {
        for(Map.Entry<String, MapItem> entry : stopMarkers.entrySet()) {
            entry.getValue().marker.setVisible(false);
        }
    }

    /**
     * When no bus is selected, filterOn stays true for every entry and nothing is hidden. This
     * method never makes a marker visible.
     */
    public void hideBusesExceptSelected()
    {
        Vehiculo filter = null;

        if(selectedBus != null && selectedBus.data != null)
            filter = (Vehiculo)selectedBus.data;

        for (Map.Entry<String, MapItem> entry : busMarkers.entrySet()) {
            Marker m = entry.getValue().marker;

            boolean filterOn = true;
            if(filter != null)
            {
                 filterOn = filter.idVehiculo.equals(entry.getKey());
            }

            if (filterOn) {
                continue;
            }

            m.setVisible(false);
        }
    }

    /**
     * Closes the info windows but keeps the markers, unlike clearSelection. It removes all routes
     * and returns to Ninguno, so updateStopVisibility acts again.
     */
    public void resetSelection()
    {
        if(selectedBus != null && selectedBus.marker != null) {
            selectedBus.marker.hideInfoWindow();
        }

        if(selectedStop != null && selectedStop.marker != null) {
            selectedStop.marker.hideInfoWindow();
        }

        selectedBus = null;
        selectedStop = null;
        clearRoutes();
        this.mode  = MapMode.Ninguno;
    }
}
