/*
 * Gson model of a transit line read from a directions response: the short name (mapped from JSON
 * short_name), the agencies that run it and its vehicle.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Line {

    @Expose
    @SerializedName("short_name")
    private String shortName;
    @Expose
    private List<Agency> agencies;
    @Expose
    private Vehicle vehicle;

    public String getShortName() {
        return shortName;
    }

    public List<Agency> getAgencies() {
        return agencies;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    /**
     * Gson builds instances through this no-argument constructor.
     */
    public Line() {

    }

}
