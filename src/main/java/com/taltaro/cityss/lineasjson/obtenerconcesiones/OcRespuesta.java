/*
 * Middle layer of the concession response, holding the "Concesiones" object between the root and
 * the list of entries.
 */
package com.taltaro.cityss.lineasjson.obtenerconcesiones;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OcRespuesta {

    @SerializedName("Concesiones")
    @Expose
    private OcConcesiones concesiones;

    public OcConcesiones getConcesiones() {
        return concesiones;
    }

}
