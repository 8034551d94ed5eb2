/*
 * Generic pair of an integer type code with a payload of any type T; both fields are public and
 * set directly.
 */
package com.taltaro.cityss.lineasjson.movimientos;

public class Movimiento <T>{
    public int tipo;
    public T concepto;

}
