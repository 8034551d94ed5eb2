/*
 * Holds a line variant as an IconEntry plus a code and a name, all stored in final fields set once
 * by the constructor.
 */
package com.taltaro.cityss.variantes;

import androidx.annotation.NonNull;

import com.taltaro.cityss.icons.IconEntry;

public class LineaVariante {

    private final IconEntry linea;
    private final String nombre;
    private final String codigo;

    /**
     * The code comes before the name in this parameter list.
     */
    public LineaVariante(IconEntry linea, String codigo, String nombre) {
        this.linea = linea;
        this.nombre = nombre;
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }

    public IconEntry getLinea() {
        return linea;
    }

    public String getNombre() {
        return nombre;
    }

    @NonNull
    @Override
    public String toString() {
        // Dereferences linea, so a null IconEntry makes this throw; code "C1" and name "Norte"
        // print as "C1 Norte [iconRes]".
        return codigo+" "+nombre+" ["+linea.iconRes+"]";
    }
}
