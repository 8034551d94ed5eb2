/*
 * Shows a ticket purchase confirmation dialog, filling a custom layout with the line number and
 * name, the origin and destination stops and the price. Each of the two buttons reports the user's
 * choice to a DialogManager.DialogListener along with the caller's request code (2 for confirm, 1
 * for cancel) and then closes the dialog.
 */
package com.taltaro.cityss.screens.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltaro.cityss.util.DialogManager;
import com.taltaro.globalsu.globalapp.R;

class TicketPurchaseDialog extends AlertDialog
{
    /**
     * requestCode is handed back unchanged, so one listener can tell which dialog answered.
     */
    TicketPurchaseDialog(Context context, String numLinea, String nombreLinea, String originStop, String destinationStop, String cost, final DialogManager.DialogListener listener, final int requestCode)
    {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The parent is null because the dialog attaches this view itself through setView.
        View contentView = inflater.inflate(R.layout.dialogo_confirmacion_compra, null);
        setView(contentView);

        TextView lineNumberText = contentView.findViewById(R.id.line_number);
        TextView lineNameText = contentView.findViewById(R.id.line_name);
        TextView originStopText = contentView.findViewById(R.id.origen_field);
        TextView destinationStopText = contentView.findViewById(R.id.destino_field);
        TextView priceText = contentView.findViewById(R.id.price_field);
        Button btnCancelar = contentView.findViewById(R.id.cancel_option);
        Button btnConfirmar = contentView.findViewById(R.id.ok_option);
        btnConfirmar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With a null listener, a click does nothing and the dialog stays open, since
                // dismiss runs only inside this check.
                if(listener != null)
                {
                    listener.onDialogResult(requestCode, 2);

                    dismiss();
                }
            }
        });
        btnCancelar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(listener != null)
                {
                    listener.onDialogResult(requestCode, 1);

                    dismiss();
                }
            }
        });

        // Strings are shown exactly as passed; no formatting is applied here, including to the
        // cost.
        lineNumberText.setText(numLinea);
        lineNameText.setText(nombreLinea);
        originStopText.setText(originStop);
        destinationStopText.setText(destinationStop);
        priceText.setText(cost);
    }
}
