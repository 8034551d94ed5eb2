/*
 * Holds one variant's route, as polyline options built from its Trazado points, together with the
 * Polyline that MapController draws from them.
 */
package com.taltaro.cityss.map2;

import android.graphics.Color;

import com.taltaro.cityss.lineasjson.datos.Trazado;
import com.taltaro.cityss.lineasjson.datos.Variante;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

class RouteLine {
    PolylineOptions polylineOptions;
    public final Variante variant;
    Polyline polyline;

    RouteLine(Variante variant, String variantColor)
    {
        this.variant = variant;
        polylineOptions = buildPolylineOptions(variant.Trazado, variantColor);
    }

    /**
     * Without a Trazado, the options stay empty with default colour and width. A colour such as
     * "#112233" becomes "FF112233", which is parsed as hex and cast to int, giving an opaque ARGB
     * colour. A null or empty colour gives black.
     */
    private PolylineOptions buildPolylineOptions(Trazado trazado, String variantColor) {

        PolylineOptions opt = new PolylineOptions();

        if (trazado != null) {
            for (int i = 0; i < trazado.listadoPuntos.size(); i++) {
                opt.add(new LatLng(trazado.listadoPuntos.get(i).Lat, trazado.listadoPuntos.get(i).Lon));
            }

            if (variantColor == null || variantColor.isEmpty()) {
                opt.color(Color.BLACK);
            } else {
                opt.color((int) Long.parseLong(variantColor.replace("#", "FF"), 16));

            }
            opt.width(4);

        }

        return opt;
    }
}
