package com.taltaro.cityss.util;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.widget.TextView;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.lineasjson.datos.Vehiculo;
import com.taltaro.globalsu.globalapp.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils
{
	/**
	 * Adapta el texto de proximo pase de bus a varios idiomas y con los colores correspondientes
	 *
	 * @param listaBuses lista de buses a mostrar
	 * @param context contexto
	 * @return el mensaje convertido a SpannableString para representar los colores
	 */
	public SpannableString buildNextBusText(ArrayList<Vehiculo> listaBuses, Context context)
	{
		String patron = context.getString(R.string.ProxBusIconograficoDestino);
		String patronCerca = context.getString(R.string.ProxBusIconograficoCercaDestino);
		StringBuilder mensaje = new StringBuilder();
		ColorParser cp = new ColorParser();
		int color_relleno;
		ArrayList<SpanRange> spans = new ArrayList<>();
		int comienzo;
		// Caps the output at two lines; with fewer buses, all of them are used.
		int tam_max = listaBuses.size();
		if (listaBuses.size() > 2)
		{
			tam_max = 2;
		}
		for (int i = 0; i < tam_max; i++)
		{
			if (listaBuses.get(i).codigoConcesion != null && !listaBuses.get(i).codigoConcesion.equals(""))
			{
				// Fallback badge colour, used when the concession code is not found in the
				// application state.
				String colorConcesion = "#018997";
				Concesion concesion = MyApplication.state.getConcesion(listaBuses.get(i).codigoConcesion);
				if (concesion != null)
				{
					colorConcesion = concesion.colorConcesion;
				}
				color_relleno = cp.parseColor(colorConcesion);

				// The badge span runs from here to final_concesion. A null comercialConcesion
				// leaves it empty (start equals end).
				comienzo = mensaje.length();

				if (listaBuses.get(i).comercialConcesion != null)
				{
					mensaje.append(" ");
					mensaje.append(listaBuses.get(i).comercialConcesion);
					mensaje.append(" ");
				}

				int final_concesion = mensaje.length();

				spans.add(new SpanRange(comienzo, final_concesion, 0, color_relleno));

				String horas = "-";
				String apartirde;
				// A time such as "05:20" is read as hours from its first two characters, giving
				// horas "5".
				if (listaBuses.get(i).tiempo != null && listaBuses.get(i).tiempo.contains(":") && listaBuses.get(i).tiempo.length() > 2)
				{
					try
					{
						// A time such as "1:30" fails to parse, so horas stays "-" and the catch
						// branch uses the normal pattern.
						int h = Integer.parseInt(listaBuses.get(i).tiempo.substring(0, 2));
						horas = String.valueOf(h);

						// Under two hours, the "near" pattern is used, which takes only the
						// variant name.
						if (h < 2)
						{
							apartirde = " " + patronCerca;
							apartirde = String.format(apartirde, listaBuses.get(i).nombreVariante);
						}
						else
						{
							apartirde = " " + patron;
							apartirde = String.format(apartirde, listaBuses.get(i).nombreVariante, horas);
						}

					}
					catch (NumberFormatException e)
					{
						apartirde = " " + patron;
						apartirde = String.format(apartirde, listaBuses.get(i).nombreVariante, horas);
					}
				}
				else
				{
					// "x min": the minutes as they come
					if (listaBuses.get(i).tiempo != null && listaBuses.get(i).tiempo.contains("min"))
						horas = listaBuses.get(i).tiempo.split("min")[0].trim();
					apartirde = " " + patron;
					apartirde = String.format(apartirde, listaBuses.get(i).nombreVariante, horas);
				}
				mensaje.append(apartirde);

				int final_hora = mensaje.length();
				spans.add(new SpanRange(final_concesion, final_hora, 1, color_relleno));

				// The trailing space and newline lie outside both spans, so they stay uncoloured.
				mensaje.append(" \n");
			}
		}

		SpannableString ss;
		// No span is applied to the no-information text.
		if (mensaje.toString().equals(""))
		{
			String texto = context.getString(R.string.ProxBusIconograficoNoInfo);
			ss = new SpannableString(texto);
		}
		else
		{
			ss = new SpannableString(mensaje.toString());
			if (spans.size() > 0)
			{
				for (SpanRange s : spans)
				{
					// Type 0 is the badge (white text on the concession colour); type 1 is the
					// time text (concession colour on white).
					if (s.type == 0)
					{
						ss.setSpan(new ForegroundColorSpan(Color.WHITE), s.start, s.end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						ss.setSpan(new BackgroundColorSpan(s.color), s.start, s.end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					}
					else
					{
						ss.setSpan(new ForegroundColorSpan(s.color), s.start, s.end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						ss.setSpan(new BackgroundColorSpan(Color.WHITE), s.start, s.end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					}
				}
			}
		}
		return ss;
	}

	/**
	 * Character range of one coloured segment; type is 0 for a badge and 1 for time text.
	 */
	private class SpanRange
	{
		final int start;
		final int end;
		final int type;
		final int color;

		SpanRange(int start, int end, int type, int color)
		{
			this.start = start;
			this.end = end;
			this.type = type;
			this.color = color;
		}
	}

	/**
	 * Localiza un trozo json de traducción que concuerde con el idioma solicitado
	 *
	 * @param jsonArray array de jsons con las traducciones
	 * @param idioma idioma en el que se está
	 * @return array JSON con el trozo de traducción
	 * @throws JSONException si falla el protocolo JSON
	 */
	public JSONArray findTranslation(JSONArray jsonArray, String idioma) throws JSONException
	{
		// Lookup order is the exact language in "l", then "en", then the first entry. Every entry
		// read must have "l" and "t", or a JSONException is thrown.
		if (jsonArray == null || jsonArray.length() == 0)
		{
			return null;
		}

		for (int i = 0; i < jsonArray.length(); i++)
		{
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			if (jsonObject.getString("l").equals(idioma))
			{
				return jsonObject.getJSONArray("t");
			}
		}

		// if language not found, get english
		for (int i = 0; i < jsonArray.length(); i++)
		{
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			if (jsonObject.getString("l").equals("en"))
			{
				return jsonObject.getJSONArray("t");
			}
		}

		// If english not found, return first one
		return jsonArray.getJSONObject(0).getJSONArray("t");
	}

	/**
	 * Muestra los nombres de las concesiones usando como separadores un fondo de color
	 *
	 * @param listaConcesiones lista de concesiones
	 * @param contenedor       control donde mostrar los nombres
	 * @param context          contexto
	 */
	public void showConcessionNames(LinkedHashMap<String, Concesion> listaConcesiones, TextView contenedor, Context context)
	{
		// A null map leaves the TextView unchanged.
		if (listaConcesiones == null)
		{
			return;
		}

		// Each name is padded to " name  ". The spans stop one character short, so the last space
		// stays uncoloured and separates the badges.
		SpannableStringBuilder mensaje = new SpannableStringBuilder("");

		TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(50);

		int comienzo, final_concesion;
		for (Concesion c : listaConcesiones.values())
		{
			comienzo = mensaje.length();
			mensaje.append(" ").append(c.comercialConcesion).append("  ");
			final_concesion = mensaje.length();

			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
				context.getResources().getColor(R.color.white));
			mensaje.setSpan(foregroundColorSpan, comienzo, final_concesion - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			BackgroundColorSpan backColorSpan = new BackgroundColorSpan(
				context.getResources().getColor(R.color.amarilloGM));
			mensaje.setSpan(backColorSpan, comienzo, final_concesion - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}

		contenedor.setText(mensaje);
	}

	/**
	 * Comprueba si una cadena es como un código corto
	 *
	 * @param code código a comprobar
	 * @return si es un código corto
	 */
	public boolean isShortCode(String code)
	{
		// Any string of five characters or fewer counts, including an empty one; a null code
		// throws.
		return code.length() <= 5;
	}

	/**
	 * Calcula la edad a partir de la fecha de nacimiento
	 *
	 * @param fechaNacimiento fecha de nacimiento
	 * @return true si es menor de 18 años o la fecha no se puede interpretar
	 */
	public boolean isMinor(String fechaNacimiento)
	{
		// Starts as true, so an unparseable date counts as a minor.
		boolean resultado = true;
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
		Date FechaNac = null;
		try
		{
			FechaNac = sdf.parse(fechaNacimiento);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		if (FechaNac != null)
		{
			Calendar calenHoy = Calendar.getInstance();
			Calendar calenFecFin = Calendar.getInstance();
			calenFecFin.setTime(FechaNac);
			int edad = calenHoy.get(Calendar.YEAR) - calenFecFin.get(Calendar.YEAR);
			// Subtracts a year when today's day of the year falls before the birth day of the
			// year.
			if (calenHoy.get(Calendar.DAY_OF_YEAR) < calenFecFin.get(Calendar.DAY_OF_YEAR))
			{
				edad--;
			}
			if (edad >= 18)
			{
				resultado = false;
			}
		}
		return resultado;
	}

	/**
	 * Codifica una cadena en SHA1
	 *
	 * @param mensaje cadena a convertir
	 * @return cadena codificada
	 */
	public String sha1Hex(String mensaje)
	{
		MessageDigest msgDigest = null;
		try
		{
			msgDigest = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		if (msgDigest == null)
		{
			// Returns an empty string if SHA-1 is unavailable.
			return "";
		}

		msgDigest.reset();
		byte[] bytes = msgDigest.digest(mensaje.getBytes());
		BigInteger tmpBigInt = new BigInteger(1, bytes);
		// Zero-padded uppercase hex of twice the byte count; SHA-1 gives 20 bytes, so "%040X"
		// yields 40 characters.
		return String.format("%0" + (bytes.length << 1) + "X", tmpBigInt);
	}

	/**
	 * Comprueba si la cadena tiene formato de correo electrónico
	 *
	 * @param email cadena a comprobar
	 * @return si no tiene formato correo electrónico
	 */
	public boolean isNotEmail(String email)
	{
		// Null or empty input counts as not an email.
		if (TextUtils.isEmpty(email))
		{
			return true;
		}

		boolean esEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();
		return !esEmail;
	}

	/**
	 * Calcula el tiempo restante para llegar la próxima parada
	 *
	 * @param horaPrediccion hora en la que se efectuó la predicción
	 * @param horaActual hora actual
	 * @param diferencia diferencia en segundos
	 * @return tiempo restante
	 */
	public long remainingSeconds(String horaPrediccion, String horaActual, int diferencia)
	{
		// Returns 0 for missing or empty times, for diferencia 0 and for a parse error.
		long seconds_remaining = 0;

		if (horaPrediccion == null || horaActual == null)
		{
			return seconds_remaining;
		}
		if (diferencia == 0)
		{
			return seconds_remaining;
		}
		if (horaPrediccion.equals(""))
		{
			return seconds_remaining;
		}
		if (horaActual.equals(""))
		{
			return seconds_remaining;
		}

		SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Date ahora;

		Date prediccion;
		long diff = 0;
		try
		{
			ahora = formatoDelTexto.parse(horaActual);
			prediccion = formatoDelTexto.parse(horaPrediccion);

			if (prediccion != null && ahora != null)
			{
				diff = prediccion.getTime() - ahora.getTime();
			}

		}
		catch (ParseException e)
		{
			e.printStackTrace();
			return seconds_remaining;
		}

		// Example: with diferencia 300 and horaPrediccion 100 s after horaActual, the result is
		// 300 - 100 = 200. Negative results are clamped to 0.
		long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
		seconds_remaining = diferencia - seconds;

		if (seconds_remaining < 0)
		{
			seconds_remaining = 0;
		}

		return seconds_remaining;
	}
}
