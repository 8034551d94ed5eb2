/*
 * Plain data holder with a view name, id, background and text colours, a message and an int activo
 * value.
 */
package com.taltaro.cityss.lineasjson.datos;

public class ConfiguracionVista {
	public String vista;
	public int id;
	public String colorfondo;
	public String colortexto;
	public String mensaje;
	public int activo;
}
