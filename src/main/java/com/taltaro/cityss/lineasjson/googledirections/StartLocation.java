/*
 * Holds no fields, so Gson keeps nothing from a start location.
 */
package com.taltaro.cityss.lineasjson.googledirections;

public class StartLocation {

    public StartLocation() {

    }

}
