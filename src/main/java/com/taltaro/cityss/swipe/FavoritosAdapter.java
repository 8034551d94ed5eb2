/*
 * Shows a mixed list of favourite entries (stops, lines, routes and cards) in a RecyclerView and
 * reports taps to a CloseListener. getItemViewType maps each entry's tipo to a number from 0 to 3.
 * onCreateViewHolder turns that number into a layout and holder, and onBindViewHolder switches on
 * it again to cast the holder and fill it. The entry list is the caller's own list, held by
 * reference, so eliminarEn changes what the caller sees as well. The three methods must use the
 * same numbering, or a bind would cast to the wrong holder class.
 */
package com.taltaro.cityss.swipe;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.lineasjson.favoritos.ConcesionFavorita;
import com.taltaro.cityss.lineasjson.favoritos.ParadaFavorita;
import com.taltaro.cityss.lineasjson.favoritos.RutaFavorita;
import com.taltaro.cityss.lineasjson.favoritos.TarjetaFavorita;
import com.taltaro.cityss.util.CloseListener;
import com.taltaro.cityss.util.RouteHelper;
import com.taltaro.globalsu.globalapp.R;

import java.util.ArrayList;

class FavoritosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Stored by reference, not copied, so removals through eliminarEn also change the caller's
	 * list.
	 */
	private final ArrayList<FavoritoEntry> items;
	private final CloseListener listener;
	private final android.content.Context context;
	/**
	 * Built once from the constructor's context and used only when binding route rows.
	 */
	private final RouteHelper formateador;

	FavoritosAdapter(ArrayList<FavoritoEntry> items, CloseListener listener,
			android.content.Context context) {
		this.items = items;
		this.listener = listener;
		this.context = context;
		formateador = new RouteHelper(this.context);
	}

	/**
	 * Removes the entry, then notifies so the RecyclerView animates only that row. i must be a
	 * valid index, or ArrayList throws IndexOutOfBoundsException.
	 */
	void eliminarEn(int i) {
		items.remove(i);
		notifyItemRemoved(i);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {

		// Example: an entry whose tipo is Ruta gives 2. onCreateViewHolder then inflates
		// filafavoritoparada into a ParadaViewHolder, and onBindViewHolder fills it as a route
		// row.
		switch (items.get(position).tipo) {
			case Parada:
				return 0;
			case Linea:
				return 1;
			case Ruta:
				return 2;
			case Tarjeta:
				return 3;
		}

		// When no case matches, the result is -1. onCreateViewHolder answers that with the
		// stop-row fallback, and onBindViewHolder matches no case for -1, so nothing is bound.
		return -1;

	}

	@Override
	public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder,
			int position) {
		ParadaViewHolder pvh;
		LineaViewHolder lvh;
		TarjetaViewHolder tvh;
		ParadaCctlViewHolder pctll;
		// Switches on the holder's own view type, so each cast matches the class that
		// onCreateViewHolder built for that type.
		switch (holder.getItemViewType()) {
			case 0:

				pctll = (ParadaCctlViewHolder) holder;
				final String textoNombre;
				final String textoCodigo;

				// PARADA
				if (this.items.get(position).objeto instanceof ParadaFavorita) {
					final ParadaFavorita favoritoParada = (ParadaFavorita) this.items
							.get(position).objeto;
					textoCodigo = favoritoParada.getCodigoParada();
					textoNombre = favoritoParada.getNombreParada();

					pctll.codigo.setText(textoCodigo);

					pctll.nombre.setText(textoNombre);
				}

				// The entry is looked up through getAdapterPosition when the tap happens, not
				// through the bound position. After eliminarEn shifts rows, a tap still reaches
				// the entry now at that row. The third argument is always -1 in this adapter.
				pctll.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != listener) {
							listener.onSelected(
									items.get(holder.getAdapterPosition()).objeto,
									holder.getItemViewType(),
									-1);
						}
					}
				});
				break;

			case 1:

				lvh = (LineaViewHolder) holder;
				String comercial;
				String variante;

				// LINEA
				if (this.items.get(position).objeto instanceof ConcesionFavorita) {
					final ConcesionFavorita favoritoLinea = (ConcesionFavorita) this.items
							.get(position).objeto;
					variante = favoritoLinea.Linea_Descripcion;
					comercial = favoritoLinea.Comercial_Codigo;

					lvh.variante.setText(variante);

					lvh.comercial.setText(comercial);

				}

				lvh.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != listener) {
							listener.onSelected(
									items.get(holder.getAdapterPosition()).objeto,
									holder.getItemViewType(),
									-1);
						}
					}
				});
				break;

			case 2:

				pvh = (ParadaViewHolder) holder;
				String origenDestino;


				// RUTA
				if (this.items.get(position).objeto instanceof RutaFavorita) {
					final RutaFavorita favoritoRuta = (RutaFavorita) this.items
							.get(position).objeto;
					// Origin and destination are turned into display names by RouteHelper and
					// joined with a blank line between them. For example, "A" and "B" give
					// "A\n\nB".
					String origen = formateador.resolvePlaceName(favoritoRuta.getOrigen());
					String destino = formateador.resolvePlaceName(favoritoRuta.getDestino());
					origenDestino = origen + "\n\n" + destino;

					pvh.textoNombre.setText(origenDestino);

					// Route rows reuse the stop layout, so this line swaps in the route icon.
					pvh.icono.setImageResource(R.drawable.ic_i_a_donde_quiero_ir_2);
				}


				pvh.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != listener) {
							listener.onSelected(
									items.get(holder.getAdapterPosition()).objeto,
									holder.getItemViewType(),
									-1);
						}
					}
				});
				break;

			case 3:

				tvh = (TarjetaViewHolder) holder;
				String tarjeta;

				// TARJETA
				if (this.items.get(position).objeto instanceof TarjetaFavorita) {
					final TarjetaFavorita favoritoTarjeta = (TarjetaFavorita) this.items
							.get(position).objeto;
					tarjeta = favoritoTarjeta.Codigo;

					// The card code is put into the favoritoTarjeta resource string through
					// String.format.
					tvh.textoNombre.setText(
							String.format(
									context.getString(R.string.favoritoTarjeta),
									tarjeta));
				}

				tvh.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != listener) {
							listener.onSelected(
									items.get(holder.getAdapterPosition()).objeto,
									holder.getItemViewType(),
									-1);
						}
					}
				});
				break;
		}

	}

	@Override
	public @NonNull
	RecyclerView.ViewHolder onCreateViewHolder(
			@NonNull ViewGroup parent, int viewType) {

		// Stays null for any viewType that is not 0 to 3, which sends it to the fallback below.
		RecyclerView.ViewHolder vh = null;

		switch (viewType) {
			case 0:
				// ParadaCctl
				View viewParadaCctl = LayoutInflater.from(parent.getContext())
						.inflate(
								R.layout.filafavoritoparada_cctl, parent, false);
				vh = new ParadaCctlViewHolder(viewParadaCctl);
				break;
			case 1:
				View viewLinea = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.filafavoritolinea_cctl, parent, false);
				vh = new LineaViewHolder(viewLinea);
				break;
			case 2:
				View viewRuta = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.filafavoritoparada, parent, false);
				vh = new ParadaViewHolder(viewRuta);
				break;
			case 3:
				View viewTarjeta = LayoutInflater.from(parent.getContext())
						.inflate(
								R.layout.filafavoritatarjeta, parent, false);
				vh = new TarjetaViewHolder(viewTarjeta);
				break;
		}

		// Keeps the @NonNull promise for unknown types by building a stop-row holder.
		if (null == vh) {
			vh = new ParadaCctlViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.filafavoritoparada_cctl, parent, false));
		}

		return vh;

	}

	/**
	 * Holder for view type 0. It holds the name and code views of filafavoritoparada_cctl.
	 */
	public class ParadaCctlViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout foreground;
		final TextView nombre;
		final TextView codigo;

		ParadaCctlViewHolder(View itemView) {
			super(itemView);
			nombre = itemView
					.findViewById(R.id.filaFavoritoParadaTextViewNombre);

			codigo = itemView.findViewById(
					R.id.filaFavoritoParadaTextViewCodigoParadaComercial);

			this.foreground = itemView
					.findViewById(R.id.view_foreground);
		}
	}

	/**
	 * Holder for view type 1. It holds the commercial code and description views of
	 * filafavoritolinea_cctl.
	 */
	class LineaViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout foreground;
		final TextView comercial;
		final TextView variante;

		LineaViewHolder(View itemView) {
			super(itemView);
			comercial = itemView
					.findViewById(R.id.textViewComercial);

			variante = itemView
					.findViewById(R.id.filaVarianteTextViewTexto);

			this.foreground = itemView
					.findViewById(R.id.view_foreground);
		}
	}

	/**
	 * Despite its name, this holder serves route rows (view type 2). It holds a text view and an
	 * icon from filafavoritoparada.
	 */
	class ParadaViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout foreground;
		final TextView textoNombre;
		final ImageView icono;

		ParadaViewHolder(View itemView) {
			super(itemView);
			textoNombre = itemView
					.findViewById(R.id.filaFavoritoParadaTextViewNombre);
			this.icono = itemView
					.findViewById(R.id.filaFavoritoParadaImageViewIcono);
			this.foreground = itemView
					.findViewById(R.id.view_foreground);
		}
	}

	/**
	 * Holder for view type 3. Its single text view receives the formatted card string.
	 */
	class TarjetaViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout foreground;
		final TextView textoNombre;

		TarjetaViewHolder(View itemView) {
			super(itemView);
			this.textoNombre = itemView
					.findViewById(R.id.filaFavoritoTarjetaTextViewNombre);
			this.foreground = itemView
					.findViewById(R.id.view_foreground);
		}
	}

}
