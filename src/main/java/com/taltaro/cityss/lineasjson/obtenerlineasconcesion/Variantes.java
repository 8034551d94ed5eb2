/*
 * Wraps the list under the JSON key Variante, starting empty so an absent key gives no entries.
 */
package com.taltaro.cityss.lineasjson.obtenerlineasconcesion;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Variantes {
@Expose
private List<Variante> Variante = new ArrayList<>();

    public List<Variante> getVariante() {
        return Variante;
    }
}
