/*
 * Root Gson model of a directions response; the routes list starts empty, so a response without
 * routes yields an empty list.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GoogleDirections {
    
    @Expose
    private final List<Route> routes = new ArrayList<>();

    public List<Route> getRoutes() {
        return routes;
    }

    public GoogleDirections() {

    }
    
}
