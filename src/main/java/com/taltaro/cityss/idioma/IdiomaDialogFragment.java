/*
 * Shows a non-cancelable dialog that lists the available languages, each with a flag icon, in a
 * ListView. Each entry of languageOptions has the form "code#name" and becomes a LineaVariante
 * drawn by VarianteAdapter. A tap stores the full entry in selectedValue. It then calls
 * languageListener if one was set, or else dismisses the dialog and passes the code to the hosting
 * activity. onResume applies the stored listeners to the dialog buttons after the dialog has been
 * shown.
 */
package com.taltaro.cityss.idioma;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taltaro.cityss.icons.IconEntry;
import com.taltaro.cityss.variantes.LineaVariante;
import com.taltaro.globalsu.globalapp.R;

import java.util.Objects;

@SuppressLint("InflateParams")
public class IdiomaDialogFragment extends DialogFragment {

    /**
     * Package-private fields; after the system recreates the fragment they are null, and the null
     * checks below handle that case.
     */
    View.OnClickListener languageListener;
    View.OnClickListener cancelListener;

    /**
     * Holds the whole tapped entry, such as "en#English", and stays empty until a row is tapped.
     */
    private String selectedValue = "";

    /**
     * Row positions in the list follow this array's order, because onItemClick indexes it directly
     * by position.
     */
    private final String[] languageOptions = {"es#Español", "en#English"}; //idiomas disponibles

    private LineaVariante createLanguageOption(String value, String text) {

        IconEntry icon = null;

        // Only "es" and "en" get a flag icon; any other code makes this method return null, and
        // the adapter then draws that row empty.
        switch (value) {
            case "es":
                icon = new IconEntry(R.drawable.ic_i_circspain, "");
                break;
            case "en":
                icon = new IconEntry(R.drawable.ic_i_circuk, "");
                break;
            default:
                break;
        }

        if(icon == null) return null;

        return new LineaVariante(icon, value, text);
    }

    private LineaVariante[] createLanguageOptions(String[] options) {
        if (options != null && options.length >= 1) {
            LineaVariante[] values = new LineaVariante[options.length];

            for (int i = 0; i < options.length; ++i) {
                // Example: "es#Español" splits into ["es", "Español"]; an entry without '#' would
                // make variant[1] throw.
                String[] variant = options[i].split("#");

                values[i] = createLanguageOption(variant[0], variant[1]);
            }
            return values;
        }
        return null;
    }

    String getSelectedValue() {
        return selectedValue;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Throws at once when the fragment is not attached to an activity, so the null check below
        // always passes after this line.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));

        if (getActivity() != null) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialogo_idioma, null);

            // set list adapter
            ListView mListView = view.findViewById(R.id.dialogoIdioma_listview);
            mListView.setAdapter(new VarianteAdapter(getActivity(), createLanguageOptions(languageOptions)));
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Stores the full "code#name" string; the branch below splits it again to pass
                    // only the code.
                    selectedValue = languageOptions[position];
                    if (languageListener != null) {
                        languageListener.onClick(null);
                    } else { // recreado por el sistema: el idioma lo recibe la actividad que lo mostró
                        // Dismisses before the callback runs, since the activity may apply the
                        // language and recreate itself.
                        dismiss();
                        ((IdiomaDialogs.OnLanguageSelectedListener) getActivity()).onLanguageSelected(selectedValue.split("#")[0], getActivity().getApplication());
                    }
                }
            });
            alertDialogBuilder.setView(view);
        }

        alertDialogBuilder.setMessage(getString(R.string.escogeIdioma));

        // A null listener means the button only dismisses the dialog, unless onResume replaces its
        // click handler with cancelListener.
        alertDialogBuilder.setNegativeButton(getString(R.string.miLinea_cancelar), null);

        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // sin accion
            }
        });

        setCancelable(false); // si no Back / Touch outside permiten ocultar el dialog sin llamar al botton de cancel
        return alertDialogBuilder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after the dialog exists, because AlertDialog buttons cannot be fetched during
        // onCreateDialog.
        AlertDialog thisDialog = (AlertDialog) getDialog();
        if (thisDialog != null) {
            thisDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(languageListener);
            if (cancelListener != null) // recreado por el sistema: el botón cierra el diálogo por sí solo
                thisDialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(cancelListener);
        }
    }
}
