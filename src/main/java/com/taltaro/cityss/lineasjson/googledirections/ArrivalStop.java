/*
 * Gson-mapped holder for an arrival stop's name, which stays null until a parsed response sets it.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;

public class ArrivalStop {

    @Expose
    private String name;

    public String getName() {
        return name;
    }

    public ArrivalStop() {

    }

}
