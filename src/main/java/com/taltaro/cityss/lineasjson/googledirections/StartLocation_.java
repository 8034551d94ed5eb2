package com.taltaro.cityss.lineasjson.googledirections;

public class StartLocation_ {

    public StartLocation_() {

    }

}
