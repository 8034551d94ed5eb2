/*
 * Mutable holder of a label, an untyped value and a display text; every field starts null until
 * its setter is called.
 */
package com.taltaro.cityss.variantes;

import androidx.annotation.NonNull;

public class ItemVariante {

    private String etiqueta;
    private Object valor;
    private String texto;

    public String getEtiqueta() {
        return etiqueta;
    }

    public void setValor(Object valor) {
        this.valor = valor;
    }

    public void setEtiqueta(String etiqueta) {
        this.etiqueta = etiqueta;
    }

    public Object getValor() {
        return valor;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public String getTexto() {
        return texto;
    }

    @NonNull
    @Override
    public String toString() {
        // A null field prints as "null": label "A" with no text gives "A null".
        return etiqueta + " " + texto;
    }
}
