/*
 * Shows each Tarifa as a card in a RecyclerView with its name and an image loaded from the app
 * assets, and reports a card tap to a CloseListener by passing the fare's description as the
 * selected object with -1 for both codes. Images are read while binding from www/<lower-cased
 * image name>.png, and a missing asset leaves the image empty rather than failing the bind.
 */
package com.taltaro.cityss.tarifas;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.lineasjson.obtenertarifas.Tarifa;
import com.taltaro.cityss.util.CloseListener;
import com.taltaro.globalsu.globalapp.R;
import com.google.android.material.card.MaterialCardView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * <P>
 *     Adaptador que se configura para la pantalla de tarifas, las relaciona al diseño para obtener
 *     que la vista sea el tema de diseño de la tarjeta
 *     contenido.
 * </P>
 */
public class TarifaAdapter  extends RecyclerView.Adapter<TarifaAdapter.TarifaViewHolder> {

    /*Properties*/
    private final List<Tarifa> tarifas;
    /**
     * May be null; checked when a card is tapped.
     */
    private final CloseListener listener;
    /**
     * Used for inflating rows, opening assets and reading strings.
     */
    private final Context context;


    TarifaAdapter(List<Tarifa> tarifas, CloseListener listener, Context context) {
        this.tarifas = tarifas;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull TarifaViewHolder holder, final int position) {
        String img;
        Tarifa tarifa = tarifas.get(position);

        // A null entry returns before touching any of the row's views.
        if (tarifa == null){
            return;
        }

        // For an image name of "Bono" the asset opened below is www/bono.png.
        img = tarifa.getImagen().toLowerCase();
        holder.titleText.setText(tarifa.getNombre());

        // The stream is closed by try-with-resources; on an IOException, such as a missing file,
        // the image is cleared so a reused row does not show the previous fare's picture.
        try (InputStream in = context.getAssets().open("www/" + img + ".png")) {
            Drawable d = Drawable.createFromStream(in, null);
            holder.imageView.setImageDrawable(d);
        } catch (IOException e) {
            e.printStackTrace();
            holder.imageView.setImageDrawable(null);
        }

        holder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener != null){
                            // The description goes out as the selected object; TarifasFragment
                            // opens it as a URL.
                            listener.onSelected(tarifas.get(position).getDescripcion(), -1, -1);
                        }
                    }
                });

        // Spoken label built from the fare's name, set on the card since the card is the tap
        // target.
        String descripcionContenido = String.format(this.context.getResources().
                        getString(R.string.accesibilidad_tarifas), tarifa.getNombre());
        holder.card.setContentDescription(descripcionContenido);
    }

    @Override
    public int getItemCount() {
        return tarifas.size();
    }

    @NonNull
    @Override
    public TarifaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.adaptador_tarifas,
                parent, false);
        return new TarifaViewHolder(view);
    }

    /**
     * <p>
     *     Configura la clase holder para mantener una referencia a las vistas de diseño y trabajar
     *     con la UI.
     * </p>
     */
    class TarifaViewHolder extends RecyclerView.ViewHolder{
        /**
         * The card receives both the click handler and the content description.
         */
        MaterialCardView card;
        TextView titleText;
        ImageView imageView;
        TarifaViewHolder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card_card);
            titleText = itemView.findViewById(R.id.titulo_tarifa);
            imageView = itemView.findViewById(R.id.imagen_tarifa);
        }
    }
}
