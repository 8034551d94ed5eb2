/*
 * Root object of a vehicle-position JSON payload; Gson fills the Vehiculos list with one Vehiculo
 * per entry.
 */
package com.taltaro.cityss.lineasjson.posicionvehiculos;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Posicionvehiculos
{
    @Expose
    private List<Vehiculo> Vehiculos = new ArrayList<Vehiculo>();

    public List<Vehiculo> getVehiculos()
    {
        return Vehiculos;
    }
}
