/*
 * Plain public-field record of a favourite line's commercial code, line code, description and
 * colour.
 */
package com.taltaro.cityss.lineasjson.favoritos;

public class ConcesionFavorita {
    public String Comercial_Codigo;
    public String Linea_Codigo;
    public String Linea_Descripcion;
    public String Comercial_Color;
}
