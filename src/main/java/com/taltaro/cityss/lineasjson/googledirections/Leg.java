/*
 * Gson model of one leg of a route: arrival and departure times, duration, end address and
 * location, and the ordered steps. Snake-case JSON keys map to fields through @SerializedName.
 * Fields absent from the JSON stay null, except steps, which defaults to an empty list because
 * Gson builds the object through the no-arg constructor.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Leg {

    @SerializedName("arrival_time")
    @Expose
    private ArrivalTime arrivalTime;
    @SerializedName("departure_time")
    @Expose
    private DepartureTime departureTime;
    @Expose
    private Duration duration;
    @SerializedName("end_address")
    @Expose
    private String endAddress;
    @SerializedName("end_location")
    @Expose
    private EndLocation endLocation;
    @Expose
    private List<Step> steps = new ArrayList<>();

    public ArrivalTime getArrivalTime() {
        return arrivalTime;
    }

    public DepartureTime getDepartureTime() {
        return departureTime;
    }

    public Duration getDuration() {
        return duration;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public EndLocation getEndLocation() {
        return endLocation;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public Leg() {

    }

}
