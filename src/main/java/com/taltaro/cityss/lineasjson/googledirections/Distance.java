/*
 * Gson model exposing a distance's text; Gson fills the field after using the no-arg constructor.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;

public class Distance {

    @Expose
    private String text;

    public String getText() {
        return text;
    }

    public Distance() {

    }

}
