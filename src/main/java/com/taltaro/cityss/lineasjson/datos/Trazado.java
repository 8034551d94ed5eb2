/*
 * Serializable ordered list of Punto; the list reference is final, its contents mutable.
 */
package com.taltaro.cityss.lineasjson.datos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Trazado implements Serializable {
	public final List<Punto> listadoPuntos=new ArrayList<>();
}
