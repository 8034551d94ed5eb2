/*
 * Gson model of one directions step holding distance, duration, instruction HTML, polyline, start
 * location, transit details and travel mode, each read through a getter.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Step {

    @Expose
    private Distance distance;
    @Expose
    private Duration duration;
    @SerializedName("html_instructions")
    @Expose
    private String htmlInstructions;
    @Expose
    private Polyline polyline;
    @SerializedName("start_location")
    @Expose
    private StartLocation startLocation;
    /**
     * Stays null when the JSON step has no transit_details key.
     */
    @SerializedName("transit_details")
    @Expose
    private TransitDetails transitDetails;
    @SerializedName("travel_mode")
    @Expose
    private String travelMode;

    public Distance getDistance() {
        return distance;
    }

    public Duration getDuration() {
        return duration;
    }

    public String getHtmlInstructions() {
        return htmlInstructions;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public StartLocation getStartLocation() {
        return startLocation;
    }

    public TransitDetails getTransitDetails() {
        return transitDetails;
    }

    public String getTravelMode() {
        return travelMode;
    }

    public Step() {

    }

}
