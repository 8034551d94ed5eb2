/*
 * Shows the concessions of one schedule group, taken from the fragment arguments, with the group's
 * start and end numbers in the header. onCreate reads the arguments, then onCreateView inflates
 * the layout, binds the views, wires the close button and fills the screen. The adapter receives
 * this fragment as its listener, so tapping a concession calls onSelected, which opens the web
 * destination with that concession. Closing goes through the activity's back handling.
 */
package com.taltaro.cityss.grupos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.Constantes;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.util.CloseListener;
import com.taltaro.globalsu.globalapp.R;

import java.util.ArrayList;

/**
 * Muestra las concesiones de un grupo de horarios; al pulsar una se abre su pagina de horarios.
 */
public class LineasFragment extends Fragment implements CloseListener {

    /**
     * The size of this list decides whether the list or the empty-state views are shown.
     */
    private ArrayList<Concesion> concessions;
    private TextView startGroupText;
    private TextView endGroupText;
    /**
     * These are read with getInt, so if "RangoInic" or "RangoFin" is missing from the arguments
     * the bound shown is 0.
     */
    private int startRange;
    private int endRange;
    private RecyclerView concessionsList;
    private ImageButton closeButton;
    private ImageView notFoundImage;
    private TextView warningText;

    public LineasFragment() {
        // Required empty public constructor
    }

    /**
     * Enlazo las vistas
     */
    private void bindViews(View view){
        this.closeButton = view.findViewById(R.id.cerrarFragment);
        this.startGroupText = view.findViewById(R.id.principioGrupo);
        this.endGroupText = view.findViewById(R.id.finalGrupo);
        this.concessionsList = view.findViewById(R.id.listadoConcesiones);
    }

    /**
     * Manda al hacer pop de este fragment.
     */
    private void closeFragment(){
       // Uses the activity singleton's back handling to pop this fragment, not the fragment
       // manager directly.
       ActivityMain.getInstance().handleBackPress();
    }

    /**
     * Muestra los datos en pantalla.
     */
    private void showData(){
        //Muestro la info de los grupos.
        startGroupText.setText(String.valueOf(startRange));
        endGroupText.setText(String.valueOf(endRange));

        // On an empty list the RecyclerView is made INVISIBLE, so it keeps its layout space.
        // notFoundImage and warningText are looked up in onCreateView before showData runs, so
        // that lookup must stay ahead of this call.
        if(concessions.size() < 1){
            concessionsList.setVisibility(View.INVISIBLE);
            notFoundImage.setVisibility(View.VISIBLE);
            warningText.setVisibility(View.VISIBLE);
        }else{
            // Muestro el listado.
            ConcesionAdapter adapter  = new ConcesionAdapter(this.getContext(),this.concessions,this);
            concessionsList.setAdapter(adapter);
            LinearLayoutManager layout = new LinearLayoutManager(getContext());
            concessionsList.setLayoutManager(layout);
        }
    }

    private void setListeners(){
        ///Listener para cerrar el fragment
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

    }

    @Override
    public void onSelected( Object data, int codigoPeticion, int codigoResultado) {
        // The request and result codes are ignored, and any payload that is not a Concesion is
        // dropped.
        if(data instanceof Concesion){
            Concesion c = (Concesion)data;
            Bundle args = new Bundle();
            // These two keys are what the web destination receives, along with the HorariosPie
            // link type.
            args.putSerializable("Concesion", c)
            ;args.putSerializable("TipoWebActivity", Constantes.InfoLink.HorariosPie);
            ActivityMain.getInstance().navigate(ActivityMain.Destination.web, args, null, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            concessions = (ArrayList<Concesion>) getArguments().getSerializable("ListaConcesiones");
            startRange = getArguments().getInt("RangoInic");
            endRange = getArguments().getInt("RangoFin");

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lineas, container, false);
        notFoundImage = view.findViewById(R.id.notFoundException);
        warningText = view.findViewById(R.id.warning_text);
        LinearLayout cabecera =  view.findViewById(R.id.cabecera);
        // onCreate has already set the range fields by this point. For example, with 1 and 20 both
        // numbers are formatted into the header's accessibility description.
        cabecera.setContentDescription(String.format(getString(R.string.accesibilidad_grupo_horarios_seleccionado), String.valueOf(startRange),String.valueOf(endRange)));
        // Views must be bound before setListeners and showData, because both use the bound fields.
        bindViews(view);
        setListeners();
        showData();
        return view;
    }
}
