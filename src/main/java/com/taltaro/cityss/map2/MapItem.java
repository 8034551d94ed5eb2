/*
 * Mutable holder for one map entry: marker options, a Marker, an untyped data payload, a
 * MapItemType category, a list of codes and a variant code that starts null.
 */
package com.taltaro.cityss.map2;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class MapItem {
    MarkerOptions markerOptions;
    public Object data;
    public enum MapItemType
    {
        Parada,
        Bus,
        PuntodeVenta
    }
    public MapItemType type;
    public Marker marker;
    List<String> codes;
    String variantCode = null;
}
