/*
 * Builds a complete schedule web page as one HTML string by loading text templates from the app
 * assets and replacing bracketed placeholders in them. buildPage is the only non-private entry
 * point. It fills the outer page, inserts per-type CSS from buildColores, and inserts the body
 * from buildListado. buildListado in turn nests the timetable blocks from buildTipologias, the
 * legend from buildLeyenda and the stop rows from buildParadas, each stop row made of cells from
 * buildCelda. Trip types tie the parts together: each type string becomes the suffix of the
 * dibujo_linea_ and bolacolor_ CSS classes that buildColores defines. Some placeholders are only
 * replaced under a condition and otherwise stay in the text as written.
 */
package com.taltaro.cityss.fragments.web;

import android.content.Context;
import android.util.Log;

import com.taltaro.cityss.Flags;
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.lineasjson.obtenerhorarios.Horario;
import com.taltaro.cityss.lineasjson.obtenerhorarios.ListaParada;
import com.taltaro.cityss.lineasjson.obtenerhorarios.Tipologia;
import com.taltaro.cityss.lineasjson.obtenerhorarios.TiposTrayecto;
import com.taltaro.cityss.util.AssetTextReader;
import com.taltaro.cityss.util.ColorParser;
import com.taltaro.globalsu.globalapp.R;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

class HorarioHtmlBuilder {

    /**
     * Returns the legend list items, or an empty string when there are no trip types or fewer than
     * two, so a single-type schedule gets no legend. Each type with non-empty observations becomes
     * one list item with a colored badge; entries missing a type or observations are skipped.
     */
    private String buildLeyenda(Horario horario) {
        if (horario.getTiposTrayectos() == null) {
            return "";
        }

        List<TiposTrayecto> listaTiposTrayecto = horario.getTiposTrayectos();
        if (listaTiposTrayecto.size() < 2) {
            return "";
        }

        StringBuilder leyenda = new StringBuilder();
        for (TiposTrayecto t : listaTiposTrayecto) {
            if (t == null || t.getObservaciones() == null || t.getTipo() == null) {
                continue;
            }
            String texto = t.getObservaciones();
            if (!texto.equals("")) {
                // %2$s is the observation text and %1$s the type, so the badge for type "A" gets
                // the class bolacolor_A, whose color buildColores defines.
                leyenda.append(String.format("<li class=\"list-group-item d-flex justify-content-between align-items-center cambiarTexto\">" + "%2$s" + "<span class=\"badge badge-pill cuadro_color bolacolor_%1$s \">&nbsp;&nbsp;</span>" + "</li>", t.getTipo(), texto));
            }
        }
        return leyenda.toString();
    }

