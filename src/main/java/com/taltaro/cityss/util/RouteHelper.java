/*
 * Parses directions JSON and reports whether any route uses a transit line from an agency whose
 * name contains "global". It also turns the fixed placeholder place tokens into localized labels
 * and removes the city-and-country suffix from place names.
 */
package com.taltaro.cityss.util;

import android.content.Context;

import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.googledirections.Agency;
import com.taltaro.cityss.lineasjson.googledirections.GoogleDirections;
import com.taltaro.cityss.lineasjson.googledirections.Leg;
import com.taltaro.cityss.lineasjson.googledirections.Line;
import com.taltaro.cityss.lineasjson.googledirections.Route;
import com.taltaro.cityss.lineasjson.googledirections.Step;
import com.taltaro.cityss.lineasjson.googledirections.TransitDetails;
import com.taltaro.globalsu.globalapp.R;

import java.util.List;

public class RouteHelper
{
	private final String currentLocationLabel;
	private final String homeLabel;
	private final String workLabel;

	/**
	 * The labels are read once here, so later changes to the context's locale are not reflected.
	 */
	public RouteHelper(Context context)
	{
		currentLocationLabel = context.getString(R.string.rutasTextoUbicacionActual);
		homeLabel = context.getString(R.string.rutasTextoCasa);
		workLabel = context.getString(R.string.rutasTextoTrabajo);
	}

	public boolean hasAgencyRoute(String jsonFormatoGoogle)
	{
		GoogleDirections directions = Convert_lineasjson2lineas.Json2GoogleDirections(jsonFormatoGoogle);
		if (directions == null)
		{
			return false;
		}

		List<Route> routes = directions.getRoutes();
		if (routes != null && routes.size() != 0)
		{
			for (int i = 0; i < routes.size(); i++)
			{
				// The search term is lower-cased here and again in hasAgencyTransit, so agency
				// matching ignores case on both sides.
				if (hasAgencyTransit(routes.get(i).getLegs(), "Global".toLowerCase()))
				{
					return true;
				}
			}
		}

		return false;
	}

	public boolean hasAgencyTransit(List<Leg> legs, String search)
	{
		if (legs == null || legs.size() < 1)
		{
			return false;
		}

		// Only the first leg of each route is inspected.
		Leg leg = legs.get(0);

		List<Step> steps = leg.getSteps();
		if (steps == null || steps.size() < 1)
		{
			return false;
		}

		for (Step step : steps)
		{
			if (step.getTravelMode().equals("TRANSIT"))
			{
				TransitDetails transitDetails = step.getTransitDetails();
				if (transitDetails != null)
				{
					Line line = transitDetails.getLine();
					if (line != null)
					{
						// Transit steps without a line short name or without an agency list are
						// skipped.
						if (line.getShortName() != null)
						{
							List<Agency> agencies = line.getAgencies();
							if (agencies != null)
							{
								// Only the first agency of the line is compared.
								if (agencies.get(0).getName().toLowerCase().contains(search.toLowerCase()))
								{
									return true;
								}
							}
							else
							{
								continue;
							}
						}
						else
						{
							continue;
						}
					}
				}
			}
		}

		return false;
	}

	public String stripCityName(String str)
	{
		if (str == null)
		{
			return null;
		}
		// Removes the English or Spanish suffix wherever it occurs, so "Calle Mayor, Las Palmas de
		// Gran Canaria, Spain" becomes "Calle Mayor".
		return str.replace(", Las Palmas de Gran Canaria, Spain", "")
			.replace(", Las Palmas de Gran Canaria, España", "");
	}

	public String resolvePlaceName(String place)
	{
		if (place == null)
		{
			return null;
		}

		// Tokens must match exactly, including case; any other string passes through unchanged,
		// and every result then has the city suffix stripped.
		switch (place)
		{
			case "*** UbicAcTuAl ***":
				place = currentLocationLabel;
				break;
			case "*** CaSa ***":
				place = homeLabel;
				break;
			case "*** TrAbAjo ***":
				place = workLabel;
				break;
		}

		return stripCityName(place);
	}
}
