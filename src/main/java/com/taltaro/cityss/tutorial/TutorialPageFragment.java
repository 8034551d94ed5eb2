/*
 * Displays one tutorial page: an image chosen by the page's position and an accessibility
 * description that joins a page-number phrase with that page's help text. onCreateView reads the
 * position and the page total from the arguments. onViewCreated then uses them to pick the
 * drawable and builds the description through formatPageDescription. The arguments must be set
 * before the view is created, since both later steps read the fields filled there.
 */
package com.taltaro.cityss.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.taltaro.globalsu.globalapp.R;

public class TutorialPageFragment extends Fragment {

    /**
     * Zero-based page index taken from the "num" argument.
     */
    private int position;
    /**
     * Page count taken from the "total" argument; it is used only in the spoken page description.
     */
    private int total;

    /**
     * Reads the page position and total before inflating. Without arguments both fall back to 0,
     * which shows the first page's image with a page total of 0.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        if (getArguments() != null) {
            position = getArguments().getInt("num");
            total = getArguments().getInt("total");
        }else{
            position = 0;
            total = 0;
        }
        // Inflated without attaching to the container, because the pager adds the page view
        // itself.
        return inflater.inflate(R.layout.fragment_tutorial_screenslidepage, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Each case sets the image and a description made of the page phrase, a comma and that
        // page's help text. A position outside 0 to 13 matches no case and leaves the layout's own
        // image and description in place.
        if (getView() != null) {
            ImageView imageView = getView().findViewById(R.id.ayuda_image);
            switch(position){
                case 0:
                    imageView.setImageResource(R.drawable.donde_estoy01);
                    imageView.setContentDescription(formatPageDescription(position) + ", " + getString(R.string.accesibilidad_ayuda1));
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.donde_quiero_ir02);
                    imageView.setContentDescription(formatPageDescription(position) + ", " + getString(R.string.accesibilidad_ayuda2));
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.proxima_guagua03);
                    imageView.setContentDescription(formatPageDescription(position) + ", " + getString(R.string.accesibilidad_ayuda3));
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.horarios04);
                    imageView.setContentDescription(formatPageDescription(position) + ", " + getString(R.string.accesibilidad_ayuda4));
                    break;
                case 4:
                    imageView.setImageResource(R.drawable.tarifas05);
                    imageView.setContentDescription(formatPageDescription(position) + ", " + getString(R.string.accesibilidad_ayuda5));
                    break;
                case 5:
                    imageView.setImageResource(R.drawable.proxima_parada06);
                    imageView.setContentDescription(formatPageDescription(position) + ", " + getString(R.string.accesibilidad_ayuda6));
                    break;
                case 6:
                    imageView.setImageResource(R.drawable.favoritos07);
                    imageView.setContentDescription(formatPageDescription(position) + ", " + getString(R.string.accesibilidad_ayuda7));
                    break;
                case 7:
                    imageView.setImageResource(R.drawable.puntos_de_venta08);
                    imageView.setContentDescription(formatPageDescription(position) + ", " + getString(R.string.accesibilidad_ayuda8));
                    break;
                case 8:
                    imageView.setImageResource(R.drawable.saldo_de_tarjeta09);
                    imageView.setContentDescription(formatPageDescription(position) + ", " + getString(R.string.accesibilidad_ayuda9));
                    break;
                case 9:
                    imageView.setImageResource(R.drawable.estado_del_servicio10);
                    imageView.setContentDescription(formatPageDescription(position) + ", " + getString(R.string.accesibilidad_ayuda10));
                    break;
                case 10:
                    imageView.setImageResource(R.drawable.atencion_al_cliente11);
                    imageView.setContentDescription(formatPageDescription(position) + ", " + getString(R.string.accesibilidad_ayuda11));
                    break;
                case 11:
                    imageView.setImageResource(R.drawable.idioma12);
                    imageView.setContentDescription(formatPageDescription(position) + ", " + getString(R.string.accesibilidad_ayuda12));
                    break;
                case 12:
                    imageView.setImageResource(R.drawable.aviso_legal13);
                    imageView.setContentDescription(formatPageDescription(position) + ", " + getString(R.string.accesibilidad_ayuda13));
                    break;
                case 13:
                    imageView.setImageResource(R.drawable.redes_sociales14);
                    imageView.setContentDescription(formatPageDescription(position) + ", " + getString(R.string.accesibilidad_ayuda14));
                    break;
            }
        }
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fills the page template with two strings: the one-based page number and the total. For
     * example, position 2 with total 14 passes "3" and "14", and missing arguments pass "1" and
     * "0".
     */
    private String formatPageDescription(int position) {
        String descTemplate = getString(R.string.accesibilidad_ayuda_pagina);
        return String.format(descTemplate, String.valueOf(position + 1), String.valueOf(total));
    }
}
