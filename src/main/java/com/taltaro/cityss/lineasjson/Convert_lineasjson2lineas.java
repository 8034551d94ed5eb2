/*
 * Turns JSON responses from the transit backend into the app's model objects (stops, vehicles,
 * concessions, variants, account movements, tickets, configuration), and turns a few of them back
 * into JSON. Most methods parse with a shared Gson instance into a response wrapper class, walk
 * its nested getters and copy the needed fields into model objects. A few read the text with
 * org.json instead. Failures mostly end as a null result, logged only when Flags.verbose is on.
 * Json2LineaCompleta chains Convert2LineaGM, ConvierteVariante, Convert2Trazado and
 * convierteParada to build a full line. ConfiguracionApp writes its result into the shared
 * Constantes.configuracion instead of returning it.
 */
package com.taltaro.cityss.lineasjson;

import android.util.Log;

import com.android.volley.VolleyError;

import com.taltaro.cityss.Constantes;
import com.taltaro.cityss.Flags;
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.lineasjson.datos.Configuracion;
import com.taltaro.cityss.lineasjson.datos.ConfiguracionVista;
import com.taltaro.cityss.lineasjson.datos.Parada;
import com.taltaro.cityss.lineasjson.datos.Punto;
import com.taltaro.cityss.lineasjson.datos.Trazado;
import com.taltaro.cityss.lineasjson.datos.Vehiculo;
import com.taltaro.cityss.lineasjson.favoritos.ListaFavoritos;
import com.taltaro.cityss.lineasjson.googledirections.GoogleDirections;
import com.taltaro.cityss.lineasjson.movimientos.Movimiento;
import com.taltaro.cityss.lineasjson.movimientos.Recarga;
import com.taltaro.cityss.lineasjson.movimientos.Ticket;
import com.taltaro.cityss.lineasjson.obtenerconcesioncompleta.Obtenerconcesioncompleta;
import com.taltaro.cityss.lineasjson.obtenerconcesioncompleta.OccParada;
import com.taltaro.cityss.lineasjson.obtenerconcesioncompleta.OccPunto;
import com.taltaro.cityss.lineasjson.obtenerconcesioncompleta.OccRespuesta;
import com.taltaro.cityss.lineasjson.obtenerconcesioncompleta.OccTrazado;
import com.taltaro.cityss.lineasjson.obtenerconcesioncompleta.OccVariante;
import com.taltaro.cityss.lineasjson.obtenerconcesiones.Obtenerconcesiones;
import com.taltaro.cityss.lineasjson.obtenerconcesiones.OcConcesion;
import com.taltaro.cityss.lineasjson.obtenerhorarios.Horario;
import com.taltaro.cityss.lineasjson.obtenerhorarios.Obtenerhorarios;
import com.taltaro.cityss.lineasjson.obtenerinfotarjeta.Tarjeta;
import com.taltaro.cityss.lineasjson.obtenerinfotarjeta.Titulos;
import com.taltaro.cityss.lineasjson.obtenerlineascercanasgps.Linea;
import com.taltaro.cityss.lineasjson.obtenerlineascercanasgps.Respuesta;
import com.taltaro.cityss.lineasjson.obtenerlineasconcesion.LineasConcesion;
import com.taltaro.cityss.lineasjson.obtenerlineasconcesion.Variante;
import com.taltaro.cityss.lineasjson.obtenerlinparada.Obtenerlinparada;
import com.taltaro.cityss.lineasjson.obtenerlinparada.OlpLinea;
import com.taltaro.cityss.lineasjson.obtenerparada.ObtenerParadaConCodigo;
import com.taltaro.cityss.lineasjson.obtenervehiculoscercanos.Obtenervehiculoscercanos;
import com.taltaro.cityss.lineasjson.obtenervehiculoscercanos.OvcVehiculo;
import com.taltaro.cityss.lineasjson.posicionvehiculos.Posicionvehiculos;
import com.taltaro.cityss.lineasjson.usuario.Usuario;
import com.taltaro.cityss.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Convert_lineasjson2lineas
{
	/**
	 * Default-configured Gson shared by every method except ConvertLineasConcesion; Gson instances
	 * can be shared across threads.
	 */
	private static final Gson gson = new Gson();
	/**
	 * Built once in the static block below and used only by ConvertLineasConcesion, where the
	 * "variante" field needs the custom adapter.
	 */
	private static final Gson gsonObtenerlineasconcesionVariante;

	static
	{
		// "variante" puede llegar como objeto único o como array
		Type listaVariantesType = new TypeToken<List<Variante>>() {}.getType();
		// The adapter is registered for the exact List<Variante> type, so Gson uses it for every
		// field of that generic type inside LineasConcesion and for no other type.
		gsonObtenerlineasconcesionVariante = new GsonBuilder()
				.registerTypeAdapter(listaVariantesType, new ObtenerlineasconcesionVariante_TypeAdapter()).create();
	}

	/**
	 * Normalises "variante" to a list: an array gives one Variante per element, and a single
	 * object gives a one-element list. Any other JSON kind, such as a string or a number, stops
	 * parsing with an unchecked exception that is not a JsonSyntaxException, so it is not handled
	 * by ConvertLineasConcesion's catch and reaches that method's caller.
	 */
	private static class ObtenerlineasconcesionVariante_TypeAdapter implements JsonDeserializer<List<Variante>>
	{
		@Override
		public List<Variante> deserialize(JsonElement el, Type t, JsonDeserializationContext ctx)
		{
			List<Variante> lineas = new ArrayList<>();
			if (el.isJsonArray())
			{
				for (JsonElement e : el.getAsJsonArray())
				{
					lineas.add(ctx.deserialize(e, Variante.class));
				}
			} else if (el.isJsonObject())
			{
				lineas.add(ctx.deserialize(el, Variante.class));
			} else
			{
				throw new RuntimeException("Tipo JSON no esperado: " + el.getClass());
			}

			return lineas;
		}
	}

	/**
	 * Builds the stop list from the "prdas" array. Each row's "txt" array is matched to the device
	 * language through AppUtils.findTranslation, and rows with no match are skipped entirely.
	 * Returns null when "prdas" is missing or org.json throws. A non-numeric "lat" or "lon" throws
	 * NumberFormatException, which is not caught here.
	 */
	public static ArrayList<Parada> JSONToParada(JSONObject json)
	{
		try
		{
			JSONArray jsonArray;
			if (json.has("prdas"))
			{
				jsonArray = json.getJSONArray("prdas");
			} else
			{
				// A missing key gives null rather than an empty list, so callers can tell "no
				// data" apart from "no stops".
				return null;
			}

			ArrayList<Parada> listadoParadas = new ArrayList<>();

			AppUtils apputil = new AppUtils();
			String language = Locale.getDefault().getLanguage();

			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject row = jsonArray.getJSONObject(i);
				JSONArray Txt = row.getJSONArray("txt"); // Texto
				// Coincide con el idioma
				JSONArray datos = null;
				datos = apputil.findTranslation(Txt, language);

				if (datos != null)
				{
					Parada parada = new Parada();

					parada.codigoParada = row.getString("id");
					// The first element of the matched translation array is taken as the stop's
					// display name.
					parada.nombreParada = datos.getString(0);
					parada.lat = Double.parseDouble(row.getString("lat"));
					parada.lon = Double.parseDouble(row.getString("lon"));
					// LinkedHashMap keeps the order of the "pc" array. Each concession is keyed by
					// its commercial name, so a duplicate name replaces the earlier entry and the
					// map can hold fewer entries than the array has elements.
					parada.listadoConcesiones = new LinkedHashMap<>();

					JSONArray operTxt = row.getJSONArray("pc"); // concesiones de la parada

					for (int j = 0; j < operTxt.length(); j++)
					{
						Concesion concesion = new Concesion();
						concesion.comercialConcesion = operTxt.getString(j);
						parada.listadoConcesiones.put(operTxt.getString(j), concesion);
					}

					listadoParadas.add(parada);
				}
			}

			if (Flags.verbose)
			{
				Log.d("GLOBAL_", "MarcadorData_CargaParadas(). Marcadores: " + listadoParadas.size());
			}
			return listadoParadas;
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Maps each vehicle position to a Vehiculo. Both codigoConcesion and comercialConcesion are
	 * filled from the same concession value. Returns null for null input, malformed JSON or a
	 * response without a vehicle list. If every entry is null, the result is an empty list.
	 */
	public static ArrayList<Vehiculo> ConvertPosicionVehiculos(String json)
	{
		if (json != null)
		{
			try
			{
				Posicionvehiculos p = gson.fromJson(json, Posicionvehiculos.class);

				ArrayList<Vehiculo> listaVehiculos = new ArrayList<>();

				if (p.getVehiculos() != null)
				{
					for (com.taltaro.cityss.lineasjson.posicionvehiculos.Vehiculo vehiculo : p.getVehiculos())
					{
						if (vehiculo != null)
						{
							Vehiculo v = new Vehiculo();

							v.idVehiculo = vehiculo.getVehiculo();
							v.codigoConcesion = vehiculo.getConcesion();
							v.codigoVariante = vehiculo.getVariante();
							v.comercialConcesion = vehiculo.getConcesion();

							// A bad coordinate does not drop the vehicle; it is still added with
							// the default coordinates. If latitude parses and longitude does not,
							// only latitude is set.
							try
							{
								v.latitud = Double.parseDouble(vehiculo.getRLatitud());
								v.longitud = Double.parseDouble(vehiculo.getRLongitud());
							} catch (NumberFormatException e)
							{
								if (Flags.verbose)
								{
									Log.e("GLOBAL_GSON", "vehicle location");
								}
							}

							listaVehiculos.add(v);
						}
					}

					return listaVehiculos;
				}
			} catch (JsonSyntaxException e)
			{
				if (Flags.verbose)
				{
					Log.e("GLOBAL_GSON", e.toString());
				}
			}
		}

		return null;
	}

	/**
	 * Returns vehicles approaching a stop, each with its arrival text converted to milliseconds by
	 * CalcularTiempoVehiculo. Null means null input, a missing "respuesta" or malformed JSON. An
	 * empty or absent vehicle list gives a one-element list flagged NoDisponible, which keeps
	 * "nothing coming" distinct from failure.
	 */
	public static ArrayList<Vehiculo> VehiculosCercanos(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			Obtenervehiculoscercanos o = gson.fromJson(json, Obtenervehiculoscercanos.class);

			if (o.getRespuesta() == null)
			{
				return null;
			}

			List<OvcVehiculo> ovcVehiculos = o.getRespuesta().getVehiculo();

			ArrayList<Vehiculo> vehiculos = new ArrayList<>();

			if (ovcVehiculos == null || ovcVehiculos.size() == 0)
			{
				Vehiculo vehiculo = new Vehiculo();

				vehiculo.NoDisponible = true;

				vehiculos.add(vehiculo);
			} else
			{
				for (OvcVehiculo ovcVehiculo : ovcVehiculos)
				{
					if (ovcVehiculo != null)
					{
						Vehiculo vehiculo = new Vehiculo();

						vehiculo.nombreVariante = ovcVehiculo.getNombreLinea();
						vehiculo.tiempo = ovcVehiculo.getTiempo();
						// The concession arrives as a non-string value and is stored as its
						// toString form.
						vehiculo.codigoConcesion = ovcVehiculo.getConcesion().toString();
						vehiculo.comercialConcesion = ovcVehiculo.getComercial();

						// This runs after tiempo is set because the conversion reads that field. A
						// text like "< 1 min" makes Long.parseLong throw NumberFormatException,
						// which the JsonSyntaxException handler below does not catch.
						CalcularTiempoVehiculo(vehiculo);

						vehiculos.add(vehiculo);
					}
				}
			}

			return vehiculos;
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	/**
	 * Returns null for null input, malformed JSON, any missing wrapper level or an empty
	 * concession list. Null entries are skipped, so a list that holds only nulls yields an empty
	 * result rather than null.
	 */
	public static ArrayList<Concesion> ConvertConcesiones2ArrayConcesiones(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			Obtenerconcesiones o = gson.fromJson(json, Obtenerconcesiones.class);

			if (o == null || o.getRespuesta() == null || o.getRespuesta().getConcesiones() == null)
			{
				return null;
			}

			List<OcConcesion> ocConcesions = o.getRespuesta().getConcesiones().getConcesion();

			if (ocConcesions.size() < 1)
			{
				return null;
			}

			ArrayList<Concesion> concesiones = new ArrayList<>();

			for (OcConcesion ocConcesion : ocConcesions)
			{
				if (ocConcesion != null)
				{
					Concesion concesion = new Concesion();

					concesion.codigoConcesion = ocConcesion.getNumero();
					concesion.nombreConcesion = ocConcesion.getNombre();
					concesion.comercialConcesion = ocConcesion.getComercial();
					concesion.colorConcesion = ocConcesion.getColor();

					concesiones.add(concesion);
				}
			}

			return concesiones;
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	/**
	 * Unlike most methods here, a response with any missing level gives an empty list, not null;
	 * null is kept for null input or malformed JSON. The commercial name is read once from the
	 * response level and copied into every variant.
	 */
	public static ArrayList<com.taltaro.cityss.lineasjson.datos.Variante> ConvertLineasConcesion(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			LineasConcesion lineasConcesion = gsonObtenerlineasconcesionVariante.fromJson(json, LineasConcesion.class);

			ArrayList<com.taltaro.cityss.lineasjson.datos.Variante> variantes = new ArrayList<>();

			if (lineasConcesion != null && lineasConcesion.getRespuesta() != null && lineasConcesion.getRespuesta().getVariantes() != null && lineasConcesion.getRespuesta().getVariantes().getVariante() != null)
			{
				for (com.taltaro.cityss.lineasjson.obtenerlineasconcesion.Variante variante : lineasConcesion.getRespuesta().getVariantes().getVariante())
				{
					if (variante != null)
					{
						com.taltaro.cityss.lineasjson.datos.Variante v = new com.taltaro.cityss.lineasjson.datos.Variante();

						v.codigoVariante = variante.getCodigo().toString();
						// The variant's "linea" value becomes the concession code, and its
						// "codigo" becomes the variant code.
						v.codigoConcesion = variante.getLinea().toString();
						v.nombreVariante = variante.getNombreVariante();
						v.comercialConcesion = lineasConcesion.getRespuesta().getComercial();

						variantes.add(v);
					}
				}
			}

			return variantes;
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	/**
	 * Reads the same detail response as DetalleLineaPos but copies only code, name and active flag
	 * into Parada objects. Null means there was no stop list.
	 */
	public static List<Parada> ParseoParada(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			com.taltaro.cityss.lineasjson.obtenerlineasdetallepos.Respuesta respuesta = gson.fromJson(json, com.taltaro.cityss.lineasjson.obtenerlineasdetallepos.Respuesta.class);

			if (respuesta != null && respuesta.getParadas() != null)
			{
				ArrayList<Parada> listaParadas = new ArrayList<>();

				for (com.taltaro.cityss.lineasjson.obtenerlineasdetallepos.Parada parada : respuesta.getParadas())
				{
					if (parada != null)
					{
						Parada p = new Parada();

						p.codigoParada = parada.getParada();
						p.nombreParada = parada.getNombre();
						p.activo = parada.getActivo();

						listaParadas.add(p);
					}
				}

				return listaParadas;
			}

			return null;
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	/**
	 * Splits each "numeroLinea" on "-": "12-3" gives concession "12" and variant "3". "12" leaves
	 * codigoVariante at its default, and in "12-3-4" the third part is ignored. Lines missing from
	 * the response give an empty list.
	 */
	public static ArrayList<com.taltaro.cityss.lineasjson.datos.Variante> ConvertLineasCercanasGPS(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			Respuesta lineasCercanasPorGPS = gson.fromJson(json, Respuesta.class);

			ArrayList<com.taltaro.cityss.lineasjson.datos.Variante> lineasCercanas = new ArrayList<>();

			if (lineasCercanasPorGPS != null && lineasCercanasPorGPS.getLineas() != null)
			{
				for (Linea linea : lineasCercanasPorGPS.getLineas())
				{
					if (linea != null)
					{
						// número de linea-variante
						String[] codigos = linea.getNumeroLinea().split("-");

						com.taltaro.cityss.lineasjson.datos.Variante v = new com.taltaro.cityss.lineasjson.datos.Variante();

						v.codigoConcesion = codigos[0];

						if (codigos.length > 1)
						{
							v.codigoVariante = codigos[1];
						}

						v.nombreVariante = linea.getNombreLinea();
						v.comercialConcesion = linea.getComercial();

						lineasCercanas.add(v);
					}
				}
			}

			return lineasCercanas;
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	/**
	 * Reads the lines serving a stop. A missing response level gives null, unlike
	 * ConvertLineasConcesion, which returns an empty list in that case.
	 */
	public static ArrayList<com.taltaro.cityss.lineasjson.datos.Variante> ConvertVariantes(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			Obtenerlinparada ln = gson.fromJson(json, Obtenerlinparada.class);

			if (ln.getRespuesta() != null && ln.getRespuesta().getLineas() != null && ln.getRespuesta().getLineas().getLinea() != null)
			{
				List<OlpLinea> olpLineas = ln.getRespuesta().getLineas().getLinea();

				ArrayList<com.taltaro.cityss.lineasjson.datos.Variante> variantes = new ArrayList<>();

				for (OlpLinea ocVariante : olpLineas)
				{
					if (ocVariante != null)
					{
						com.taltaro.cityss.lineasjson.datos.Variante variante = new com.taltaro.cityss.lineasjson.datos.Variante();

						// String.valueOf runs only on non-null values, so an absent number leaves
						// the field at its default instead of becoming the text "null".
						if (ocVariante.getNumeroLinea() != null)
						{
							variante.codigoVariante = String.valueOf(ocVariante.getNumeroLinea());
						}

						if (ocVariante.getConcesion() != null)
						{
							variante.codigoConcesion = String.valueOf(ocVariante.getConcesion());
						}

						variante.nombreVariante = ocVariante.getNombreLinea();
						variante.nombreConcesion = ocVariante.getNombreConcesion();
						variante.comercialConcesion = ocVariante.getComercial();
						variante.colorConcesion = ocVariante.getColor();

						variantes.add(variante);
					}
				}

				return variantes;
			}
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	/**
	 * Returns the deserialized sale points list directly, with no mapping into model classes.
	 */
	public static List<com.taltaro.cityss.lineasjson.obtenerpuntosdeventa.Punto> PuntosDeVenta(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			com.taltaro.cityss.lineasjson.obtenerpuntosdeventa.Respuesta respuesta = gson.fromJson(json, com.taltaro.cityss.lineasjson.obtenerpuntosdeventa.Respuesta.class);

			return respuesta.getPuntos();
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	/**
	 * Only the first stop of the response is used, and any others are ignored. An empty list gives
	 * null.
	 */
	public static Parada ParadaConCodigo(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			ObtenerParadaConCodigo o = gson.fromJson(json, ObtenerParadaConCodigo.class);

			if (o.getParada().size() == 0)
			{
				return null;
			}

			Parada parada = new Parada();

			parada.codigoParada = o.getParada().get(0).getNumero().toString();
			parada.nombreParada = o.getParada().get(0).getNombre();
			parada.lat = o.getParada().get(0).getLat();
			parada.lon = o.getParada().get(0).getLon();

			return parada;
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	/**
	 * Has no null check of its own. Gson's fromJson returns null for a null string, so null input
	 * still gives null.
	 */
	public static GoogleDirections Json2GoogleDirections(String json)
	{
		try
		{
			return gson.fromJson(json, GoogleDirections.class);
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	/**
	 * InfoPerfilUsuario, InfoTicket and InfoRecarga are direct one-class deserializations; null
	 * input or malformed JSON gives null.
	 */
	public static Usuario InfoPerfilUsuario(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			return gson.fromJson(json, Usuario.class);
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	public static Ticket InfoTicket(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			return gson.fromJson(json, Ticket.class);
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	public static Recarga InfoRecarga(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			return gson.fromJson(json, Recarga.class);
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	/**
	 * Tipo 0 reads a "ticket" payload and tipo 1 reads a "recarga" payload. Any other tipo, or a
	 * tipo without its payload, is skipped. For example, [{"tipo":0,"ticket":{}},{"tipo":2}]
	 * yields one movement.
	 */
	public static ArrayList<Movimiento> ObtenerMovimientos(String json)
	{
		if (json == null)
		{
			return null;
		}

		ArrayList<Movimiento> movimientos = new ArrayList<>();

		try
		{
			JSONObject jsonObject = new JSONObject(json);
			JSONArray arrayMovimientos;

			if (jsonObject.has("Movimientos"))
			{
				arrayMovimientos = jsonObject.getJSONArray("Movimientos");
			} else
			{
				// A missing "Movimientos" key gives an empty list, not null. A JSONException
				// partway through returns the movements parsed before the failure.
				return movimientos;
			}

			for (int i = 0; i < arrayMovimientos.length(); i++)
			{
				// The outer variable is reused for each array element; the top-level object is no
				// longer needed once the array has been read.
				jsonObject = arrayMovimientos.getJSONObject(i);

				Movimiento movimiento = new Movimiento();

				movimiento.tipo = jsonObject.getInt("tipo");

				if (jsonObject.getInt("tipo") == 0 && jsonObject.has("ticket"))
				{
					movimiento.concepto = gson.fromJson(jsonObject.getJSONObject("ticket").toString(), Ticket.class);
				} else if (jsonObject.getInt("tipo") == 1 && jsonObject.has("recarga"))
				{
					movimiento.concepto = gson.fromJson(jsonObject.getJSONObject("recarga").toString(), Recarga.class);
				} else
				{
					continue;
				}

				movimientos.add(movimiento);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return movimientos;
	}

	/**
	 * Every ticket is stored as a movement with tipo 0, the same ticket code used by
	 * ObtenerMovimientos.
	 */
	public static ArrayList<Movimiento> ObtenerTicketsMovimientos(String json)
	{
		if (json == null)
		{
			return null;
		}

		ArrayList<Movimiento> movimientos = new ArrayList<>();

		try
		{
			JSONObject jsonObject = new JSONObject(json);
			// This read comes before the has() check. A missing "Tickets" key therefore throws
			// here, ends in the catch below, and yields an empty list.
			JSONArray arrayTickets = jsonObject.getJSONArray("Tickets");

			if (jsonObject.has("Tickets"))
			{
				for (int i = 0; i < arrayTickets.length(); i++)
				{
					jsonObject = arrayTickets.getJSONObject(i);

					Movimiento movimiento = new Movimiento();

					movimiento.tipo = 0;
					movimiento.concepto = gson.fromJson(jsonObject.toString(), Ticket.class);

					movimientos.add(movimiento);
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return movimientos;
	}

	/**
	 * Decodes a Volley error body as UTF-8 and parses it as a JSON object. Null means no network
	 * response (for example, no connection or a timeout), no body, or a body that is not a JSON
	 * object.
	 */
	public static JSONObject ResponseBodyErrorVolley(VolleyError error)
	{
		if (error.networkResponse == null)
		{
			return null;
		}

		byte[] body = error.networkResponse.data;

		if (body != null)
		{
			try
			{
				return new JSONObject(new String(body, StandardCharsets.UTF_8));
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * The broad catch turns any failure in the conversion chain into null. Convert2LineaGM itself
	 * catches only JsonSyntaxException, so a NullPointerException from a missing part ends up
	 * here.
	 */
	public static Concesion Json2LineaCompleta(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			Obtenerconcesioncompleta lineaCompleta = gson.fromJson(json, Obtenerconcesioncompleta.class);

			return Convert2LineaGM(lineaCompleta);
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * ToJsonConcesionCompleta and Json2ConcesionCompleta are inverse operations on the same Gson
	 * instance, so the raw full-concession response can be written out as text and read back. Any
	 * failure on either side gives null.
	 */
	public static String ToJsonConcesionCompleta(Obtenerconcesioncompleta concesionCompleta)
	{
		if (concesionCompleta == null)
		{
			return null;
		}

		try
		{
			return gson.toJson(concesionCompleta);
		} catch (Exception e)
		{
		}

		return null;
	}

	public static Obtenerconcesioncompleta Json2ConcesionCompleta(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			return gson.fromJson(json, Obtenerconcesioncompleta.class);
		} catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Uses the response's "nombre" as the concession code. It then converts every variant, skips
	 * those for which ConvierteVariante returned null, and overwrites each kept variant's
	 * concession code with the concession's own code. A null nombre gives null.
	 */
	private static Concesion Convert2LineaGM(Obtenerconcesioncompleta concesionCompleta)
	{
		try
		{
			OccRespuesta respuesta = concesionCompleta.getRespuesta();

			if (respuesta.getNombre() != null)
			{
				Concesion v = new Concesion();

				v.codigoConcesion = respuesta.getNombre().toString();

				v.variantes = new ArrayList<>();

				for (OccVariante variante : respuesta.getVariantes().getVariante())
				{
					com.taltaro.cityss.lineasjson.datos.Variante nuevaVariante = ConvierteVariante(variante);
					if (nuevaVariante != null)
					{
						nuevaVariante.codigoConcesion = v.codigoConcesion;
						v.variantes.add(nuevaVariante);
					}
				}

				return v;
			}
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	/**
	 * Stops are keyed by the text of their code, so a duplicate code keeps the later stop. The raw
	 * OccVariante is also kept on the result. The RuntimeException catch covers the
	 * NullPointerException, NumberFormatException and IndexOutOfBoundsException that can come from
	 * the trace and stop helpers.
	 */
	private static com.taltaro.cityss.lineasjson.datos.Variante ConvierteVariante(OccVariante occvariante)
	{
		try
		{
			com.taltaro.cityss.lineasjson.datos.Variante v = new com.taltaro.cityss.lineasjson.datos.Variante();

			v.codigoVariante = occvariante.getCodigo().toString();
			v.nombreVariante = occvariante.getNombreVariante();

			HashMap<String, Parada> Paradas = new HashMap<>();

			// The trace is built before the stops, so a failing trace drops the variant before any
			// stop is read.
			v.Trazado = Convert2Trazado(occvariante.getTrazado());

			for (OccParada occparada : occvariante.getParadas().getParada())
			{
				Paradas.put(occparada.getCodigo().toString(), convierteParada(occparada));
			}

			v.Paradas = Paradas;
			v.occVariante = occvariante;

			return v;
		} catch (RuntimeException e)
		{
			// una variante sin paradas o sin trazado se omite; el resto de la línea se conserva
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	/**
	 * Loops up to getPos(), not up to the size of the point list. A count larger than the list
	 * throws IndexOutOfBoundsException, which drops the variant in ConvierteVariante, and a
	 * smaller count ignores the trailing points.
	 */
	private static Trazado Convert2Trazado(OccTrazado occTrazado)
	{
		Trazado trazado = new Trazado();
		for (int i = 0; i < occTrazado.getPos(); i++)
		{
			OccPunto occ = occTrazado.getPunto().get(i);
			// Coordinates may use a decimal comma: "40,4168" becomes "40.4168" before parsing.
			Punto p = new Punto(Double.parseDouble(occ.getLat().replace(",", ".")),
					Double.parseDouble(occ.getLon().replace(",", ".")));
			trazado.listadoPuntos.add(p);
		}
		return trazado;
	}

	/**
	 * The HashMap in ConvierteVariante does not keep route order, so "orden" is the only field
	 * that records a stop's sequence. A NumberFormatException from a coordinate is not caught
	 * here; it reaches ConvierteVariante and drops the whole variant.
	 */
	private static Parada convierteParada(OccParada occParada)
	{
		try
		{
			Parada parada = new Parada();

			parada.codigoParada = occParada.getCodigo().toString();
			parada.nombreParada = occParada.getDescripcion();
			parada.lat = Double.parseDouble(occParada.getLatitud().replace(",", "."));
			parada.lon = Double.parseDouble(occParada.getLongitud().replace(",", "."));
			parada.orden = occParada.getOrden();

			return parada;
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}
		return null;
	}

	/**
	 * Serialized favourites go back through JsonStringToListaFavoritos.
	 */
	public static String FavoritosListaToJsonString(ListaFavoritos listaFavoritos)
	{
		return gson.toJson(listaFavoritos, ListaFavoritos.class);
	}

	/**
	 * Null or empty text gives a new empty ListaFavoritos, never null. Malformed JSON is not
	 * caught and throws JsonSyntaxException to the caller.
	 */
	public static ListaFavoritos JsonStringToListaFavoritos(String json)
	{
		if (json == null || json.isEmpty())
		{
			return new ListaFavoritos();
		}

		return gson.fromJson(json, ListaFavoritos.class);
	}

	/**
	 * Horarios, TarjetaConCodigo and Titulos deserialize one wrapper class and return it or its
	 * inner list unchanged.
	 */
	public static List<Horario> Horarios(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			Obtenerhorarios respuesta = gson.fromJson(json, Obtenerhorarios.class);

			return respuesta.getHorarios();
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	public static Tarjeta TarjetaConCodigo(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			return gson.fromJson(json, Tarjeta.class);
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	public static List<Tarjeta> Titulos(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			Titulos titulos = gson.fromJson(json, Titulos.class);

			return titulos.getTarjetas();
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	/**
	 * Updates the given ticket in place, setting only the keys present in the response, so every
	 * other field keeps its value. Null json changes nothing. A JSONException partway through
	 * keeps the fields already set.
	 */
	public static void ActivarTicket(String json, Ticket ticket)
	{
		if (json == null)
		{
			return;
		}

		try
		{
			JSONObject jsonObject = new JSONObject(json);

			if (jsonObject.has("qr"))
			{
				ticket.setQr(jsonObject.getString("qr"));
			}

			if (jsonObject.has("tiempo_limite"))
			{
				ticket.setTiempo_limite(jsonObject.getInt("tiempo_limite"));
			}

			if (jsonObject.has("fecha_activacion"))
			{
				ticket.setFecha_activacion(jsonObject.getString("fecha_activacion"));
			}

			if (jsonObject.has("fecha_servidor"))
			{
				ticket.setFecha_servidor(jsonObject.getString("fecha_servidor"));
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the raw stop objects of the line detail response; ParseoParada parses the same class
	 * into Parada objects instead.
	 */
	public static List<com.taltaro.cityss.lineasjson.obtenerlineasdetallepos.Parada> DetalleLineaPos(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			com.taltaro.cityss.lineasjson.obtenerlineasdetallepos.Respuesta respuesta = gson.fromJson(json, com.taltaro.cityss.lineasjson.obtenerlineasdetallepos.Respuesta.class);

			return respuesta.getParadas();
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}

	/**
	 * TiempoMilis is reset to 0 first, so unrecognised, empty or null text leaves 0 rather than a
	 * stale value.
	 */
	private static void CalcularTiempoVehiculo(Vehiculo vehiculo)
	{
		if (vehiculo == null)
		{
			return;
		}

		vehiculo.TiempoMilis = 0L;

		if (vehiculo.tiempo == null || vehiculo.tiempo.isEmpty())
		{
			return;
		}

		if (vehiculo.tiempo.contains("min"))
		{
			// "x min" => milisegundos
			String[] minutos = vehiculo.tiempo.split("min");

			// Splitting "min" alone yields an empty array, because String.split drops trailing
			// empty strings; in that case TiempoMilis stays 0.
			if (minutos.length <= 0)
				return;

			// "5 min" splits to ["5 "], which is trimmed to 5, giving 5 * 60 * 1000 = 300000.
			vehiculo.TiempoMilis = Long.parseLong(minutos[0].trim()) * 1000 * 60;
		} else if (vehiculo.tiempo.contains(":"))
		{
			// x:xx => milisegundos
			String[] minutos = vehiculo.tiempo.split(":");

			// A text like "5:" splits to ["5"], which has no seconds part, so TiempoMilis stays 0.
			if (minutos.length <= 1)
				return;

			String minutosString = minutos[0].replaceFirst("^0+(?!$)", "");  // quitar 0s iniciales, excepto el último (por si es 00, para que no lo revierta a "" y de error)
			String segundosString = minutos[1].replaceFirst("^0+(?!$)", "");

			// "02:30" becomes minutes "2" and seconds "30", giving (2*60 + 30) * 1000 = 150000.
			vehiculo.TiempoMilis = ((Long.parseLong(minutosString) * 60) + Long.parseLong(segundosString)) * 1000;
		}
	}

	/**
	 * Replaces the shared Constantes.configuracion before parsing, so a missing "vistas" key or a
	 * parse error leaves an empty configuration rather than the previous one. Each view is keyed
	 * by its "vista" name: rows without a name are dropped, a repeated name keeps the later row,
	 * and absent keys keep the ConfiguracionVista defaults. A JSONException partway through keeps
	 * the rows already stored.
	 */
	public static void ConfiguracionApp(JSONObject json)
	{
		Constantes.configuracion = new Configuracion();

		try
		{
			JSONArray jsonArray;

			if (json.has("vistas"))
			{
				jsonArray = json.getJSONArray("vistas");
			} else
			{
				return;
			}

			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject row = jsonArray.getJSONObject(i);

				ConfiguracionVista c = new ConfiguracionVista();

				if (row.has("activo"))
				{
					c.activo = row.getInt("activo");
				}

				if (row.has("vista"))
				{
					c.vista = row.getString("vista");
				}

				if (row.has("mensaje"))
				{
					c.mensaje = row.getString("mensaje");
				}

				if (row.has("colortexto"))
				{
					c.colortexto = row.getString("colortexto");
				}

				if (row.has("colorfondo"))
				{
					c.colorfondo = row.getString("colorfondo");
				}

				if (c.vista != null)
				{
					Constantes.configuracion.listadoConfiguracionVista.put(c.vista, c);
				}
			}

			if (Flags.verbose)
			{
				Log.d("GLOBAL_", "ConfiguracionApp listado: " + Constantes.configuracion.listadoConfiguracionVista.size());
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Deserializes the fares response unchanged; null input or malformed JSON gives null.
	 */
	public static com.taltaro.cityss.lineasjson.obtenertarifas.Respuesta Tarifas(String json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			return gson.fromJson(json, com.taltaro.cityss.lineasjson.obtenertarifas.Respuesta.class);
		} catch (JsonSyntaxException e)
		{
			if (Flags.verbose)
			{
				Log.e("GLOBAL_GSON", e.toString());
			}
		}

		return null;
	}
}
