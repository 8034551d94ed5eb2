/*
 * Maps the JSON key Vehiculos onto the vehiculo list; it starts empty, so a reply without that key
 * gives an empty list, not null.
 */
package com.taltaro.cityss.lineasjson.obtenervehiculoscercanos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OvcRespuesta {

    @SerializedName("Vehiculos")
    @Expose
    private List<OvcVehiculo> vehiculo = new ArrayList<>();

    public List<OvcVehiculo> getVehiculo () {
        return vehiculo;
    }
}
