/*
 * Shows a list of Concesion items in a RecyclerView, one inflated row each with the concession
 * code and name. onCreateViewHolder inflates the row and loads the accessibility format string,
 * which onBindViewHolder then fills per item. Tapping a row passes that Concesion to the
 * CloseListener.
 */
package com.taltaro.cityss.grupos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.util.CloseListener;
import com.taltaro.globalsu.globalapp.R;

import java.util.ArrayList;

public class ConcesionAdapter extends RecyclerView.Adapter<ConcesionAdapter.ConcesionViewHolder> {

    private final Context context;
    private final ArrayList<Concesion> concesiones;
    private final CloseListener listener;
    /**
     * Format string with two placeholders, assigned in onCreateViewHolder; binding relies on at
     * least one holder having been created first.
     */
    private String accessibilidad_item;

    /**
     * The list is kept by reference, so size and contents are read live on every bind.
     */
    ConcesionAdapter(Context context, ArrayList<Concesion> concesiones, CloseListener listener) {
        this.context = context;
        this.concesiones = concesiones;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ConcesionViewHolder holder,final  int position) {
        holder.numberText.setText(concesiones.get(position).codigoConcesion);
        holder.nameText.setText(concesiones.get(position).nombreConcesion);
        holder.itemView.setOnClickListener(new View.OnClickListener() {//al hacer clic sobre el elemento se avisa al listener con la concesión
            @Override
            public void onClick(View v) {
                if (listener != null){
                    // Uses the position captured at bind time, with -1 for both extra arguments;
                    // nothing is reported when no listener was given.
                    listener.onSelected(concesiones.get(position), -1, -1);
                }
            }
        });
        // Code goes into the first placeholder and name into the second, so code "12" and name
        // "Norte" both appear in the spoken description.
        String accesibilidad = String.format(accessibilidad_item , concesiones.get(position).codigoConcesion, concesiones.get(position).nombreConcesion);
        holder.itemView.setContentDescription(accesibilidad);
    }

    @Override
    public int getItemCount() {
        return concesiones.size();
    }

    @NonNull
    @Override /** este método controla qué LAYOUT se va a usar para cada VH */
    public ConcesionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.adaptador_concesiones, parent, false);
        // Reloaded on every inflation; the value is the same resource each time.
        accessibilidad_item =view.getResources().getString(R.string.accesibilidad_item_adaptador);
        return new ConcesionViewHolder(view);
    }




    /**
     * Looks up both TextViews once per inflated row, so binding only sets text.
     */
    class ConcesionViewHolder extends RecyclerView.ViewHolder {
        TextView numberText;
        TextView nameText;

        ConcesionViewHolder(@NonNull View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.numeroConcesion);
            nameText = itemView.findViewById(R.id.nombreConcesion);
        }
    }

}
