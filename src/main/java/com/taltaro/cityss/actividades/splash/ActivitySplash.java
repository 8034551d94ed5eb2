/*
 * Shows the splash layout and, two seconds later, a syncing indicator while it fetches the app
 * configuration for the device language. The configuration request ends in continueStartup whether
 * it succeeds or fails. That method either runs LocalDataStore.init with this activity as listener
 * or calls onLocalDataReady directly. onLocalDataReady opens the main activity and closes the
 * splash. onDestroy cancels the delayed runnable and the tagged configuration request, and
 * detaches the store's listener so later callbacks skip this activity.
 */
package com.taltaro.cityss.actividades.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.cityss.store.LocalDataStore;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.globalsu.globalapp.R;

import java.util.Locale;

import org.json.JSONObject;

public class ActivitySplash extends Activity implements LocalDataStore.LocalDataListener {

    private LinearLayout loadingLayout;
    private Handler handler;

    // After a delay, shows the syncing indicator and requests the app configuration.
    private final Runnable showAndLoad = new Runnable() {
        @Override public void run() {
            loadingLayout.setVisibility(View.VISIBLE);
            loadConfig();
        }
    };

    /**
     * The language code (for example "es") picks the configuration URL. Both the success and the
     * error listener call continueStartup, so a failed request never blocks the app from opening;
     * only a successful one is converted by ConfiguracionApp.
     */
    private void loadConfig() {
        final String urlConfiguracion = ApiUrls.configUrl(Locale.getDefault().getLanguage());
        final ApiRequest requestConfiguracion = new ApiRequest(urlConfiguracion);
        requestConfiguracion.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                requestConfiguracion.logResponse(response);
                Convert_lineasjson2lineas.ConfiguracionApp(response);
                continueStartup();
            }
        });

        requestConfiguracion.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestConfiguracion.logError(error);
                continueStartup();
            }
        });

        // The request is tagged with this class name, which is the tag onDestroy passes to
        // cancelAll.
        requestConfiguracion.sendGet(this, ActivitySplash.class.getName(), false);
    }

    /**
     * With the cache enabled, the store calls onLocalDataReady back once its own work ends;
     * otherwise that call happens here straight away.
     */
    private void continueStartup() {
        if (LocalDataStore.useCache)
            LocalDataStore.getInstance().init(getApplicationContext(), this);
        else
            onLocalDataReady();
    }

    @Override
    public void onLocalDataReady() {
        startActivity(new Intent(this, ActivityMain.class));
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        loadingLayout = this.findViewById(R.id.activitySplash_lsincronizando);

        handler = new Handler();
        handler.postDelayed(showAndLoad, 2000L);
    }

    @Override
    protected void onDestroy() {
        // Removing the runnable covers an exit within the first two seconds, before any request
        // has been sent.
        handler.removeCallbacks(showAndLoad);
        VolleyManager.getInstance(this).cancelAll(ActivitySplash.class.getName());
        LocalDataStore.getInstance().clearListener();
        super.onDestroy();
    }
}
