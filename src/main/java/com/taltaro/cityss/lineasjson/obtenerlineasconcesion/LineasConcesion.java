/*
 * Top-level reply object whose single field is read from the JSON key Respuesta.
 */
package com.taltaro.cityss.lineasjson.obtenerlineasconcesion;

import com.google.gson.annotations.Expose;

public class LineasConcesion {
    @Expose
    private Respuesta Respuesta;

    public Respuesta getRespuesta() {
        return Respuesta;
    }
}