    /**
     * Renders one row per stop from the parada_v2 template, with one drawing cell per trip type in
     * [DIBUJO_LINEA]. It first finds, for each type, the span of stop indexes the type covers. It
     * then uses that span to decide, cell by cell, whether and how a line segment is drawn.
     */
    private String buildParadas(Horario horario, Context context) {
        if (horario.getListaParadas() == null || horario.getTiposTrayectos() == null) {
            return "";
        }

        String baseParada = new AssetTextReader().read(context, "www/parada_v2.txt");
        StringBuilder textoParadas = new StringBuilder();

        List<ListaParada> listaParadas = horario.getListaParadas();
        List<TiposTrayecto> listaTiposTrayecto = horario.getTiposTrayectos();

        // Maps each type to {first index, last index} of the stops whose tipo contains it; for
        // matches at stops 2, 5 and 7 the entry is {2, 7}. An index stays 0 when no such stop is
        // found, and each later match overwrites the end.
        HashMap<String, int[]> mapIndexTipoTrayecto = new HashMap<>(listaTiposTrayecto.size());
        for (TiposTrayecto t : listaTiposTrayecto) {
            if (t == null || t.getTipo() == null) {
                continue;
            }
            int posicionInicioTipoTrayecto;
            int posicionFinalTipoTrayecto;
            String nomTrayecto = t.getTipo();
            Integer inicioTipoTrayecto = null;
            Integer finalTipoTrayecto = null;
            int indexLista = 0;
            for (ListaParada parada : listaParadas) {
                // Null stops still advance the index, so positions keep matching the list order
                // used by the rendering loop below.
                if (parada == null || parada.getTipo() == null) {
                    indexLista++;
                    continue;
                }
                // Containment, not equality, is tested, so a stop whose tipo is "AB" counts for
                // both type "A" and type "B".
                if (parada.getTipo().contains(nomTrayecto)) {
                    if (inicioTipoTrayecto == null) {
                        inicioTipoTrayecto = indexLista;
                    } else {
                        finalTipoTrayecto = indexLista;
                    }
                }
                indexLista++;
            }
            posicionInicioTipoTrayecto = inicioTipoTrayecto == null ? 0 : inicioTipoTrayecto;
            posicionFinalTipoTrayecto = finalTipoTrayecto == null ? 0 : finalTipoTrayecto;
            mapIndexTipoTrayecto.put(nomTrayecto, new int[]{posicionInicioTipoTrayecto, posicionFinalTipoTrayecto});
        }

        // iIndexLista and i both count stops from zero; i picks the first- or last-row formatting
        // and iIndexLista is compared with the spans.
        int iIndexLista = 0;
        int i = 0;
        for (ListaParada parada : listaParadas) {
            StringBuilder textoTrayecto = new StringBuilder();
            for (TiposTrayecto t : listaTiposTrayecto) {
                if (t == null || t.getTipo() == null) {
                    continue;
                }
                String nomTrayecto = t.getTipo();
                int[] pointers = mapIndexTipoTrayecto.get(nomTrayecto);
                int posicionInicioTipoTrayecto = pointers != null ? pointers[0] : 0;
                int posicionFinalTipoTrayecto = pointers != null && pointers.length > 1 ? pointers[1] : 0;
                // With a span of {2, 7}, stop 4 is inside it but at neither end, so buildCelda
                // draws the continuous line with the small dot when the stop belongs to the type.
                boolean ladinamico = posicionInicioTipoTrayecto <= iIndexLista && iIndexLista <= posicionFinalTipoTrayecto;
                boolean tipoTrayectoPointInicio = iIndexLista == posicionInicioTipoTrayecto;
                boolean tipoTrayectoPointFin = iIndexLista == posicionFinalTipoTrayecto;

                // A null stop or stop type produces no cells, but the row template is still
                // appended, with an empty name.
                if (parada == null || parada.getTipo() == null) {
                    continue;
                }
                textoTrayecto.append(buildCelda(nomTrayecto, parada.getTipo().contains(nomTrayecto), ladinamico, tipoTrayectoPointInicio, tipoTrayectoPointFin));
            }

            String nuevoParada = baseParada.replace("[DIBUJO_LINEA]", textoTrayecto.toString());

            // The first stop is bolded with flex alignment classes, the last with an
            // uppercase-only class, and middle stops get no bold markup; a single-stop list takes
            // the first-row branch.
            if (i == 0) {
                nuevoParada = nuevoParada.replace("[NEGRITA_ABIERTO]", "<strong class=\"text-uppercase d-flex align-items-end\">");
                if (parada != null && parada.getNombreParada() != null) {
                    nuevoParada = nuevoParada.replace("[TEXTOPARADA]", parada.getNombreParada());
                } else {
                    nuevoParada = nuevoParada.replace("[TEXTOPARADA]", "");
                }
                nuevoParada = nuevoParada.replace("[NEGRITA_CERRADO]", "</strong>");
            } else if (i == listaParadas.size() - 1) {
                nuevoParada = nuevoParada.replace("[NEGRITA_ABIERTO]", "<strong class=\"text-uppercase\">");
                if (parada != null && parada.getNombreParada() != null) {
                    nuevoParada = nuevoParada.replace("[TEXTOPARADA]", parada.getNombreParada());
                } else {
                    nuevoParada = nuevoParada.replace("[TEXTOPARADA]", "");
                }
                nuevoParada = nuevoParada.replace("[NEGRITA_CERRADO]", "</strong>");
            } else {
                nuevoParada = nuevoParada.replace("[NEGRITA_ABIERTO]", "");
                if (parada != null && parada.getNombreParada() != null) {
                    nuevoParada = nuevoParada.replace("[TEXTOPARADA]", parada.getNombreParada());
                } else {
                    nuevoParada = nuevoParada.replace("[TEXTOPARADA]", "");
                }
                nuevoParada = nuevoParada.replace("[NEGRITA_CERRADO]", "");
            }
            i++;
            textoParadas.append(nuevoParada);
            iIndexLista++;
        }

        return textoParadas.toString();
    }

