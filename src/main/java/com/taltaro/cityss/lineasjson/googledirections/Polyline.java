/*
 * Gson-mapped holder for a polyline's points string, returned exactly as received.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;

public class Polyline {

    @Expose
    private String points;

    public String getPoints() {
        return points;
    }

    public Polyline() {

    }

}
