/*
 * Shows a list of ItemVariante rows in a RecyclerView, each with a label and a text. When a row is
 * tapped, the adapter reports that row's value to a CloseListener together with the operation code
 * given at construction. The adapter stores the list it is given rather than a copy, so clear and
 * addItems change that same list and then refresh the whole view.
 */
package com.taltaro.cityss.variantes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.util.CloseListener;
import com.taltaro.globalsu.globalapp.R;

import java.util.ArrayList;

public class VarianteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<ItemVariante> items;
    private final CloseListener listener;
    /**
     * Passed back unchanged as the second argument of every onSelected call.
     */
    private final int operacion;
    private final Context context;

    public VarianteAdapter(Context context, ArrayList<ItemVariante> datoarray, int operacion, CloseListener listener) {
        this.items = datoarray;
        this.listener = listener;
        this.operacion= operacion;
        this.context = context;
    }

    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<ItemVariante> itemsVariante) {
        if (this.items == null) {
            return;
        }
        this.items.addAll(itemsVariante);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        if(items.size()>0){
            return items.size();
        }else{
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

        VarianteViewHolder viewHolder = (VarianteViewHolder) holder;
        ItemVariante iv = items.get(position);
        if (iv != null) {
            viewHolder.texto.setText(iv.getTexto());

            // A "$" label is shown blank but still sets the spoken description. Without a label,
            // both are cleared, since rows are reused and would otherwise keep an earlier label.
            if(iv.getEtiqueta() != null){
                String descripcion = String.format(context.getString(R.string.accesibilidad_proxima_parada_linea), iv.getEtiqueta());
                String etiqueta = iv.getEtiqueta();

                viewHolder.numero.setText(etiqueta.equals("$") ? "" : etiqueta);
                viewHolder.numero.setContentDescription(descripcion);
            } else {
                viewHolder.numero.setText("");
                viewHolder.numero.setContentDescription(null);
            }
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The position is read at click time rather than captured at bind time, so
                        // it follows the row after the list changes.
                        listener.onSelected(items.get(holder.getAdapterPosition()).getValor(), operacion, 0);
                    }
                }
            });

        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Inflates against the parent with attachToRoot false, because RecyclerView attaches the
        // row itself.
        return new VarianteViewHolder(LayoutInflater.from(context).inflate(R.layout.filavariante_cityss,
                viewGroup, false));
    }

    private class VarianteViewHolder extends RecyclerView.ViewHolder {

        TextView numero, texto;

        VarianteViewHolder(View itemView) {
            super(itemView);
            numero = itemView.findViewById(R.id.filaVarianteTextViewNumero);
            texto = itemView.findViewById(R.id.filaVarianteTextViewTexto);
        }
    }
}
