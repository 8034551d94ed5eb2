/*
 * Finds the line variants that pass near the user and lets the user pick one. On resume it checks
 * location permission and settings, then waits for a location callback. locationCheckTask accepts
 * a location only when its accuracy is under 50 m, asks the server for nearby lines and fills the
 * list, opening the stop screen directly when exactly one line comes back. Failures lead to a
 * retry dialog that waits again, or to back navigation. waitingForFix is shared by the callbacks
 * so only one check runs per wait, and items outlives the view so a return to this screen reuses
 * the list.
 */
package com.taltaro.cityss.proxparada;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.variantes.ItemVariante;
import com.taltaro.cityss.variantes.VarianteAdapter;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.lineasjson.datos.Variante;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.cityss.ui.MenuFragment;
import com.taltaro.cityss.util.CloseListener;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.GeoLocation;
import com.taltaro.cityss.util.LocationSettingsHelper;
import com.taltaro.globalsu.globalapp.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Location callbacks arrive through onLocation and list taps through onSelected; the adapter built
 * in onCreateView is handed this instance.
 */
public class NearbyStopFragment extends MenuFragment implements GeoLocation.LocationReceiver, CloseListener {
    /**
     * Set only when the user takes the GPS dialog's neutral choice; while true, openStop does not
     * pass the last known coordinates on. Reset in each onCreateView.
     */
    private boolean gpsRequested=false;
    /**
     * True while a location is awaited; onLocation acts only while it is set and clears it, so
     * later location updates do not start the check again.
     */
    private boolean waitingForFix=false;
    private VarianteAdapter adapter;
    private DialogManager.LoadingDialog loadingDialog;
    private AlertDialog.Builder gpsDialog;
    private AlertDialog.Builder retryDialog;
    private Handler handler;
    private final String tag=NearbyStopFragment.class.getName();
    /**
     * Kept in the fragment rather than the view, so after the view is rebuilt onResume shows these
     * entries instead of locating again.
     */
    private final ArrayList<ItemVariante> items=new ArrayList<>();
    private FragmentActivity activity;
    private Context context;
    /**
     * Runs either at once after a location callback or 2500 ms after waitForLocation, and always
     * reads the location GeoLocation has cached. For example, accuracy 35 starts the nearby
     * request, while 80, or no location at all, closes the loading dialog and shows the retry
     * dialog with the GPS message.
     */
    private final Runnable locationCheckTask=new Runnable() {
        @Override
        public void run() {
            waitingForFix=false;
            Location location=GeoLocation.getInstance().getLocation();
            // -1 marks the case where no location is cached yet.
            float accuracy=location!=null?location.getAccuracy():-1.0f;
            // Only query nearby lines with a fix better than 50 metres
            if(accuracy!=-1&&accuracy<50.0f){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestNearbyStops(String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()));
                    }
                });
            }
            else{
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        showRetryDialog(false);
                    }
                });
            }
        }
    };

    /**
     * Builds the arguments that StopFragment reads. A concession code "A" and variant code "3"
     * give LineaCodigo "A-3". No CodigoParada is set, so StopFragment follows the user's location,
     * starting from UltimoLat and UltimoLon when they are present.
     */
    private void openStop(Variante variante){
        Bundle bundle=new Bundle();
        bundle.putString("ConcesionComercial",variante.codigoConcesion);
        bundle.putString("ConcesionColor",variante.colorConcesion);
        bundle.putString("LineaCodigo",variante.codigoConcesion+"-"+variante.codigoVariante);
        bundle.putString("VarianteNombre",variante.nombreVariante);
        if(!gpsRequested) {
            Location location = GeoLocation.getInstance().getLocation();
            if (location != null) {
                bundle.putString("UltimoLat", String.valueOf(location.getLatitude()));
                bundle.putString("UltimoLon", String.valueOf(location.getLongitude()));
            }
        }
        ActivityMain.getInstance().navigate(ActivityMain.Destination.proxParadaFinal,bundle,null,0);
    }

    /**
     * The request carries the fragment tag so onStop can cancel it. The loading dialog opened
     * earlier stays up until handleNearbyResponse or showLoadError dismisses it.
     */
    private void requestNearbyStops(String latitude,String longitude){
        String url= ApiUrls.nearbyLines(latitude,longitude,"150");
        ApiRequest request=new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                handleNearbyResponse(response);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                showLoadError();
            }
        });
        request.sendGet(context,tag,false);
    }
    /**
     * The adapter is cleared first so repeated calls never stack entries; an empty or null list
     * leaves the screen empty. With openIfOne, a single result skips the list and opens that
     * variant.
     */
    private void showVariantes(ArrayList<ItemVariante>items,boolean openIfOne){
        adapter.clear();
        if(items==null||items.size()==0)return;
        adapter.addItems(items);
        if(openIfOne&&items.size()==1)openStop((Variante)items.get(0).getValor());
    }
    /**
     * A null body shows the error dialog. An empty conversion shows the retry dialog with the
     * retry message, because the position was fine but no lines came back.
     */
    private void handleNearbyResponse(JSONObject response){
        loadingDialog.dismiss();
        if(response==null){
            showLoadError();
            return;
        }
        ArrayList<Variante> variantes=Convert_lineasjson2lineas.ConvertLineasCercanasGPS(response.toString());
        if(variantes==null||variantes.size()==0){
            showRetryDialog(true);
            return;
        }
        items.clear();
        for (Variante variante:variantes){
            if(variante==null)continue;
            ItemVariante item=new ItemVariante();
            item.setEtiqueta(variante.comercialConcesion);
            item.setTexto(variante.nombreVariante);
            item.setValor(variante);
            items.add(item);
        }
        // When every converted entry was null, the adapter is left untouched.
        if(items.size()==0)return;
        showVariantes(items,true);
    }
    /**
     * The builder is created once and reused. The positive button waits for a location again, and
     * the negative button or cancelling goes back.
     */
    private void showRetryDialog(boolean retry){
        loadingDialog.dismiss();
        if(retryDialog==null){
            DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                        case DialogInterface.BUTTON_POSITIVE:
                            waitForLocation();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            ActivityMain.getInstance().handleBackPress();
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ActivityMain.getInstance().handleBackPress();
                }
            };
            retryDialog=new AlertDialog.Builder(context);
            retryDialog.setPositiveButton(getString(R.string.miLinea_proxparada_reintentarGPS),listener);
            retryDialog.setNegativeButton(getString(R.string.miLinea_cancelar),listener);
            retryDialog.setNeutralButton("",null);
            retryDialog.setCancelable(true);
            retryDialog.setOnCancelListener(cancelListener);
        }
        // The message is set on each call because the builder is cached: true means the server
        // found no lines, false means no precise location was available.
        retryDialog.setMessage(retry?getString(R.string.miLinea_proxparada_mensajeReintentar):getString(R.string.miLinea_proxparada_mensajeReintentarGPS));
        if(retryDialog!=null)retryDialog.show();
        loadingDialog.dismiss();
    }
    /**
     * Fetches every variant of one concession and shows them through the same list path as the
     * nearby search.
     */
    private void requestConcesion(Concesion concesion){
        String url=ApiUrls.concesionLines(concesion.codigoConcesion);
        ApiRequest request=new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                handleConcesionResponse(response);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                showLoadError();
            }
        });
        request.sendGet(context,tag,false);
    }
    /**
     * Unlike handleNearbyResponse, this neither dismisses the loading dialog nor reports a null
     * body; only an empty conversion shows the error dialog.
     */
    private void handleConcesionResponse(JSONObject response){
        if(response==null)return;
        ArrayList<Variante> variantes=Convert_lineasjson2lineas.ConvertLineasConcesion(response.toString());
        if(variantes==null||variantes.size()==0){
            showLoadError();
            return;
        }
        items.clear();
        for (Variante variante:variantes){
            ItemVariante item=new ItemVariante();
            item.setEtiqueta(variante.comercialConcesion);
            item.setTexto(variante.nombreVariante);
            item.setValor(variante);
            items.add(item);
        }
        if(items.size()==0)return;
        showVariantes(items,true);
    }
    /**
     * The flag lets the next location callback run the check right away. Otherwise the check runs
     * after 2500 ms with whatever location is cached.
     */
    private void waitForLocation(){
        waitingForFix=true;
        showLoading();
        handler.postDelayed(locationCheckTask,2500);
    }
    /**
     * Built once and reused. The positive button opens the system location settings, the negative
     * button goes back, and the neutral button sets gpsRequested and starts the
     * LocationSettingsHelper flow.
     */
    private void showGpsDialog(){
        if(gpsDialog==null){
            DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                        case DialogInterface.BUTTON_POSITIVE:
                            GeoLocation.getInstance().openLocationSettings(context);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            ActivityMain.getInstance().handleBackPress();
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            gpsRequested=true;
                            startLocationUpdates();
                            break;
                    }
                }
            };
            gpsDialog=new AlertDialog.Builder(context);
            gpsDialog.setMessage(getString(R.string.miLinea_proxparada_mensajeGPS));
            gpsDialog.setNeutralButton("",listener);
            gpsDialog.setPositiveButton(getString(R.string.miLinea_proxparada_activarGPS),listener);
            gpsDialog.setNegativeButton(getString(R.string.miLinea_cancelar),listener);
            gpsDialog.setCancelable(true);
        }
        gpsDialog.show();
        loadingDialog.dismiss();
    }
    /**
     * setup has to come before request. The helper is given the loading dialog and this receiver,
     * and onDestroyView releases it.
     */
    private void startLocationUpdates(){
        LocationSettingsHelper.getInstance().setup(ActivityMain.getInstance(),loadingDialog,this);
        LocationSettingsHelper.getInstance().request();
    }
    private void showLoadError(){
        loadingDialog.dismiss();
        DialogManager.getInstance().showErrorDialog(activity);
    }
    private void showLoading(){
        loadingDialog.show();
        // Cancelling the loading dialog stops the pending location check
        loadingDialog.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(handler!=null)handler.removeCallbacks(locationCheckTask);
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context=context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity=getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.activity_proxima_parada,container,false);
        gpsRequested=false;
        // A new loading dialog is made for each view; every method that dismisses or shows it
        // assumes onCreateView has already run.
        loadingDialog=DialogManager.getInstance().createLoadingDialog(context);
        RecyclerView recyclerView= view.findViewById(R.id.listViewProxParada1);
        LinearLayoutManager layoutManager=new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration decoration=new DividerItemDecoration(context,DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(decoration);
        adapter=new VarianteAdapter(context,new ArrayList<ItemVariante>(),-1,this);
        recyclerView.setAdapter(adapter);
        // Created here on the main thread, so locationCheckTask and its posts run on that thread.
        handler=new Handler();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending check so it cannot run against a destroyed view.
        if(handler!=null)handler.removeCallbacks(locationCheckTask);
        loadingDialog.dismiss();
        LocationSettingsHelper.getInstance().release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disconnecting and clearing the listener stops onLocation while paused; onResume connects
        // again when it needs a location.
        GeoLocation.getInstance().disconnectOnStop("proxparadaescoger_onpause");
        GeoLocation.getInstance().listener=null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues only when the first result is granted and fine location is held, and then
        // waits exactly as the end of onResume does.
        if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            loadingDialog.show();
            waitingForFix=true;
            GeoLocation.getInstance().connectOnStart(activity);
            GeoLocation.getInstance().listener=this;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.proxParadaEscoger,getString(R.string.title_activity_proxima_parada2));
        // openIfOne is false here so that coming back from the stop screen with a single line does
        // not send the user straight forward again.
        if(items.size()!=0){
            showVariantes(items,false);
            return;
        }
        if(!GeoLocation.getInstance().hasLocationPermission(context)){
            // When requestPermission returns false, the GPS dialog is shown; otherwise the answer
            // arrives in onRequestPermissionsResult.
            if(!GeoLocation.getInstance().requestPermission(activity))showGpsDialog();
            return;
        }
        if(!GeoLocation.getInstance().checkLocationEnabled(context,false)){
            showGpsDialog();
            return;
        }
        // The flag is raised before connecting so the first location callback starts the check.
        waitingForFix=true;
        loadingDialog.show();
        GeoLocation.getInstance().connectOnStart(activity);
        GeoLocation.getInstance().listener=this;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels this fragment's pending requests so no response arrives after it stops.
        VolleyManager.getInstance(context).cancelAll(tag);
    }

    @Override
    public void onLocation(Location location){
        // Removes any delayed check posted by waitForLocation and runs it at once, so a single
        // check runs for each wait.
        if(waitingForFix){
            waitingForFix=false;
            handler.removeCallbacks(locationCheckTask);
            handler.post(locationCheckTask);
        }
    }

    @Override
    public void onSelected(Object object,int itemcode,int itemId) {
        if(object==null)return;
        // Item code 99 carries a concession, which expands into its lines; any other code is
        // treated as a variant to open.
        if(itemcode==99){
            if(object instanceof Concesion)requestConcesion((Concesion)object);
        }
        else{
            if(object instanceof Variante)openStop((Variante)object);
        }
    }
}