    /**
     * Fills the listado template with the line name, departure-node text, timetables, legend,
     * notice and observations, and finally puts the stop rows into [PARADATXT]. Returns an empty
     * string for a null schedule.
     */
    private String buildListado(Horario horario, Context context, String nodo) {
        if (horario == null) {
            return "";
        }
        String plantilla = new AssetTextReader().read(context, "www/listado.txt");
        StringBuilder listadoTxt = new StringBuilder();

        // The line id is split on "-" and shown on separate lines: "A-B-C-D" becomes "A -<br/>B
        // -<br/>D", keeping the first, second and last parts. An id without "-" leaves
        // [NOMBRELINEA] in place.
        if (horario.getLineaID() != null) {
            String[] linea = horario.getLineaID().split("-");
            if (linea.length > 1) {
                String jointLinea;
                if (linea.length > 2) {
                    jointLinea = linea[0] + " -<br/>" + linea[1] + " -<br/>" + linea[linea.length - 1];
                } else {
                    jointLinea = linea[0] + " -<br/>" + linea[1];
                }
                plantilla = plantilla.replace("[NOMBRELINEA]", jointLinea);
            }
        }
        // With timetables present, the node text is formatted from horario.getNodo(). Otherwise
        // the lineasyhorarios_noCircula string is filled with the uppercased first comma-separated
        // part of the nodo argument, so "centro,norte" gives "CENTRO".
        if ((horario.getTipologias() != null && horario.getTipologias().size() > 0)) {
            if (Flags.verbose) {
                Log.d("TIPOLOGIAS", "primer condicional");
            }
            if (horario.getNodo() != null) {
                plantilla = plantilla.replace("[TEXTONODOSALIDA]", String.format(context.getString(R.string.nodo_salida), horario.getNodo()));
            }
        } else {
            if (nodo != null) {
                if (Flags.verbose) {
                    Log.d("TIPOLOGIAS", "segundo condicional");
                }
                String[] split = nodo.split(",");
                plantilla = plantilla.replace("[TEXTONODOSALIDA]", String.format(context.getString(R.string.lineasyhorarios_noCircula), split[0].toUpperCase()));
            }
            if (Flags.verbose) {
                Log.d("TIPOLOGIAS", "pudo haber entrado condicional");
            }
        }

        String plantillaTipologias = plantilla.replace("[TIPOLOGIATXT]", buildTipologias(horario, context));

        String leyenda = buildLeyenda(horario);
        // The legend wrapper div is added only when buildLeyenda returned something.
        String plantillaLeyenda = plantillaTipologias.replace("[LEYENDA]", leyenda.equals("") ? "" : String.format("<div class=\"col-12\"><ul class=\"list-group cambiarTexto\">%1$s" + "</ul></div>", leyenda));

        if(horario.getAviso() != null){
            plantillaLeyenda = plantillaLeyenda.replace("[AVISO]", horario.getAviso().equals("") ? "" : String.format("<div class=\"aviso\">%1$s</div>", horario.getAviso()));
        } else {
            plantillaLeyenda = plantillaLeyenda.replace("[AVISO]", "");
        }
        // Same pattern as the notice: null or empty observations clear the placeholder, and
        // anything else is wrapped in an observaciones div.
        String stringFinal = horario.getObservaciones() != null ? plantillaLeyenda.replace("[OBSERVACIONES]", !horario.getObservaciones().equals("") ? String.format("<div class=\"observaciones\">%1$s</div>", horario.getObservaciones()) : "") : plantillaLeyenda.replace("[OBSERVACIONES]", "");
        listadoTxt.append(stringFinal.replace("[PARADATXT]", buildParadas(horario, context)));

        return listadoTxt.toString();
    }

