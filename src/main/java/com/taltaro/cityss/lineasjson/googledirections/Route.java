/*
 * Gson model of one route, holding its bounds and its legs in order; legs starts as an empty list,
 * so a route without legs can still be iterated.
 */
package com.taltaro.cityss.lineasjson.googledirections;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Route {

    @Expose
    private Bounds bounds;
    @Expose
    private List<Leg> legs = new ArrayList<>();

    public Bounds getBounds() {
        return bounds;
    }

    public List<Leg> getLegs() {
        return legs;
    }

    public Route() {

    }

}
