/*
 * Gson model of transit details holding arrival stop, number of stops and line; snake_case field
 * names match JSON keys directly, and a missing num_stops stays 0.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;

public class TransitDetails {

    @Expose
    private ArrivalStop arrival_stop;
    @Expose
    private int num_stops;
    @Expose
    private Line line;

    public ArrivalStop getArrivalStop() { return arrival_stop; }

    public int getNumStops() {
        return num_stops;
    }

    public Line getLine() {
        return line;
    }

    public TransitDetails() {

    }

}
