/*
 * Shows one of four pages, chosen by the argument read in onCreate. The page is either a line's
 * timetables fetched from the server and turned into HTML, with one tab per direction, a locally
 * built status page, or one of two remote pages. onResume sets the menu title for that page kind.
 * onDestroyView cancels this screen's requests and closes any loading dialog.
 */
package com.taltaro.cityss.fragments.web;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.taltaro.cityss.Constantes;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.lineasjson.obtenerhorarios.Horario;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.globalsu.globalapp.R;

import org.json.JSONObject;

import java.util.List;

/**
 * Pagina web: horarios de una linea (una pestaña por sentido), estado del servicio, terminos y aviso legal.
 * Argumentos: "TipoWebActivity" (Constantes.InfoLink) y, para HorariosPie, "Concesion".
 */
public class WebFragment extends Fragment {

    /**
     * This must come in the arguments, because onCreateView switches on it.
     */
    private Constantes.InfoLink tipo;
    /**
     * Only the timetable kind reads this field, both for the request and for building the page.
     */
    private Concesion concesion;
    /**
     * Filled by the response and indexed by tab position.
     */
    private List<Horario> horarios;
    private LollipopFixedWebView webView;
    private TabLayout sentidos;
    private DialogManager.LoadingDialog loadingDialog;
    // One tag per screen: the screen it replaces cancels its own requests only
    private final String tag = WebFragment.class.getName() + System.identityHashCode(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tipo = (Constantes.InfoLink) getArguments().getSerializable("TipoWebActivity");
            concesion = (Concesion) getArguments().getSerializable("Concesion");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        webView = view.findViewById(R.id.webView);
        sentidos = view.findViewById(R.id.sentidos);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        switch (tipo) {
            case HorariosPie:
                loadHorarios();
                break;
            case Twitter:
                // The status page is local HTML, loaded through showHtml.
                showHtml(new TwitterHtmlLoader().loadHtml(getContext()));
                break;
            case TerminosYCondiciones:
                webView.loadUrl(ApiUrls.terminosUrl());
                break;
            case AvisoLegal:
                webView.loadUrl(ApiUrls.avisoLegalUrl());
                break;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any kind not named here, which means the timetables, gets the timetable title.
        int titulo = tipo == Constantes.InfoLink.Twitter ? R.string.miLinea_menu_EstadoServicio
                : tipo == Constantes.InfoLink.TerminosYCondiciones ? R.string.web_terminos_condiciones
                : tipo == Constantes.InfoLink.AvisoLegal ? R.string.web_aviso_legal : R.string.miLinea_menu_Horarios;
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.web, getString(titulo));
    }

    @Override
    public void onDestroyView() {
        // A cancelled request calls neither listener, so the dialog is dismissed here as well. It
        // stays null for the kinds that make no request.
        VolleyManager.getInstance(getContext()).cancelAll(tag);
        if (loadingDialog != null) loadingDialog.dismiss();
        super.onDestroyView();
    }

    private void showHtml(String html) {
        // The base URL points at the app's www assets, so relative references in the generated
        // HTML resolve there.
        webView.loadDataWithBaseURL("file:///android_asset/www/", html, "text/html", "UTF-8", null);
    }

    /**
     * Pide los horarios de la linea, uno por sentido
     */
    private void loadHorarios() {
        final Context context = getContext();
        // The dialog exists only for the timetable request, which is why onDestroyView checks it
        // for null.
        loadingDialog = DialogManager.getInstance().createLoadingDialog(context);
        loadingDialog.show();
        final ApiRequest request = new ApiRequest(ApiUrls.horariosUrl(concesion.codigoConcesion));
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                loadingDialog.dismiss();
                horarios = Convert_lineasjson2lineas.Horarios(response.toString());
                // A failed parse or an empty list shows the error dialog and builds no tabs.
                if (horarios == null || horarios.isEmpty()) {
                    DialogManager.getInstance().showErrorDialog(context);
                    return;
                }
                showSentidos();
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

    /**
     * Una pestaña por sentido; la pagina muestra el horario del sentido elegido
     */
    private void showSentidos() {
        for (Horario horario : horarios) {
            // Tabs are added in list order, so a tab's position equals its index in horarios.
            sentidos.addTab(sentidos.newTab().setText(horario.getSentido()));
        }
        // With a single direction the tab bar is hidden, but that direction is still shown.
        sentidos.setVisibility(horarios.size() > 1 ? View.VISIBLE : View.GONE);
        // The listener is added after the tabs, so the automatic selection of the first tab fires
        // nothing. The first direction is shown explicitly below.
        sentidos.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showHorario(horarios.get(tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        showHorario(horarios.get(0));
    }

    private void showHorario(Horario horario) {
        // The page is rebuilt for each selected direction from its timetable, the line and the
        // timetable's node.
        showHtml(new HorarioHtmlBuilder().buildPage(horario, concesion, getContext(), horario.getNodo()));
    }
}
