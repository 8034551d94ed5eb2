/*
 * Shows a list of Ubicacion entries in a RecyclerView, one filacasatrabajo row each with title and
 * description, and forwards row taps and the edit and delete buttons to an OnPlaceActionListener
 * as adapter positions. The adapter works directly on the list passed to its constructor, so
 * clear, removeAt and addAll change that same list and then notify the RecyclerView. The listener
 * decides what each action means, and removeAt is how a deletion is shown in the rows.
 */
package com.taltaro.cityss.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.lineasjson.Ubicacion;
import com.taltaro.globalsu.globalapp.R;

import java.util.ArrayList;

/**
 * <p>
 *     Adaptador para listar en diferentes vistas la información relacionada al trabajo y casa en la
 *     aplicación.
 * </p>
 */

class CasaTrabajoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * <P>
     *     Interface para la devolución de la información del elemento seleccionados y las acciones.
     * </P>
     */
    public interface OnPlaceActionListener{
        /**
         * Each callback gets the position read from getAdapterPosition at click time, which can be
         * RecyclerView.NO_POSITION (-1) while the row is being removed.
         */
        public void onItemSelected(int position);
        public void onItemDelete(int position);
        public void onItemEdit(int position);
    }

    /**
     * The caller's list itself, not a copy, so the caller and this adapter see every change the
     * other makes.
     */
    private final ArrayList<Ubicacion> items;
    /**
     * May be null; every click handler checks it before calling.
     */
    private final OnPlaceActionListener listener;

    /**
     * The adapter holds items in this file: filacasatrabajo.xml
     */
    class CasaTrabajoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per inflated row, so binding does not repeat findViewById.
         */
        TextView titleText, descriptionText;
        ImageButton editButton, deleteButton;
        CasaTrabajoViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.filaCasaTrabajoTitulo);
            descriptionText = itemView.findViewById(R.id.filaCasaTrabajoDescripcion);
            editButton = itemView.findViewById(R.id.filaCasaTrabajoEditar);
            deleteButton = itemView.findViewById(R.id.deleteButtom);
        }
    }

    /**
     * <p>
     *     Constructor.
     * </p>
     * @param itemList La lista con los itemes a manejar
     */
    CasaTrabajoAdapter(ArrayList<Ubicacion> itemList, OnPlaceActionListener listener) {
        this.items = itemList;
        this.listener = listener;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent only
        // supplies layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filacasatrabajo, parent, false);
        return new CasaTrabajoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a CasaTrabajoViewHolder.
        CasaTrabajoViewHolder viewHolder = (CasaTrabajoViewHolder) holder;
        Ubicacion elItem = items.get(position);
        viewHolder.titleText.setText(elItem.getTitulo());
        viewHolder.descriptionText.setText(elItem.getDescripcion());
        // Handlers are replaced on every bind so a recycled row never fires for its previous item,
        // and the position is read when clicked rather than captured, so it stays right after
        // earlier rows are removed.
        viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null){
                    listener.onItemEdit(holder.getAdapterPosition());
                }
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null){
                    listener.onItemDelete(holder.getAdapterPosition());
                }
            }
        });

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null){
                    listener.onItemSelected(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void clear(){
        // The whole set is redrawn because every row has gone.
        items.clear();
        this.notifyDataSetChanged();
    }

    void removeAt(int pos) {
        // Index-based removal, so an out-of-range pos throws IndexOutOfBoundsException.
        // notifyItemRemoved shifts only later rows: removing position 1 of 3 makes the old item 2
        // position 1.
        items.remove(pos);
        notifyItemRemoved(pos);
    }

    void addAll(ArrayList<Ubicacion> newItems){
        // New items are appended after the existing ones and every row is rebound.
        items.addAll(newItems);
        this.notifyDataSetChanged();
    }
}
