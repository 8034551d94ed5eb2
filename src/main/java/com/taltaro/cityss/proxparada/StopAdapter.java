/*
 * Binds a list of stops to rows that draw a vertical route: a top line segment, a circle, a bottom
 * segment and the stop name. The style comes from the stop's activo string: "2" is grey, "1" is
 * larger, bold and teal and is announced through the accessibility service, while "0" or null is
 * teal with black text. The first row hides its top segment and the last row hides its bottom
 * segment, so lines join only between stops.
 */
package com.taltaro.cityss.proxparada;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.lineasjson.datos.Parada;
import com.taltaro.globalsu.globalapp.R;

import java.util.List;

class StopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Held by reference; changes to this list reach the rows only after the adapter is notified.
     */
    private final List<Parada> stops;
    private final AccessibilityManager accessibilityManager;

    StopAdapter(Context context, AccessibilityManager accessibilityManager, List<Parada> stops) {
        this.context = context;
        this.stops = stops;
        this.accessibilityManager = accessibilityManager;
    }

    /**
     * send a text to be announced by the accessibility service (talk back).
     *
     * @param message text to announced after a delay
     */
    private void announce(String message) {
        // Sends nothing when accessibility is off or the message is null or empty.
        if (accessibilityManager != null && accessibilityManager.isEnabled()
                && message != null && !message.isEmpty()) {
            final AccessibilityEvent event = AccessibilityEvent.obtain();
            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.setClassName(StopAdapter.class.getName());
            event.setPackageName(context.getPackageName());
            event.getText().add(message);
            // new Handler() uses the calling thread's Looper, so the event is sent on the binding
            // thread one second later.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    accessibilityManager.sendAccessibilityEvent(event);
                }
            }, 1000); //1000 millis 1 second
        }
    }


    @Override
    public int getItemCount() {
        return stops.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        StopViewHolder h = (StopViewHolder) holder;
        // A null entry leaves the recycled row with whatever text and style it had before.
        Parada parada = stops.get(position);
        if (parada != null) {
            String state = parada.activo;
            if (state == null) {
                state = "0";
            }
            // The circle's background must be a GradientDrawable; any other drawable makes these
            // casts throw ClassCastException.
            switch (state) {
                case "2":
                    h.topLine.setBackgroundColor(Color.rgb(136, 136, 136));
                    h.bottomLine.setBackgroundColor(Color.rgb(136, 136, 136));
                    h.nameView.setTextColor(Color.rgb(136, 136, 136));
                    // Text size is in scaled pixels, and style 0 equals Typeface.NORMAL.
                    h.nameView.setTextSize(14);
                    h.nameView.setTypeface(null, 0);
                    ((GradientDrawable) h.circle.getBackground()).setColor(Color.rgb(136, 136, 136));
                    break;
                case "1":
                    h.topLine.setBackgroundColor(Color.rgb(1, 137, 151));
                    h.bottomLine.setBackgroundColor(Color.rgb(1, 137, 151));
                    h.nameView.setTextSize(19);
                    h.nameView.setTypeface(null, Typeface.BOLD);
                    h.nameView.setTextColor(Color.rgb(1, 137, 151));
                    ((GradientDrawable) h.circle.getBackground()).setColor(Color.rgb(1, 137, 151));
                    // Every bind of a "1" row queues an announcement, so rebinding it on scroll
                    // announces it again.
                    announce(String.format(context.getString(R.string.accesibilidad_parada),
                            parada.nombreParada));
                    break;
                case "0":
                    h.topLine.setBackgroundColor(Color.rgb(1, 137, 151));
                    h.bottomLine.setBackgroundColor(Color.rgb(1, 137, 151));
                    h.nameView.setTextColor(Color.BLACK);
                    h.nameView.setTextSize(14);
                    h.nameView.setTypeface(null, 0);
                    ((GradientDrawable) h.circle.getBackground()).setColor(Color.rgb(1, 137, 151));
                    break;
                // Because holders are recycled, the style kept here may belong to the stop
                // previously shown in this row.
                default:
                    // unknown state: keep the current style
                    break;
            }
            h.nameView.setText(parada.nombreParada);

            // Both segments become transparent for a single-stop list, because position 0 is also
            // the last position.
            if (position == 0) {
                h.topLine.setBackgroundColor(Color.TRANSPARENT);
            }
            if (position == (stops.size() - 1)) {
                h.bottomLine.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new StopViewHolder(LayoutInflater.from(context).inflate(R.layout.filaparadaprox, parent, false));
    }

    class StopViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        View topLine;
        View circle;
        View bottomLine;


        StopViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.filaparaprox_textViewParada);
            topLine = itemView.findViewById(R.id.filaparaprox_rayaarriba);
            circle = itemView.findViewById(R.id.filaparaprox_circulito);
            bottomLine = itemView.findViewById(R.id.filaparaprox_rayaabajo);
        }
    }
}
