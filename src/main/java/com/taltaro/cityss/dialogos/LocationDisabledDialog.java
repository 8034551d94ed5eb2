/*
 * Asks the user to turn location on, using one method that builds and shows a dialog. The settings
 * button opens the system location source settings and closes the dialog, and the cancel button
 * only closes it. The checkbox records a don't-show-again flag in the shared MyApplication.state
 * while toggling the settings button. Each call builds a new dialog.
 */
package com.taltaro.cityss.dialogos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.taltaro.cityss.MyApplication;
import com.taltaro.globalsu.globalapp.R;

public class LocationDisabledDialog {
    /**
     * Kept as a field so the checkbox listener can reach the button; each call replaces it with
     * the newest dialog's button.
     */
    private Button boton_config;
    public LocationDisabledDialog() {

    }
    public void mostrarDialogoUbicacion(final Context contexto){

        View myView = LayoutInflater.from(contexto).inflate(R.layout.dialog_location_disable,null);

        final AlertDialog dialogo = new AlertDialog.Builder(contexto).create();
        dialogo.setView(myView);
        CheckBox checkBox = myView.findViewById(R.id.confirm_check);
        boton_config = myView.findViewById(R.id.btn_config);
        boton_config.setEnabled(true);
        Button boton_cancelar = myView.findViewById(R.id.btn_cancelar);
        // findViewById on the button returns the button itself, since a view matches its own id.
        boton_config.findViewById(R.id.btn_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contexto.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialogo.dismiss();
            }
        });


        // Checking the box stores the choice and disables the settings button
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Half alpha dims the disabled button; unchecking restores full opacity and clears
                // the flag.
                if(isChecked){
                    boton_config.setEnabled(false);
                    boton_config.setAlpha(0.5f);
                    MyApplication.state.setNoMostrarUbicacion(true);
                }else {
                    boton_config.setEnabled(true);
                    boton_config.setAlpha(1);
                    MyApplication.state.setNoMostrarUbicacion(false);
                }
            }
        });

        boton_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogo.dismiss();
            }
        });

        dialogo.show();
    }
}
