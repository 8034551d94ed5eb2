package com.taltaro.cityss.lineasjson.datos;

import java.util.ArrayList;
import java.util.List;

public class Trazado {
	public final List<Punto> listadoPuntos=new ArrayList<>();
}
