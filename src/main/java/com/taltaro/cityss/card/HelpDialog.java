/*
 * Wraps a help dialog built once in the constructor from a layout and style, with an optional
 * title and a close button that dismisses it; show and hide then display and dismiss that same
 * dialog instance.
 */
package com.taltaro.cityss.card;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.taltaro.globalsu.globalapp.R;

class HelpDialog {

    private Dialog dialog;

    HelpDialog(Context c, String title) {
        if (dialog == null) {
            dialog = new Dialog(c, R.style.DialogoConTitulo);
            dialog.setContentView(R.layout.dialogo_tarjeta_ayuda);
            // A null title skips setTitle, leaving the dialog's default title.
            if (title != null)
                dialog.setTitle(title);
            Button buttonCerrar = dialog.findViewById(R.id.buttonCerrar);
            buttonCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        }
    }

    void hide() {
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }
}
