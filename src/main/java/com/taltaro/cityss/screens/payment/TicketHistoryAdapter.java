/*
 * Shows a user's movement history in a RecyclerView, with one row layout for tickets and another
 * for recharges. Each Movimiento's tipo picks the view type. onCreateViewHolder inflates the
 * matching layout into a holder, and onBindViewHolder casts the holder back and fills it from the
 * Movimiento's concepto, which must be a Ticket or a Recarga for any text to be set. The list is
 * shared state: callers refill it through clearMovimientos and addMovimientos, and a row click
 * hands the Movimiento currently at that row to the listener.
 */
package com.taltaro.cityss.screens.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.lineasjson.movimientos.Movimiento;
import com.taltaro.cityss.lineasjson.movimientos.Recarga;
import com.taltaro.cityss.lineasjson.movimientos.Ticket;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.globalsu.globalapp.R;

import java.util.ArrayList;

class TicketHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, so clearMovimientos and addMovimientos change the very list the caller
     * passed in; index order here is row order on screen.
     */
    private final ArrayList<Movimiento> movimientos;
    private final Context context;
    /**
     * May be null; both click handlers check it before calling.
     */
    private final OnMovimientoClickListener listener;

    /**
     * Holds the views of historial_tickets_item and is created only for view type 0.
     */
    class TicketViewHolder extends RecyclerView.ViewHolder {

        final TextView origenDestino;
        final TextView concesion;
        final TextView precio;
        final TextView estado;
        final LinearLayout fondo;

        TicketViewHolder(View ticketItem) {
            super(ticketItem);
            this.origenDestino = ticketItem.findViewById(R.id.historialTicketsItem_tvOrigenDestino);
            this.concesion = ticketItem.findViewById(R.id.lineaID);
            this.precio = ticketItem.findViewById(R.id.ticketPrice);
            this.estado = ticketItem.findViewById(R.id.ticketState);
            this.fondo = ticketItem.findViewById(R.id.historialTicketsItem_lFondo);
        }
    }

    /**
     * Holds the views of historial_recargas_item; created for view type 1 and also for any other
     * type.
     */
    class RechargeViewHolder extends RecyclerView.ViewHolder {

        final TextView idText;
        final TextView fechaText;
        final TextView importeText;
        final TextView horasText;

        RechargeViewHolder(View rechargeItem) {
            super(rechargeItem);
            this.idText = rechargeItem.findViewById(R.id.historialRecargasItem_tvId);
            this.fechaText = rechargeItem.findViewById(R.id.historialRecargasItem_tvFecha);
            this.importeText = rechargeItem.findViewById(R.id.historialRecargasItem_tvImporte);
            this.horasText = rechargeItem.findViewById(R.id.historialRecargasItem_tvHoras);
        }
    }

    TicketHistoryAdapter(ArrayList<Movimiento> movimientos,OnMovimientoClickListener listener, Context context) {
        this.movimientos = movimientos;
        this.listener = listener;
        this.context = context;
    }

    /**
     * Both mutators call notifyDataSetChanged, so every visible row is rebound rather than only
     * the changed range.
     */
    void clearMovimientos() {
        this.movimientos.clear();
        notifyDataSetChanged();
    }

    void addMovimientos(ArrayList<Movimiento> movs) {
        this.movimientos.addAll(movs);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return movimientos.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Maps tipo straight to the view type: 0 is a ticket row, 1 a recharge row, and any other
        // value gives -1. For example, tipo 1 returns 1, which onCreateViewHolder turns into a
        // RechargeViewHolder.
        switch (movimientos.get(position).tipo) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return -1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's own view type rather than recomputing it, so the cast in each
        // case matches the holder that onCreateViewHolder built. Type -1 has no case, so such rows
        // keep the layout's default contents and get no click listener.
        switch (holder.getItemViewType()) {
            case 0: {
                TicketViewHolder ticketHolder = (TicketViewHolder) holder;
                // Fields are filled only when concepto really is a Ticket, but the click listener
                // below is attached either way.
                if (movimientos.get(position).concepto instanceof Ticket) {
                    Ticket ticket = (Ticket) movimientos.get(position).concepto;

                    // Asignación del texto de la línea de origen-destino
                    ticketHolder.origenDestino.setText(String.format("%s - %s",
                            ticket.getOrigen(), ticket.getDestino()));

                    // Asignación del texto de la línea de concesion
                    ticketHolder.concesion.setText(ticket.getConcesion());

                    // Asignación del texto del precio
                    ticketHolder.precio.setText(DialogManager.getInstance().formatAmount(ticket.getPrecio()));



                    // Asignación del texto del estado y de la decoración
                    switch (ticket.getEstado_ticket()) {
                        // Each state sets text, chip shape and row background together. The
                        // background is reset to white in every state except 2, because a recycled
                        // holder may still carry the stateInvalid colour from an earlier row. A
                        // state outside 0 to 3 leaves whatever the holder showed before.
                        case 0:
                            ticketHolder.estado.setText(context.getString(R.string.ticket_estado_1).toUpperCase());
                            ticketHolder.estado.setBackgroundResource(R.drawable.shape_chip_buy_state);
                            ticketHolder.fondo.setBackgroundResource(R.color.white);
                            break;

                        case 1:
                            ticketHolder.estado.setText(context.getString(R.string.ticket_estado_2).toUpperCase());
                            ticketHolder.estado.setBackgroundResource(R.drawable.shape_chip_activated_state);
                            ticketHolder.fondo.setBackgroundResource(R.color.white);
                            break;

                        case 2:
                            ticketHolder.estado.setText(context.getString(R.string.ticket_estado_3).toUpperCase());
                            ticketHolder.estado.setBackgroundResource(R.drawable.shape_chip_disabled_state);
                            ticketHolder.fondo.setBackgroundResource(R.color.stateInvalid);
                            break;

                        case 3:
                            ticketHolder.estado.setText(context.getString(R.string.ticket_estado_4).toUpperCase());
                            ticketHolder.estado.setBackgroundResource(R.drawable.shape_chip_expired_state);
                            ticketHolder.fondo.setBackgroundResource(R.color.white);
                            break;
                    }
                }
                ticketHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, not captured at bind time, because
                        // clearMovimientos or addMovimientos may shift rows without this holder
                        // being rebound. NO_POSITION means the row has been removed or is not yet
                        // laid out.
                        if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                            listener.onMovimientoClick(movimientos.get(holder.getAdapterPosition()));
                        }
                    }
                });
                break;
            }
            case 1: {
                RechargeViewHolder rechargeHolder = (RechargeViewHolder) holder;
                if (movimientos.get(position).concepto instanceof Recarga) {
                    Recarga recarga = (Recarga) movimientos.get(position).concepto;

                    // Asignación del identificador del pedido
                    rechargeHolder.idText.setText(String.valueOf(recarga.getPedidoId()));

                    // The split below needs the formatted string to hold a space between date and
                    // time: part 0 goes to the date field and part 1 to the hours field. With no
                    // space, reading part 1 throws ArrayIndexOutOfBoundsException.
                    String fecha_hora = DialogManager.getInstance().formatDate(recarga.getFecha());

                    String [] fecha_hora_lista = fecha_hora.split(" ");

                    rechargeHolder.fechaText.setText(fecha_hora_lista[0]);
                    rechargeHolder.horasText.setText(fecha_hora_lista[1]);

                    rechargeHolder.importeText.setText(DialogManager.getInstance().formatAmount(recarga.getImporte()));

                }
                rechargeHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same click-time position lookup as on ticket rows.
                        if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                            listener.onMovimientoClick(movimientos.get(holder.getAdapterPosition()));
                        }
                    }
                });
                break;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0: {
                View ticketItem = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.historial_tickets_item, parent, false);

                return new TicketViewHolder(ticketItem);
            }
            case 1: {
                View rechargeItem = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.historial_recargas_item, parent, false);

                return new RechargeViewHolder(rechargeItem);
            }
            // Any unknown view type, such as the -1 from getItemViewType, gets the recharge layout
            // and holder, so a non-null holder is always returned.
            default: {
                View consumptionItem = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.historial_recargas_item, parent, false);

                return new RechargeViewHolder(consumptionItem);
            }

        }
    }
}
