/*
 * Gson-mapped holder for a vehicle's type string, left null if the JSON lacks it.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;

public class Vehicle {

    @Expose
    private String type;

    public String getType() {
        return type;
    }

    public Vehicle() {

    }

}
