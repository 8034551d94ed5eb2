/*
 * Builds the app's start menu screen, where each option row or button opens another screen of the
 * main activity. `onCreateView` inflates the layout and gives every row a click handler that calls
 * `ActivityMain.getInstance()`. Most handlers call `navigate` with a destination and no arguments.
 * The next-bus option calls `showNextBus`, and the service-status button passes a bundle that
 * selects a web page. `onResume` sets the main menu title and asks for location to be enabled when
 * permission is missing, using the context saved in `onAttach`.
 */
package com.taltaro.cityss.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.taltaro.cityss.Constantes;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.util.CloseListener;
import com.taltaro.cityss.util.GeoLocation;
import com.taltaro.globalsu.globalapp.R;

/**
 * Also acts as a `CloseListener`, so a selection that is reported back with a `Concesion` can open
 * that concession's schedules page.
 */
public class MenuInicioFragment extends Fragment implements CloseListener {

	/**
	 * Saved in `onAttach`, which the fragment lifecycle runs before `onResume` reads it for the
	 * location check.
	 */
	private Context contexto;
	/**
	 * Ignores null and any object that is not a `Concesion`. For a `Concesion`, it builds the same
	 * web bundle that `ParadaLineasPresenter.abrirHorarios` builds.
	 */
	@Override
	public void onSelected(Object object, int codigoPeticion, int codigoResultado) {
		if (object == null) return;
		if (object instanceof Concesion) {
			Concesion concesion = (Concesion) object;

			Bundle mBundle = new Bundle();
			// Only result code 0 opens the schedules page; any other code does nothing.
			if ((codigoResultado == 0)) {
				mBundle.putSerializable("TipoWebActivity", Constantes.InfoLink.HorariosPie);
				mBundle.putSerializable("Concesion", concesion);
				ActivityMain.getInstance().navigate(ActivityMain.Destination.web, mBundle, null, 0);
			}
		}

	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		contexto = context;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		// `attachToRoot` is false because the fragment returns this view and the framework
		// attaches it to the container.
		View mRootView=layoutInflater.inflate(R.layout.activity_menu_de_inicio, viewGroup, false);

		LinearLayout dondeEstoy = mRootView.findViewById(R.id.opcion_dondeEstoy);
		dondeEstoy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMain.getInstance().navigate(ActivityMain.Destination.mapa, null,null, 0);
			}
		});

		LinearLayout dondeQuieroIr = mRootView.findViewById(R.id.opcion_dondeQuieroIr);
		dondeQuieroIr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMain.getInstance().navigate(ActivityMain.Destination.rutainicio, null,null, 0);
			}
		});

		LinearLayout proximaGuagua = mRootView.findViewById(R.id.opcion_proximaGuagua);
		proximaGuagua.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMain.getInstance().showNextBus();
			}
		});

		LinearLayout lineasYHorarios = mRootView.findViewById(R.id.opcion_lineasYHorarios);
		lineasYHorarios.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMain.getInstance().navigate(ActivityMain.Destination.AgrupacionConcesionesFragment, null,null, 0);
			}
		});

		LinearLayout mostrarProximaParada = mRootView.findViewById(R.id.opcion_proximaParada);
		mostrarProximaParada.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMain.getInstance().navigate(ActivityMain.Destination.proxParadaEscoger, null,null, 0);
			}
		});

		LinearLayout botonTarifas = mRootView.findViewById(R.id.boton_tarifas);
		botonTarifas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMain.getInstance().navigate(ActivityMain.Destination.tarifas, null,null, 0);
			}
		});

		LinearLayout botonSaldoTarjetasDeTransporte = mRootView.findViewById(R.id.boton_saldo);
		botonSaldoTarjetasDeTransporte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMain.getInstance().navigate(ActivityMain.Destination.tarjeta, null,null, 0);
			}
		});

		LinearLayout botonPuntosVenta = mRootView.findViewById(R.id.boton_puntos_venta);
		botonPuntosVenta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMain.getInstance().navigate(ActivityMain.Destination.mapaPuntosDeVenta, null,null, 0);
			}
		});

		// Unlike the other options, this one passes arguments. The bundle's `TipoWebActivity`
		// entry tells the web destination which link to show.
		LinearLayout botonEstadoServcio = mRootView.findViewById(R.id.boton_estado_servicio);
		botonEstadoServcio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("TipoWebActivity", Constantes.InfoLink.Twitter);
				ActivityMain.getInstance().navigate(ActivityMain.Destination.web, mBundle, null, 0);
			}
		});

		return mRootView;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the title and menu destination are set again each time the user
		// comes back to this screen.
		ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.menuprincipal,getString(com.lorlavan.tpvvinapplibrary.R.string.app_name));
		// `checkLocationEnabled` is only asked when permission is missing, so the prompt is not
		// shown once permission has been granted.
		if (!GeoLocation.getInstance().hasLocationPermission(contexto)) {
            GeoLocation.getInstance().checkLocationEnabled(contexto, true);
        }
	}
}
