/*
 * Fills each language-list row from a LineaVariante: the name text, plus either a flag icon with
 * its label or, when there is no icon resource, the row's code as text. Views are recycled through
 * a ViewHolder stored as the row tag, so only new rows are inflated. Null items, such as unknown
 * language codes from IdiomaDialogFragment, are drawn as blank rows.
 */
package com.taltaro.cityss.idioma;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.taltaro.globalsu.globalapp.R;

class VarianteAdapter extends ArrayAdapter<com.taltaro.cityss.variantes.LineaVariante> {

    private final Context context;


    VarianteAdapter(Context context, com.taltaro.cityss.variantes.LineaVariante[] variantes) {
        // The built-in layout passed here is not used by getView, which inflates filavariante for
        // each new row.
        super(context, android.R.layout.simple_spinner_dropdown_item, variantes);
        this.context = context;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row already has its ViewHolder tag from the first inflation, which saves the
        // findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.filavariante, parent, false);
            holder = new ViewHolder(convertView.findViewById(R.id.filaVarianteImageView), convertView.findViewById(R.id.filaVarianteTextViewTexto));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final com.taltaro.cityss.variantes.LineaVariante linea = this.getItem(position);

        holder.text.setText(linea != null ? linea.getNombre() : "");

        String numero = "";

        // The number view is not held in ViewHolder, so it is looked up on every call.
        TextView tvNumeroResource = convertView.findViewById(R.id.filaVarianteTextViewNumero);

        // A row with no icon resource (iconRes 0) clears any image left over from a recycled row
        // and shows the row's code instead.
        if (linea == null || linea.getLinea() == null || linea.getLinea().iconRes == 0) {
            holder.icon.setImageBitmap(null);
            if (linea != null)
                numero = linea.getCodigo();
            // A code of "$" is shown as empty text.
            if (numero.equals("$")) {
                numero = "";
            }
        } else {

            holder.icon.setImageResource(linea.getLinea().iconRes);
            // For the language rows the label is the "" given when the icon was built, so no
            // number text shows next to the flag.
            numero = linea.getLinea().label;
        }
        tvNumeroResource.setText(numero);


        return convertView;
    }

    private class ViewHolder {

        final ImageView icon;
        final TextView text;

        private ViewHolder(ImageView icon, TextView text) {
            this.icon = icon;
            this.text = text;

        }
    }
}
