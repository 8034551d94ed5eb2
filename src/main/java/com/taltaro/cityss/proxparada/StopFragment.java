/*
 * Shows the stops of one line variant given in the fragment arguments and lets the user toggle
 * that line as a favourite. With a CodigoParada argument it loads the list once and marks each
 * stop relative to that stop. Without one it follows the user's location through a PeriodicTimer:
 * refreshTask reads the newest coordinates and calls loadStops, and both loadStops callbacks
 * schedule the timer again. loadingStops keeps at most one request in flight, and in location mode
 * onPause stops the timer while onResume rebuilds it through reloadStops.
 */
package com.taltaro.cityss.proxparada;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.datos.Parada;
import com.taltaro.cityss.lineasjson.favoritos.ConcesionFavorita;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.cityss.ui.MenuFragment;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.GeoLocation;
import com.taltaro.cityss.util.PeriodicTimer;
import com.taltaro.globalsu.globalapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StopFragment extends MenuFragment {
    private StopAdapter adapter;
    private RecyclerView stopList;
    private ConcesionFavorita favorite;
    private DialogManager.LoadingDialog loadingDialog;
    /**
     * These start from UltimoLat and UltimoLon, are overwritten by each new location, and are kept
     * when none is available.
     */
    private String latitude=null;
    private String longitude=null;
    /**
     * Null selects location-following mode; the timer, location connection and coordinate updates
     * all branch on it.
     */
    private String stopCode=null;
    private ImageView favoriteIcon;
    /**
     * Set while a stop request is pending; it is reset by both request callbacks, onDestroyView,
     * onStop and resetTimer.
     */
    private boolean loadingStops=false;
    private final String tag= StopFragment.class.getName();
    private final List<Parada> stops=new ArrayList<>();
    private PeriodicTimer timer;
    private FragmentActivity activity;
    private Context context;
    /**
     * When coordinates are known it loads the stops, whose callbacks schedule the next run; when
     * none are known it only schedules again, so the cycle keeps going until a location appears.
     */
    private final Runnable refreshTask=new Runnable() {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(updateLastLocation())loadStops(favorite.Linea_Codigo,latitude,longitude);
                    else refreshStops(false);
                }
            });
        }
    };

    /**
     * Replaces the shared list that the adapter displays, so the adapter is notified even when the
     * parse gives nothing.
     */
    private void showStops(String json){
        loadingDialog.dismiss();
        stops.clear();
        List<Parada> paradas=Convert_lineasjson2lineas.ParseoParada(json);
        if(paradas==null||paradas.size()==0){
            adapter.notifyDataSetChanged();
            return;
        }
        stops.addAll(paradas);
        int count=0;
        // When no stop code was given, each stop keeps the activo value it was parsed with. For
        // example, codes X, Y, Z with stopCode Y become "0", "1", "2".
        if(stopCode!=null){
            // Selected stop is marked "1", stops before it "0" and after it "2"
            int selectedIndex=-1;
            for (Parada parada:stops){
                if(parada!=null&&parada.codigoParada!=null){
                    if(parada.codigoParada.equals(stopCode)){
                        parada.activo="1";
                        selectedIndex=count;
                    }
                    else{
                        parada.activo=selectedIndex==-1?"0":"2";
                    }
                }
                count++;
            }
        }
        adapter.notifyDataSetChanged();
        // Scrolls to the first stop marked "1", if there is one.
        count=0;
        for(Parada parada:stops){
            if(parada==null)continue;
            if(parada.activo.equals("1")){
                stopList.smoothScrollToPosition(count);
                stopList.scrollToPosition(count);
                break;
            }
            count++;
        }
    }
    /**
     * Returns at once while a request is pending. The guard is cleared only after a response, an
     * error or a cancellation.
     */
    private void loadStops(String codigo,String latitude,String longitude){
        if(loadingStops)return;
        loadingStops=true;
        loadingDialog.show();
        String url= ApiUrls.lineStops(codigo,latitude,longitude);
        ApiRequest request=new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                showStops(response.toString());
                refreshStops(false);
                loadingStops=false;
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                showError();
                refreshStops(false);
                loadingStops=false;
            }
        });
        request.sendGet(context,tag,false);
    }
    private void setFavoriteIcon(boolean isFavorite){
        favoriteIcon.setImageResource(isFavorite? R.drawable.ic_i_favoritos_relleno: R.drawable.ic_i_favoritos_vacio);
    }
    /**
     * Does nothing in fixed-stop mode, where no timer is created.
     */
    private void refreshStops(boolean onStart){
        if(stopCode==null)timer.schedule(onStart,onStart);
    }
    /**
     * Fixed-stop mode always returns false. Otherwise the newest location replaces the stored
     * coordinates; with no location, the result is true when either stored coordinate is still
     * set, for example the ones passed in the arguments.
     */
    private boolean updateLastLocation(){
        boolean result=false;
        if(stopCode!=null)return false;
        Location location= GeoLocation.getInstance().getLocation();
        if(location!=null){
            latitude=String.valueOf(location.getLatitude());
            longitude=String.valueOf(location.getLongitude());
            return true;
        }
        if(latitude!=null||longitude!=null)result=true;
        return result;
    }
    private void showError(){
        loadingDialog.dismiss();
        DialogManager.getInstance().showErrorDialog(context);
    }
    /**
     * Starts a fresh timer. In location mode with coordinates the timer drives the load; in
     * fixed-stop mode, or with no coordinates, loadStops is called directly.
     */
    private void reloadStops(){
        resetTimer();
        if(stopCode==null&&updateLastLocation())refreshStops(true);
        else loadStops(favorite.Linea_Codigo,latitude,longitude);
    }
    /**
     * The old timer is cancelled and released before it is replaced, so two timers never run
     * refreshTask together.
     */
    private void resetTimer(){
        if(stopCode==null){
            loadingStops=false;
            if(timer!=null){
                timer.cancel(true);
                timer.release();
                timer=null;
            }
            timer=new PeriodicTimer(10,refreshTask);
        }
    }
    /**
     * Relies on reloadStops in onResume having created the timer before any onPause.
     */
    private void stopTimer(){
        if(stopCode==null)timer.cancel(true);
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
        View view=inflater.inflate(R.layout.activity_proxima_parada2,container,false);
        // The arguments are cleared after they are read, so later views keep the fields already
        // set on this instance; favorite is created only here and is assumed non-null afterwards.
        if(getArguments()!=null){
            favorite=new ConcesionFavorita();
            favorite.Comercial_Codigo=getArguments().getString("ConcesionComercial");
            favorite.Comercial_Color=getArguments().getString("ConcesionColor");
            favorite.Linea_Codigo=getArguments().getString("LineaCodigo");
            favorite.Linea_Descripcion=getArguments().getString("VarianteNombre");
            stopCode=getArguments().getString("CodigoParada");
            latitude=getArguments().getString("UltimoLat");
            longitude=getArguments().getString("UltimoLon");
            setArguments(null);
        }
        AccessibilityManager accessibilityManager=(AccessibilityManager)activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        stopList= view.findViewById(R.id.listViewProximaParadaFinal);
        RecyclerView.LayoutManager layoutManager=new LinearLayoutManager(context);
        stopList.setLayoutManager(layoutManager);
        adapter=new StopAdapter(context, accessibilityManager, stops);
        stopList.setAdapter(adapter);
        TextView lineView= view.findViewById(R.id.filaVarianteTextViewNumero);
        lineView.setText(favorite.Comercial_Codigo);
        lineView.setContentDescription(String.format(getString(R.string.accesibilidad_proxima_parada_linea), lineView.getText().toString()));
        TextView nameView= view.findViewById(R.id.proxParada2textViewLinea);
        nameView.setText(favorite.Linea_Descripcion);
        favoriteIcon= view.findViewById(R.id.proxParada2imageViewFavorito);
        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // alternarLinea returns the new state, and the icon follows that state before it
                // is saved.
                boolean isFavorite = MyApplication.state.favoritos.alternarLinea(favorite);
                setFavoriteIcon(isFavorite);
                MyApplication.state.saveFavorites(true);
            }
        });
        loadingDialog=DialogManager.getInstance().createLoadingDialog(context);
        return view;
    }

    @Override
    public void onDestroyView() {
        loadingDialog.dismiss();
        loadingStops=false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        stopTimer();
        // Only location mode connects in onResume, so only that mode disconnects.
        if(stopCode==null)GeoLocation.getInstance().disconnectOnStop("activityProxParadaFinal");
        GeoLocation.getInstance().listener=null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Requires the first result to be granted and both fine and coarse location to be held
        // before connecting and reloading.
        if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED){
            GeoLocation.getInstance().connectOnStart(getActivity());
            reloadStops();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.proxParadaFinal,getString(R.string.title_activity_proxima_parada2));
        if(stopCode==null){
            if(GeoLocation.getInstance().hasLocationPermission(context))GeoLocation.getInstance().connectOnStart(activity);
            else GeoLocation.getInstance().requestPermission(getActivity());
        }
        // Loads the favourites on demand so the contains check below has a list to read.
        if(MyApplication.state.favoritos==null)MyApplication.state.loadFavorites(context,true);
        setFavoriteIcon(MyApplication.state.favoritos.contieneLinea(favorite.Linea_Codigo));
        reloadStops();
    }
    @Override
    public void onStop() {
        super.onStop();
        VolleyManager.getInstance(context).cancelAll(tag);
        // the cancelled request answers no more; onResume loads the stops again
        loadingStops=false;
    }

}