    /**
     * Returns one table cell for a stop and trip type. tipoTrayecto says whether the stop belongs
     * to the type, which adds a dot. ladinamico says whether the stop lies within the type's span,
     * which switches from a plain cell to one with the dibujo_linea_ background. Span ends show
     * the large dot and inner stops the smaller bolacolor_all dot.
     */
    private String buildCelda(String tipo, boolean tipoTrayecto, boolean ladinamico, boolean tipoTrayectoPointInicio, boolean tipoTrayectoPointFin) {
        String dinamico_grande = "";
        String dinamico_todo = tipoTrayecto ? String.format("<span class=\"bolacolor_%1$s bolacolor_all justify-content-right\">&nbsp</span>", tipo) : "";
        if (tipoTrayecto) {
            dinamico_grande = String.format("<span class=\"bolacolor_%1$s bolacolor_grande justify-content-center d-flex align-items-end\">&nbsp</span>", tipo);
        }

        if (!ladinamico) {
            return String.format("<td class=\"celdas_superiores  justify-content-center\">" + "%1$s" + "</td>", dinamico_grande);
        } else if (tipoTrayectoPointInicio) {
            return String.format("<td class=\"dibujo_linea_%1$s gradient justify-content-right linea_color\">" + "%2$s" + "</td>", tipo, dinamico_grande);
        } else if (tipoTrayectoPointFin) {
            return String.format("<td class=\"dibujo_linea_%1$s gradient justify-content-right linea_color\">" + "%2$s" + "</td>", tipo, dinamico_grande);
        } else {
            return String.format("<td class=\"dibujo_linea_%1$s gradient justify-content-right linea_color\">" + "%2$s" + "</td>", tipo, dinamico_todo);
        }
    }

    /**
     * Builds the CSS block. For each type it emits a dibujo_linea_ gradient that draws the line in
     * the type's color and a bolacolor_ rule for dots and badges, followed by the page background
     * rule from the concession color. A null color becomes transparent. Text is white when
     * ColorParser.isValid accepts the color and black otherwise. The map comes from
     * mapTiposTrayecto, so every type here is non-null.
     */
    private String buildColores(HashMap<String, TiposTrayecto> mapTipoTrayecto, Concesion concesion) {
        StringBuilder style = new StringBuilder();
        ColorParser colorParser = new ColorParser();
        for (TiposTrayecto t : mapTipoTrayecto.values()) {
            String s = ".dibujo_linea_[TIPO]{background:-webkit-linear-gradient(left,#fff 0,#fff 45%,[CLRLIN] 25%,[CLRLIN] 55%,#fff 20%,#fff 75%,#fff 100%); line-height:45px!important} .bolacolor_[TIPO]{margin-top:-2px!important;background:[CLRLIN]!important;color:[COLORTEXTO];} ";
            s = s.replace("[TIPO]", t.getTipo()).replace("[CLRLIN]", t.getColor() != null ? t.getColor() : "transparent");
            s = s.replace("[COLORTEXTO]", colorParser.isValid(t.getColor()) ? "#FFFFFF" : "#000000");

            style.append(s);
        }

        String stylePlantilla = ".colorfondo1 {background:[COLORFONDO]; color:[COLORTEXTO]} [CLRS]";

        // replaceFirst reads $ and backslashes in the replacement as group syntax, so the
        // generated CSS is passed through quoteReplacement. The per-type rules have no
        // [COLORTEXTO] left, so the replaceFirst below only reaches the .colorfondo1 rule.
        stylePlantilla = stylePlantilla.replaceFirst("\\[CLRS]", Matcher.quoteReplacement(style.toString()));
        stylePlantilla = stylePlantilla.replace("[COLORFONDO]", concesion.colorConcesion != null ? concesion.colorConcesion : "transparent");
        stylePlantilla = stylePlantilla.replaceFirst("\\[COLORTEXTO]", colorParser.isValid(concesion.colorConcesion) ? "#FFFFFF" : "#000000");
        return stylePlantilla;
    }

