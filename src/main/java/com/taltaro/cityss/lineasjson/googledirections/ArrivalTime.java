/*
 * Gson-mapped holder for an arrival time's display text, which stays null if the JSON lacks it.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;

public class ArrivalTime {

    @Expose
    private String text;

    public String getText() {
        return text;
    }

    public ArrivalTime() {

    }

}
