package com.taltaro.cityss.swipe;

import com.taltaro.cityss.lineasjson.datos.Parada;
import com.taltaro.cityss.lineasjson.favoritos.ConcesionFavorita;
import com.taltaro.cityss.lineasjson.favoritos.ListaFavoritos;
import com.taltaro.cityss.lineasjson.favoritos.ParadaFavorita;
import com.taltaro.cityss.lineasjson.favoritos.RutaFavorita;
import com.taltaro.cityss.lineasjson.favoritos.TarjetaFavorita;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FavoritosManager {
	private final ListaFavoritos lista;
	private final Map<String, ParadaFavorita> paradasMap;
	private final Map<String, ConcesionFavorita> lineasMap;
	private final Map<String, RutaFavorita> rutasMap;
	private final Map<String, TarjetaFavorita> tarjetasMap;
	private boolean cambioParadas = false, cambioLineas = false, cambioRutas = false, cambioTarjetas = false;

	public FavoritosManager(ListaFavoritos favoritos) {
		this.lista = favoritos;

		paradasMap = new HashMap<>();
		lineasMap = new HashMap<>();
		rutasMap = new HashMap<>();
		tarjetasMap = new HashMap<>();

		// Poblar mapas con la información inicial
		for (ParadaFavorita parada : lista.getParadasFavoritas()) {
			paradasMap.put(claveParada(parada), parada);
		}
		for (ConcesionFavorita linea : lista.getLineasFavoritas()) {
			lineasMap.put(claveLinea(linea), linea);
		}
		for (RutaFavorita ruta : lista.getRutasFavoritas()) {
			rutasMap.put(claveRuta(ruta), ruta);
		}
		for (TarjetaFavorita tarjeta : lista.getTarjetasFavoritas()) {
			tarjetasMap.put(claveTarjeta(tarjeta), tarjeta);
		}
		lista.setParadasFavoritas(new ArrayList<>(paradasMap.values()));
		lista.setLineasFavoritas(new ArrayList<>(lineasMap.values()));
		lista.setRutasFavoritas(new ArrayList<>(rutasMap.values()));
		lista.setTarjetasFavoritas(new ArrayList<>(tarjetasMap.values()));
	}

	private ParadaFavorita crearFavoritaDesdeParada(Parada parada) {
		ParadaFavorita p = new ParadaFavorita();
		p.setCodigoParada(parada.codigoParada);
		p.setNombreParada(parada.nombreParada);
		p.setLatitudParada(String.valueOf(parada.lat));
		p.setLongitudParada(String.valueOf(parada.lon));
		return p;
	}

	private String claveLinea(ConcesionFavorita linea) {
		return linea.Linea_Codigo;
	}

	private String claveParada(ParadaFavorita parada) {
		return parada.getCodigoParada();
	}

	private String claveTarjeta(TarjetaFavorita t) {
		return t.Codigo;
	}

	private String claveRuta(RutaFavorita r) {
		return r.getOrigen() + "#" + r.getDestino();
	}

	Parada paradaDesdeFavorita(ParadaFavorita favorita) {
		Parada parada = new Parada();
		parada.codigoParada = favorita.getCodigoParada();
		parada.nombreParada = favorita.getNombreParada();
		parada.lat = Double.valueOf(favorita.getLatitudParada());
		parada.lon = Double.valueOf(favorita.getLongitudParada());
		return parada;
	}

	public ListaFavoritos sincronizar() {
		// Actualizar referencias en la lista solo si hubo cambios
		if (cambioParadas) lista.setParadasFavoritas(new ArrayList<>(paradasMap.values()));
		if (cambioLineas) lista.setLineasFavoritas(new ArrayList<>(lineasMap.values()));
		if (cambioRutas) lista.setRutasFavoritas(new ArrayList<>(rutasMap.values()));
		if (cambioTarjetas) lista.setTarjetasFavoritas(new ArrayList<>(tarjetasMap.values()));

		cambioParadas = cambioLineas = cambioRutas = cambioTarjetas = false;

		return lista;
	}

	/**
	 * Alterna el estado de una parada (añade si no existe, quita si existe).
	 *
	 * @return true si quedó como favorita, false si se quitó.
	 */
	public boolean alternarParada(Parada parada) {
		cambioParadas = true;
		String codigoParada = parada.codigoParada;

		if (contieneParada(codigoParada)) {
			paradasMap.remove(codigoParada);
			return false;
		} else {
			paradasMap.put(codigoParada, crearFavoritaDesdeParada(parada));
			return true;
		}
	}

	/**
	 * Alterna el estado de una línea favorita.
	 *
	 * @return true si quedó como favorita, false si se quitó.
	 */
	public boolean alternarLinea(ConcesionFavorita linea) {
		cambioLineas = true;
		String clave = claveLinea(linea);

		if (lineasMap.containsKey(clave)) {
			lineasMap.remove(clave);
			return false;
		} else {
			lineasMap.put(clave, linea);
			return true;
		}
	}

	/**
	 * Comprueba si una ruta favorita existe.
	 */
	public boolean contieneRuta(RutaFavorita ruta) {
		return rutasMap.containsKey(ruta.getOrigen() + "#" + ruta.getDestino());
	}

	/**
	 * Alterna el estado de una tarjeta favorita.
	 *
	 * @return true si quedó como favorita, false si se quitó.
	 */
	public boolean alternarTarjeta(TarjetaFavorita tarjeta) {
		cambioTarjetas = true;
		String clave = claveTarjeta(tarjeta);

		if (contieneTarjeta(clave)) {
			tarjetasMap.remove(clave);
			return false;
		} else {
			tarjetasMap.put(clave, tarjeta);
			return true;
		}
	}

	/**
	 * Comprueba si una línea favorita existe por su clave.
	 */
	public boolean contieneLinea(String clave) {
		return lineasMap.containsKey(clave);
	}

	ArrayList<FavoritoEntry> entradasFavoritas() {
		ArrayList<FavoritoEntry> aListFavoritos = new ArrayList<>();
		for (ParadaFavorita i : lista.getParadasFavoritas()) {
			aListFavoritos.add(new FavoritoEntry(i, FavoritoEntry.FavoritoTipo.Parada));
		}
		for (ConcesionFavorita i : lista.getLineasFavoritas()) {
			aListFavoritos.add(new FavoritoEntry(i, FavoritoEntry.FavoritoTipo.Linea));
		}
		for (RutaFavorita i : lista.getRutasFavoritas()) {
			aListFavoritos.add(new FavoritoEntry(i, FavoritoEntry.FavoritoTipo.Ruta));
		}
		for (TarjetaFavorita i : lista.getTarjetasFavoritas()) {
			aListFavoritos.add(new FavoritoEntry(i, FavoritoEntry.FavoritoTipo.Tarjeta));
		}
		return aListFavoritos;
	}

	/**
	 * Comprueba si una parada favorita existe por su código.
	 *
	 * @return true si es favorita, false en caso contrario.
	 */
	public boolean contieneParada(String codigoParada) {
		return paradasMap.containsKey(codigoParada);
	}

	/**
	 * Comprueba si una tarjeta favorita existe por su clave.
	 */
	public boolean contieneTarjeta(String tarjeta) {
		if (tarjetasMap == null) return false;
		return tarjetasMap.containsKey(tarjeta);
	}

	/**
	 * Alterna el estado de una ruta favorita.
	 *
	 * @return true si quedó como favorita, false si se quitó.
	 */
	public boolean alternarRuta(RutaFavorita ruta) {
		cambioRutas = true;
		String clave = claveRuta(ruta);

		if (rutasMap.containsKey(clave)) {
			rutasMap.remove(clave);
			return false;
		} else {
			rutasMap.put(clave, ruta);
			return true;
		}
	}

}
