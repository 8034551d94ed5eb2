/*
 * Shows the saved favorites in a RecyclerView and lets the user open or remove each one. onResume
 * rebuilds the shared items list from MyApplication.state.favoritos and switches between the list
 * and an empty-state view, so it relies on onCreateView having created the adapter. A left swipe
 * ends in onItemSwiped, which passes the entry's object to the matching alternar method, removes
 * the row through the adapter and saves. onSelected builds a Bundle from the favorite and
 * navigates through ActivityMain.
 */
package com.taltaro.cityss.swipe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.datos.Parada;
import com.taltaro.cityss.lineasjson.favoritos.ConcesionFavorita;
import com.taltaro.cityss.lineasjson.favoritos.ParadaFavorita;
import com.taltaro.cityss.lineasjson.favoritos.RutaFavorita;
import com.taltaro.cityss.lineasjson.favoritos.TarjetaFavorita;
import com.taltaro.cityss.util.CloseListener;
import com.taltaro.globalsu.globalapp.R;

import java.util.ArrayList;

/**
 * Fragmento que muestra las diferentes entradas favoritas:
 * paradas, líneas, rutas y tarjetas.
 */
public class FavoritosFragment extends Fragment implements CloseListener, SwipeCallback.SwipeListener {
	/**
	 * La lista con los favoritos.
	 */
	private final ArrayList<FavoritoEntry> items = new ArrayList<>();
	/**
	 * Set to the fragment itself in onCreateView and handed to the adapter; cleared in
	 * onDestroyView.
	 */
	private CloseListener listener;
	private RecyclerView recyclerView;
	private FavoritosAdapter adapter;
	private TextView emptyView;

	@Override
	public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
		// Dispatch below tests the stored object with instanceof, not the entry's tipo field, so
		// an object of none of the four classes is removed from the adapter without any toggle.
		final FavoritoEntry FavoritoEntrada = items.get(viewHolder.getAdapterPosition());

		// 1. Paradas
		if (FavoritoEntrada.objeto instanceof ParadaFavorita) {
			// If paradaDesdeFavorita returns null the stop is not toggled, but the row is still
			// removed below.
			Parada tp = MyApplication.state.favoritos.paradaDesdeFavorita(((ParadaFavorita) FavoritoEntrada.objeto));
      if (tp != null) MyApplication.state.favoritos.alternarParada(tp);
		}

		// 2. Rutas
		if (FavoritoEntrada.objeto instanceof RutaFavorita)
      MyApplication.state.favoritos.alternarRuta(((RutaFavorita) FavoritoEntrada.objeto));
		// 3. Lineas
		if (FavoritoEntrada.objeto instanceof ConcesionFavorita)
      MyApplication.state.favoritos.alternarLinea(((ConcesionFavorita) FavoritoEntrada.objeto));
    // 4. Tarjetas
		if (FavoritoEntrada.objeto instanceof TarjetaFavorita)
      MyApplication.state.favoritos.alternarTarjeta(((TarjetaFavorita) FavoritoEntrada.objeto));

    // The adapter was built over this same items list, so the size check below sees the removal.
    adapter.eliminarEn(viewHolder.getAdapterPosition());

    MyApplication.state.saveFavorites(true);

		// Only the switch to the empty view is needed here; onResume handles both directions.
		if (items.size() == 0) {
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSelected(Object objeto, int tipo, int position) {
		Bundle argumentos;

		// tipo 0 to 3 selects stop, line, route or card; any other value, or an object whose class
		// does not match its case, does nothing.
		switch (tipo) {

			case 0: // PARADA
				if (objeto instanceof ParadaFavorita) {
					// The stored favorite is resolved to a Parada and made the selected stop
					// before navigating with no arguments.
					final Parada parada = MyApplication.state.favoritos.paradaDesdeFavorita(((ParadaFavorita) objeto));
					MyApplication.state.selectStop(getActivity(), parada);
					ActivityMain.getInstance().navigate(ActivityMain.Destination.proxGuagua, null, null, 0);
				}
				break;

			case 1: // LINEA

				if (objeto instanceof ConcesionFavorita) {
					final ConcesionFavorita concesion = (ConcesionFavorita) objeto;

					// Values go under fixed key names, so renaming a key changes what the
					// destination receives.
					argumentos = new Bundle();
					argumentos.putString("ConcesionComercial", concesion.Comercial_Codigo);
					argumentos.putString("ConcesionColor", concesion.Comercial_Color);
					argumentos.putString("LineaCodigo", concesion.Linea_Codigo);
					argumentos.putString("VarianteNombre", concesion.Linea_Descripcion);

					ActivityMain.getInstance().navigate(ActivityMain.Destination.proxParadaFinal, argumentos, null, 0);
				}
				break;

			case 2: // RUTA

				if (objeto instanceof RutaFavorita) {

					final RutaFavorita ruta = (RutaFavorita) objeto;
					argumentos = new Bundle();
					argumentos.putSerializable("EXTRA_RUTA", ruta);

					ActivityMain.getInstance().navigate(ActivityMain.Destination.rutainicio, argumentos, null, 0);
				}
				break;

			case 3: // TARJETA

				if (objeto instanceof TarjetaFavorita) {
					final TarjetaFavorita tarjeta = (TarjetaFavorita) objeto;

					argumentos = new Bundle();
					// The card's nif field is passed under the key dni.
					argumentos.putString("Codigo", tarjeta.Codigo);
					argumentos.putInt("idTarjeta", tarjeta.idTarjeta);
					argumentos.putString("dni", tarjeta.nif);

					ActivityMain.getInstance().navigate(ActivityMain.Destination.tarjeta, argumentos, null, 0);
				}
				break;
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.activity_favoritos, container, false);

		listener = this;
		recyclerView = v.findViewById(R.id.activityFavoritos_listViewFavoritos);
		emptyView = v.findViewById(R.id.activityFavoritos_empty_view);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
		recyclerView.addItemDecoration(divider);
		// The adapter holds the same items instance that onResume refills, so notifyDataSetChanged
		// there refreshes it.
		adapter = new FavoritosAdapter(items, listener, getContext());
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		// This fragment is the swipe listener and ItemTouchHelper.LEFT is passed, so left swipes
		// on rows reach onItemSwiped.
		final SwipeCallback simpleItemTouchCallback = new SwipeCallback(0, ItemTouchHelper.LEFT, this);
		new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView);

		return v;
	}


	@Override
	public void onDestroyView() {
		this.listener = null;
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.favoritos, getString(R.string.title_activity_favoritos));

		// Favorites are loaded lazily the first time; this must come before entradasFavoritas is
		// called on them below.
		if (MyApplication.state.favoritos == null) MyApplication.state.loadFavorites(getContext(), true);

		// Crear la lista de elementos FavoritoEntry a pintar en base a la información de favoritos
		items.clear();
		// The list is cleared just before, so each resume rebuilds it instead of appending
		// duplicates.
		items.addAll(MyApplication.state.favoritos.entradasFavoritas());
		adapter.notifyDataSetChanged();

		// Both visibilities are set because the list can go from empty to non-empty between
		// resumes.
		if (items.size() == 0) {
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}

		super.onResume();
	}


}// Fin de la clase FavoritosFragment
