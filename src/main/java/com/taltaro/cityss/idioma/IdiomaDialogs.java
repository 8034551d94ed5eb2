/*
 * Shows one shared language-picker dialog and passes the chosen value to a caller-supplied
 * listener. show stores the listener, then createDialog builds the fragment once and wires its
 * select and cancel handlers. Later calls reuse that fragment, so the Application captured by the
 * first call stays in use.
 */
package com.taltaro.cityss.idioma;

import android.app.Application;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.taltaro.globalsu.globalapp.R;

public class IdiomaDialogs {

    /**
     * Created lazily and kept in a static field; both click handlers read it.
     */
    private static IdiomaDialogFragment dialog;
    private static OnLanguageSelectedListener listener;

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(String language, Application application);
    }


    private static final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    };


    public static int getLanguageFlag() {

        int res_id;

        // "en" and "es" share one drawable, and any other code gets the other one.
        switch (LanguageManager.getCurrentLanguage()) {
            case "en":
                //pass through
            case "es":
                res_id = R.drawable.ic_idioma;
                break;
            default:
                res_id = R.drawable.ic_i_circspain;
        }

        return res_id;
    }

    abstract static class SelectionClickListener implements View.OnClickListener {
        final Application application;

        SelectionClickListener(Application application) {
            this.application = application;
        }
    }

    private static void createDialog(Application application) {
        if (IdiomaDialogs.dialog == null) {

            dialog = new IdiomaDialogFragment();
            dialog.languageListener = new SelectionClickListener(application) {
                @Override
                public void onClick(View v) {
                    String value = dialog.getSelectedValue();
                    dialog.dismiss();
                    // An empty selection only closes the dialog. The listener is read at click
                    // time, so it is the one given to the latest show call, and for "en#x" it
                    // receives "en".
                    if (value.length() > 0)
                        listener.onLanguageSelected(value.split("#")[0], application);
                }
            };
            dialog.cancelListener = dismissListener;
        }
    }

    public static void show(AppCompatActivity context, Application application, OnLanguageSelectedListener listener) {
        IdiomaDialogs.listener = listener;

        createDialog(application);
        dialog.show(context.getSupportFragmentManager(), "IdiomaDialogFragment");
    }


}
