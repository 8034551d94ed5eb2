/*
 * Shows a modal dialog to rename an Ubicacion and tells a listener when the title changes.
 * Confirming saves, through either the keyboard's Done or unspecified action or the confirm
 * button, while cancel only closes the dialog. Each call to show builds a fresh Dialog and text
 * field, which saveTitle then reads, so saveTitle depends on show having run first. The soft
 * keyboard is opened after the dialog appears and hidden on every close.
 */
package com.taltaro.cityss.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taltaro.cityss.lineasjson.Ubicacion;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.globalsu.globalapp.R;

class EditTitleDialog {

    private final Context context;
    private final OnTitleSavedListener listener;
    private Dialog dialog;
    private EditText titleField;


    public interface OnTitleSavedListener {
        void onTitleSaved();
    }

    EditTitleDialog(Context context, OnTitleSavedListener listener) {
        this.listener = listener;
        this.context = context;
    }

    void show(final Ubicacion ubicacion) {
        dialog = new Dialog(context);
        // Back presses and outside touches don't close the dialog, so only cancel or a save can
        // close it.
        dialog.setCancelable(false);

        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own drawable set the dialog's
            // visible shape.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setContentView(R.layout.dialog_edit);

        titleField = dialog.findViewById(R.id.newtitle);

        titleField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The unspecified action id also covers editor actions that carry no IME action,
                // such as a hardware Enter. Returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    saveTitle(ubicacion);
                    return true;
                }
                return false;
            }
        });

        Button confirmar = dialog.findViewById(R.id.confirmar);
        confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTitle(ubicacion);
            }
        });

        Button cancelar = dialog.findViewById(R.id.cancelar);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogManager.getInstance().hideKeyboard(context, titleField);
                dialog.dismiss();
            }
        });

        dialog.show();

        // Focus is requested after show so the keyboard opened next targets this field.
        titleField.requestFocus();

        DialogManager.getInstance().showKeyboard(context);
    }


    private void saveTitle(Ubicacion ubicacion) {
        // Empty text changes nothing and skips the listener, but the dialog still closes. Text
        // made only of spaces is not empty and is saved as it is.
        if(!titleField.getText().toString().isEmpty()) {
            ubicacion.setTitulo(titleField.getText().toString());
            if (listener != null) {
                listener.onTitleSaved();
            }
        }
        dialog.dismiss();
        DialogManager.getInstance().hideKeyboard(context, titleField);
    }

}
