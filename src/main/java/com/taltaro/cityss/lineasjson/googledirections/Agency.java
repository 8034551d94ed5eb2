/*
 * Gson-mapped holder for an agency's name; the no-arg constructor lets Gson instantiate it.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;

public class Agency {

    @Expose
    private String name;

    public String getName() {
        return name;
    }

    public Agency() {

    }

}
