/*
 * Empty class with only a no-argument constructor; it holds no data.
 */
package com.taltaro.cityss.lineasjson.googledirections;

public class EndLocation {

    public EndLocation() {

    }

}