    /**
     * Renders each timetable block from the tipologia template, laying out its times in rows of
     * three cells and starting a new row whenever the hour changes. Each time string has the form
     * "HH:MM" or "HH:MM#type". The part before "#" is shown, and the type picks the cell's
     * bolacolor_ class.
     */
    private String buildTipologias(Horario horario, Context context) {
        String plantilla = new AssetTextReader().read(context, "www/tipologia.txt");
        StringBuilder tipologias = new StringBuilder();

        // The type whose color equals the fixed value compared below is the default for times
        // without a "#type" suffix; it stays null if no type matches.
        String tipoTrayectoReemplazado = null;
        if (horario.getTiposTrayectos() != null) {
            for (TiposTrayecto t : horario.getTiposTrayectos()) {
                if (t.getTipo() != null && t.getColor() != null && t.getColor().equals("#018997")) {
                    tipoTrayectoReemplazado = t.getTipo();
                    break;
                }
            }
        }
        if (horario.getTipologias() != null) {
            List<Tipologia> listaTipologias = horario.getTipologias();
            // clase de color vigente; se conserva entre horas y entre tipologías
            String tipoActual = tipoTrayectoReemplazado;

            for (int j = 0; j < listaTipologias.size(); j++) {

                String horarioNuevo;
                if (listaTipologias.get(j) == null || listaTipologias.get(j).getTipologia() == null) {
                    horarioNuevo = plantilla.replace("[TEXTOTIPOLOGIA]", "");
                } else {
                    horarioNuevo = plantilla.replace("[TEXTOTIPOLOGIA]", listaTipologias.get(j).getTipologia());
                }

                // comparador holds the hour of the current group, numHoraBucle the number of cells
                // in the open row, and imparFinal stops the padding loops.
                StringBuilder parimpar = new StringBuilder();
                if (listaTipologias.get(j) != null) {
                    String comparador = "";
                    boolean imparFinal = true;
                    int numHoraBucle = 1;

                    for (int u = 0; u < listaTipologias.get(j).getHora().size(); u++) {

                        String horaString = listaTipologias.get(j).getHora().get(u);
                        // For "07:15#A", partesHora[0] is "07" (the hour compared), horaYTipo[0]
                        // is "07:15" (the text shown) and tipoHora is "A".
                        String[] partesHora = horaString.split(":");
                        String[] horaYTipo = horaString.split("#");
                        String tipoHora = horaYTipo.length > 1 ? horaYTipo[1] : tipoTrayectoReemplazado;

                        // An empty comparador marks the first time of the block, which opens the
                        // first row.
                        if (comparador.equals("")) {
                            comparador = partesHora[0];
                            parimpar.append("<tr>\n");
                            if (tipoHora != null) {
                                tipoActual = tipoHora;
                            }
                            parimpar.append(String.format("<td class=\"%1$s cambiarTexto\">" + "%2$s" + "</td>\n", "bolacolor_" + tipoActual + " ", horaYTipo[0]));
                            numHoraBucle = 1;
                        } else if (comparador.equals(partesHora[0])) {
                            if (tipoHora != null) {
                                tipoActual = tipoHora;
                            }
                            // A fourth time in the same hour finds numHoraBucle at 3, so it closes
                            // the row and starts a new one with the counter back at 1.
                            if (numHoraBucle % 3 == 0) {
                                parimpar.append("</tr>\n");
                                parimpar.append("<tr>\n");
                                numHoraBucle = 1;
                                parimpar.append(String.format("<td class=\"%1$s cambiarTexto\">" + "%2$s" + "</td>\n", "bolacolor_" + tipoActual + " ", horaYTipo[0]));
                            } else {
                                parimpar.append(String.format("<td class=\"%1$s cambiarTexto\">" + "%2$s" + "</td>\n", "bolacolor_" + tipoActual + " ", horaYTipo[0]));
                                numHoraBucle++;
                            }
                        } else {
                            //rellenamos
                            while (imparFinal) {
                                // On an hour change the open row is padded with hidden placeholder
                                // cells until it holds three, then closed; a row with two times
                                // gets one hidden cell.
                                if (numHoraBucle % 3 == 0) {
                                    parimpar.append("</tr>\n");
                                    numHoraBucle = 1;
                                    imparFinal = false;
                                } else {
                                    String imparTxt = String.format("<td class=\"%1$s rellenar\"><div style=\"visibility: hidden\">" + "%2$s" + "</div></td>\n", "bolacolor_" + tipoActual + " ", "00:00");
                                    numHoraBucle++;
                                    parimpar.append(imparTxt);
                                }
                            }
                            //reiiciamos
                            imparFinal = true;
                            // The new hour then starts a fresh row, the same way as the first time
                            // of the block.
                            comparador = partesHora[0];
                            parimpar.append("<tr>\n");
                            if (tipoHora != null) {
                                tipoActual = tipoHora;
                            }
                            parimpar.append(String.format("<td class=\"%1$s cambiarTexto\">" + "%2$s" + "</td>\n", "bolacolor_" + tipoActual + " ", horaYTipo[0]));
                        }
                        // After the last time, the final row is padded and closed the same way; a
                        // row that already has three cells is closed at once.
                        if (u == listaTipologias.get(j).getHora().size() - 1) {
                            //rellenamos
                            while (imparFinal) {
                                if (numHoraBucle % 3 == 0) {
                                    parimpar.append("</tr>\n");
                                    imparFinal = false;
                                } else {
                                    String imparTxt = String.format("<td class=\"%1$s rellenar\"><div style=\"visibility: hidden\">" + "%2$s" + "</div></td>\n", "bolacolor_" + tipoActual + " ", "00:00");
                                    parimpar.append(imparTxt);
                                    numHoraBucle++;
                                }
                            }
                            //reiiciamos
                            imparFinal = true;
                        }
                    }

                }
                // A null timetable still adds a block, with an empty title and no rows.
                String resultHorario = horarioNuevo.replace("[PARIMPAR]", parimpar.toString());
                tipologias.append(resultHorario);
            }
        }

        return tipologias.toString();
    }

