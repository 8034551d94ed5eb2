/*
 * Wrapper object for the JSON array under "Concesion", holding each parsed OcConcesion in order.
 */
package com.taltaro.cityss.lineasjson.obtenerconcesiones;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OcConcesiones {

    @SerializedName("Concesion")
    @Expose
    private List<OcConcesion> concesion = new ArrayList<OcConcesion>();

    public List<OcConcesion> getConcesion() {
        return concesion;
    }

}
