/*
 * Splits the loaded concessions into twelve consecutive ranges of concession codes and shows one
 * tappable group per range. When the view is created, the concessions in the shared
 * MyApplication.state are used if present; otherwise they are requested from the server, converted
 * and stored there first. updateGroups then works out one group size, writes each group's start
 * and end into its pair of TextViews, and attaches the click listeners. A tap reads its bounds
 * back from those TextViews, filters the concessions by code and navigates to
 * LineasSegunGrupoFragment with the matching subset.
 */
package com.taltaro.cityss.grupos;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.globalsu.globalapp.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class LineasGruposFragment extends Fragment {

    /**
     * Taken in onCreateView and used both to send the request and, in onDestroyView, to cancel it
     * through VolleyManager.
     */
    private Context context;
    /**
     * The twelve tappable group containers, in order; group k is wired to startTextk and endTextk.
     */
    private LinearLayout group1Layout,
            group2Layout,
            group3Layout,
            group4Layout,
            group5Layout,
            group6Layout,
            group7Layout,
            group8Layout,
            group9Layout,
            group10Layout,
            group11Layout,
            group12Layout;
    /**
     * Start and end labels of each group; the click listeners parse their text back into the range
     * bounds, so they must hold plain integers.
     */
    private TextView startText1,
            endText1,
            startText2,
            endText2,
            startText3,
            endText3,
            startText4,
            endText4,
            startText5,
            endText5,
            startText6,
            endText6,
            startText7,
            endText7,
            startText8,
            endText8,
            startText9,
            endText9,
            startText10,
            endText10,
            startText11,
            endText11,
            startText12,
            endText12;
    /**
     * Host activity captured in onCreate; the loading and error dialogs are built on it.
     */
    private FragmentActivity activity;

    /**
     * Created anew for every view in onCreateView and dismissed on success, on error and when the
     * view is destroyed.
     */
    private DialogManager.LoadingDialog loadingDialog;
    /**
     * Volley tag shared by the request in loadConcesiones and the cancelAll in onDestroyView, so
     * only this fragment's pending requests are cancelled.
     */
    private final String tag = LineasGruposFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_lineas_grupos, container, false);
        context = getContext();

        //inicializar componentes visuales
        bindViews(fragment);
        // Must exist before loadConcesiones runs, because loading calls show() on it straight
        // away.
        loadingDialog = DialogManager.getInstance().createLoadingDialog(activity);

        // Once a response has been stored in the shared state, later views of this fragment skip
        // the network round trip.
        if (MyApplication.state.getConcesiones() == null){//si aún no hay concesiones cargadas se piden al servidor
            loadConcesiones();
        }else{
            updateGroups(MyApplication.state.getConcesiones());//Si ya está cargada la información de las concesiones recorro el ArrayListde concesiones para mostrar por rangos
        }
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the host's current destination and title are set again when the
        // user comes back from a group's detail screen.
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.AgrupacionConcesionesFragment,  getString(R.string.miLinea_menu_Horarios));
    }

    @Override
    public void onDestroyView() {
        // la vista nueva pide de nuevo las concesiones si aún no han llegado
        VolleyManager.getInstance(context).cancelAll(tag);
        // Dismissed here as well because a cancelled request calls neither listener, which would
        // leave the dialog on screen.
        loadingDialog.dismiss();
        super.onDestroyView();
    }



    /**
     * Looks up every group container and its start and end labels; these must be bound before
     * setGroupRanges or setGroupClickListeners touch them.
     */
    private void bindViews(View view){
        group1Layout = view.findViewById(R.id.primerGrupo);
        group2Layout = view.findViewById(R.id.segundoGrupo);
        group3Layout = view.findViewById(R.id.tercerGrupo);
        group4Layout = view.findViewById(R.id.cuartoGrupo);
        group5Layout = view.findViewById(R.id.quintoGrupo);
        group6Layout = view.findViewById(R.id.sextoGrupo);
        group7Layout = view.findViewById(R.id.septimoGrupo);
        group8Layout = view.findViewById(R.id.octavoGrupo);
        group9Layout = view.findViewById(R.id.novenoGrupo);
        group10Layout = view.findViewById(R.id.decimoGrupo);
        group11Layout = view.findViewById(R.id.undecimoGrupo);
        group12Layout = view.findViewById(R.id.duodecimoGrupo);

        startText1 = view.findViewById(R.id.principioGrupo1);
        endText1 = view.findViewById(R.id.finalGrupo1);
        startText2 = view.findViewById(R.id.principioGrupo2);
        endText2 = view.findViewById(R.id.finalGrupo2);
        startText3 = view.findViewById(R.id.principioGrupo3);
        endText3 = view.findViewById(R.id.finalGrupo3);
        startText4 = view.findViewById(R.id.principioGrupo4);
        endText4 = view.findViewById(R.id.finalGrupo4);
        startText5 = view.findViewById(R.id.principioGrupo5);
        endText5 = view.findViewById(R.id.finalGrupo5);
        startText6 = view.findViewById(R.id.principioGrupo6);
        endText6 = view.findViewById(R.id.finalGrupo6);
        startText7 = view.findViewById(R.id.principioGrupo7);
        endText7 = view.findViewById(R.id.finalGrupo7);
        startText8 = view.findViewById(R.id.principioGrupo8);
        endText8= view.findViewById(R.id.finalGrupo8);
        startText9 = view.findViewById(R.id.principioGrupo9);
        endText9 = view.findViewById(R.id.finalGrupo9);
        startText10 = view.findViewById(R.id.principioGrupo10);
        endText10 = view.findViewById(R.id.finalGrupo10);
        startText11 = view.findViewById(R.id.principioGrupo11);
        endText11 = view.findViewById(R.id.finalGrupo11);
        startText12 = view.findViewById(R.id.principioGrupo12);
        endText12 = view.findViewById(R.id.finalGrupo12);
    }

    /**
     * Cargar para ver los rangos
     */
    private void loadConcesiones() {

        //Cargar concesiones para ver los rangos
        loadingDialog.show();
        // Builds a GET for the concessions endpoint whose outcome ends in exactly one of
        // handleResponse or showError, both of which close the loading dialog.
        String url = ApiUrls.getConcesionesUrl();
        final ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response is logged through the request before it is parsed and shown.
                request.logResponse(response);
                handleResponse(response);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                showError();
            }
        });
        // Sent with the fragment's tag so that onDestroyView can cancel it if the view goes away
        // before the reply arrives.
        request.sendGet(context, tag, false);
    }

    /**
     * Actualizar la UI para ver las concesiones agrupadas por rangos
     */
    private void updateGroups(final ArrayList<Concesion> concesiones) {
        // The three steps run in this order because the listeners read their bounds from the
        // labels that setGroupRanges fills in.
        int groupSize = calculateGroupSize(concesiones);
        setGroupRanges(groupSize);
        // Each listener captures this same list, so taps filter the list that was current when the
        // groups were built.
        setGroupClickListeners(concesiones);
    }

    /**
     * Guardar las concesiones recibidas y mostrar los grupos
     *
     * @param response JSON retrieved from the server
     */
    private void handleResponse(JSONObject response) {
        // A null response takes the error path instead of being converted.
        if (response == null) {
            showError();
            return;
        }
        ArrayList<Concesion> concesiones = Convert_lineasjson2lineas.ConvertConcesiones2ArrayConcesiones(response.toString());
        // Stored in the shared state so that the next onCreateView finds it and skips
        // loadConcesiones.
        MyApplication.state.setConcesiones(concesiones);

        updateGroups(MyApplication.state.getConcesiones());

        // The dialog is closed only after the groups have been filled in.
        loadingDialog.dismiss();
    }

    /**
     * Calcular el tamaño de cada grupo a partir del código de la última concesión:
     * si es múltiplo de 12 se divide entre 12, si no el cociente se lleva a la siguiente decena
     *
     * @param concesiones lista de concesiones cargadas
     * @return tamaño de cada grupo, 0 si no hay concesiones
     */
    private int calculateGroupSize(ArrayList<Concesion> concesiones) {
        // A null or empty list yields 0, which gives every group the range 1 to 0, so any tap
        // opens an empty list.
        if (concesiones != null && concesiones.size() != 0) {
            // Only the last element is read, so the twelve ranges reach every concession only when
            // that element holds the highest code.
            Concesion ultima = concesiones.get(concesiones.size() - 1);
            // Codes are parsed with Integer.parseInt, so a non-numeric code throws
            // NumberFormatException here.
            int primerosNumeros = Integer.parseInt(ultima.codigoConcesion) / 12;

            if (Integer.parseInt(ultima.codigoConcesion) % 12 == 0) {
                return primerosNumeros;
            }else if (Integer.parseInt(ultima.codigoConcesion) % 12 > 0) {
                // Example: code 100 gives 100 / 12 = 8 with remainder 4, so 8 + (10 - 8) = 10 and
                // the groups run from 1-10 to 111-120. Code 125 gives 10 with remainder 5, and
                // because 10 % 10 is 0 the size becomes 10 + 10 = 20.
                return primerosNumeros + (10 - (primerosNumeros % 10));
            }
        }
        // A negative code also lands here, since its remainder is negative and neither branch
        // matches.
        return 0;
    }




    /**
     * Hands the range and its matching concessions to the next screen; that screen must read them
     * under these same three keys.
     */
    private void openConcesionesRange(int inic, int fin, ArrayList<Concesion> concesiones) {
        Bundle extras = new Bundle();
        extras.putInt("RangoInic", inic);
        extras.putInt("RangoFin", fin);
        extras.putSerializable("ListaConcesiones", concesiones);

        ActivityMain.getInstance().navigate(ActivityMain.Destination.LineasSegunGrupoFragment, extras, null, 0);


    }

    private void setGroupClickListeners(final ArrayList<Concesion> concesiones){

        group1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every group listener works the same way: it parses its own two labels and passes
                // them with the captured list, so a label holding anything other than an integer
                // throws when tapped.
                filterConcesionesByRange(concesiones, Integer.parseInt(startText1.getText().toString()), Integer.parseInt(endText1.getText().toString()));
            }
        });
        group2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterConcesionesByRange(concesiones, Integer.parseInt(startText2.getText().toString()), Integer.parseInt(endText2.getText().toString()));
            }
        });
        group3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterConcesionesByRange(concesiones, Integer.parseInt(startText3.getText().toString()), Integer.parseInt(endText3.getText().toString()));
            }
        });
        group4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterConcesionesByRange(concesiones, Integer.parseInt(startText4.getText().toString()), Integer.parseInt(endText4.getText().toString()));
            }
        });
        group5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterConcesionesByRange(concesiones, Integer.parseInt(startText5.getText().toString()), Integer.parseInt(endText5.getText().toString()));
            }
        });
        group6Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterConcesionesByRange(concesiones, Integer.parseInt(startText6.getText().toString()), Integer.parseInt(endText6.getText().toString()));
            }
        });
        group7Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterConcesionesByRange(concesiones, Integer.parseInt(startText7.getText().toString()), Integer.parseInt(endText7.getText().toString()));
            }
        });
        group8Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterConcesionesByRange(concesiones, Integer.parseInt(startText8.getText().toString()), Integer.parseInt(endText8.getText().toString()));
            }
        });
        group9Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterConcesionesByRange(concesiones, Integer.parseInt(startText9.getText().toString()), Integer.parseInt(endText9.getText().toString()));
            }
        });
        group10Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterConcesionesByRange(concesiones, Integer.parseInt(startText10.getText().toString()), Integer.parseInt(endText10.getText().toString()));
            }
        });
        group11Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterConcesionesByRange(concesiones, Integer.parseInt(startText11.getText().toString()), Integer.parseInt(endText11.getText().toString()));
            }
        });
        group12Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterConcesionesByRange(concesiones, Integer.parseInt(startText12.getText().toString()), Integer.parseInt(endText12.getText().toString()));
            }
        });
    }

    /**
     * Mostrar un dialog en caso de error
     */
    private void showError() {
        // Closes the loading dialog before showing the error dialog, so both are never on screen
        // together.
        loadingDialog.dismiss();
        DialogManager.getInstance().showErrorDialog(activity);
    }

    /**
     * Mostrar rangos en la UI
     *
     * @param multiplicador tamaño de cada grupo
     */
    private void setGroupRanges(int multiplicador){
        // Group k covers ((k - 1) * multiplicador) + 1 to k * multiplicador. For example, with 10
        // the third group is 21-30 and the twelfth is 111-120.
        startText1.setText("1");
        endText1.setText(String.valueOf(multiplicador));
        // The content description repeats the range so that accessibility services can announce
        // it.
        group1Layout.setContentDescription(buildRangeText(1, multiplicador));

        startText2.setText(String.valueOf(multiplicador + 1));
        endText2.setText(String.valueOf(multiplicador * 2));
        group2Layout.setContentDescription(buildRangeText(multiplicador + 1, multiplicador * 2));

        startText3.setText(String.valueOf((multiplicador * 2) + 1));
        endText3.setText(String.valueOf(multiplicador * 3));
        group3Layout.setContentDescription(buildRangeText((multiplicador * 2) + 1, multiplicador * 3));

        startText4.setText(String.valueOf((multiplicador * 3) + 1));
        endText4.setText(String.valueOf(multiplicador * 4));
        group4Layout.setContentDescription(buildRangeText((multiplicador * 3) + 1, multiplicador * 4));

        startText5.setText(String.valueOf((multiplicador * 4) + 1));
        endText5.setText(String.valueOf(multiplicador * 5));
        group5Layout.setContentDescription(buildRangeText((multiplicador * 4) + 1, multiplicador * 5));

        startText6.setText(String.valueOf((multiplicador * 5) + 1));
        endText6.setText(String.valueOf(multiplicador * 6));
        group6Layout.setContentDescription(buildRangeText((multiplicador * 5) + 1, multiplicador * 6));

        startText7.setText(String.valueOf((multiplicador * 6) + 1));
        endText7.setText(String.valueOf(multiplicador * 7));
        group7Layout.setContentDescription(buildRangeText((multiplicador * 6) + 1, multiplicador * 7));

        startText8.setText(String.valueOf((multiplicador * 7) + 1));
        endText8.setText(String.valueOf(multiplicador * 8));
        group8Layout.setContentDescription(buildRangeText((multiplicador * 7) + 1, multiplicador * 8));

        startText9.setText(String.valueOf((multiplicador * 8) + 1));
        endText9.setText(String.valueOf(multiplicador * 9));
        group9Layout.setContentDescription(buildRangeText((multiplicador * 8) + 1, multiplicador * 9));

        startText10.setText(String.valueOf((multiplicador * 9) + 1));
        endText10.setText(String.valueOf(multiplicador * 10));
        group10Layout.setContentDescription(buildRangeText((multiplicador * 9) + 1, multiplicador * 10));

        startText11.setText(String.valueOf((multiplicador * 10) + 1));
        endText11.setText(String.valueOf(multiplicador * 11));
        group11Layout.setContentDescription(buildRangeText((multiplicador * 10) + 1, multiplicador * 11));

        startText12.setText(String.valueOf((multiplicador * 11) + 1));
        endText12.setText(String.valueOf(multiplicador * 12));
        group12Layout.setContentDescription(buildRangeText((multiplicador * 11) + 1, multiplicador * 12));
    }

    private String buildRangeText(int inicio, int fin) {
        // Both bounds are passed as strings into the accessibility format resource, filling its
        // two placeholders in order.
        return String.format(getString(R.string.accesibilidad_grupos_horarios), String.valueOf(inicio), String.valueOf(fin));
    }

    /**
     * Keeps the concessions whose numeric code lies within inic and fin, both bounds included. For
     * example, with 11-20 the codes 5, 12 and 20 leave 12 and 20.
     */
    private void filterConcesionesByRange(ArrayList<Concesion> lista, int inic, int fin) {
        ArrayList<Concesion> listaConcesiones = new ArrayList<>();

        // A null list gives an empty result, but the detail screen is still opened.
        if (lista != null) {
            for (Concesion r : lista) {
                if (Integer.parseInt(r.codigoConcesion) >= inic && Integer.parseInt(r.codigoConcesion) <= fin) {
                    listaConcesiones.add(r);
                }
            }
        }
        // Navigation runs even when no concession matches, so an empty range opens an empty list.
        openConcesionesRange(inic, fin, listaConcesiones);
    }
}