    /**
     * Indexes trip types by type string, skipping null entries. With duplicate types the later
     * entry wins, so buildColores emits one rule set per type.
     */
    private HashMap<String, TiposTrayecto> mapTiposTrayecto(Horario horario) {
        HashMap<String, TiposTrayecto> mapTipoTrayecto = new HashMap<>();
        if (horario != null && horario.getTiposTrayectos() != null) {
            for (TiposTrayecto t : horario.getTiposTrayectos()) {
                if (t == null || t.getTipo() == null) {
                    continue;
                }
                mapTipoTrayecto.put(t.getTipo(), t);
            }
        }
        return mapTipoTrayecto;
    }

    /**
     * Loads the page and CSS assets, fills the page placeholders and returns the finished HTML.
     * concesion must not be null, since its fields are read directly. horario may be null, which
     * gives an empty listing and no per-type colors.
     */
    String buildPage(Horario horario, Concesion concesion, Context context, String nodo) {
        AssetTextReader assetTextReader = new AssetTextReader();
        String plantilla = assetTextReader.read(context, "www/horarios.html");
        String cssBootstrap = assetTextReader.read(context, "www/css/bootstrap.min.css");
        String cssEstilos = assetTextReader.read(context, "www/styles.css");

        HashMap<String, TiposTrayecto> mapTipoTrayecto = mapTiposTrayecto(horario);

        if (concesion.nombreConcesion != null) {
            plantilla = plantilla.replace("[NOMBRECONCESION]", concesion.nombreConcesion);
        } else {
            plantilla = plantilla.replace("[NOMBRECONCESION]", "");
        }


        plantilla = plantilla.replace("[TEXTOACCESIBILIDAD]", concesion.comercialConcesion != null ? String.format(context.getString(R.string.accesibilidad_proxima_parada_linea), concesion.comercialConcesion) : "");
        if (concesion.comercialConcesion != null) {
            // A one-character commercial code is padded with a leading zero, so "5" becomes "05";
            // [CODIGOCONCESION2] below gets the code unpadded.
            plantilla = plantilla.replace("[CODIGOCONCESION]", concesion.comercialConcesion.length() == 1 ? "0" + concesion.comercialConcesion : concesion.comercialConcesion);
        } else {
            plantilla = plantilla.replace("[CODIGOCONCESION]", "");
        }
        if (concesion.comercialConcesion != null) {
            plantilla = plantilla.replace("[CODIGOCONCESION2]", concesion.comercialConcesion);
        } else {
            plantilla = plantilla.replace("[CODIGOCONCESION2]", "");
        }

        // The colors and the listing go through quoteReplacement, so any $ or backslash in the
        // generated text is inserted literally.
        plantilla = plantilla.replaceFirst("\\[COLORES]", Matcher.quoteReplacement(buildColores(mapTipoTrayecto, concesion)));
        plantilla = plantilla.replaceFirst("\\[LISTADOTXT]", Matcher.quoteReplacement(buildListado(horario, context, nodo)));
        plantilla = plantilla.replaceFirst("\\[CSSTXT]", cssBootstrap);
        plantilla = plantilla.replaceFirst("\\[CSSTXT2]", cssEstilos);

        plantilla = plantilla.replace("[INFORMACION_ADICIONAL]", context.getString(R.string.informacion_adicional));
        plantilla = plantilla.replace("[LINK]", context.getString(R.string.enlace));

        return plantilla;
    }
}
