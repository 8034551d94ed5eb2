/*
 * Builds, shows and auto-closes an error popup entirely from its constructor: it inflates the
 * error layout, sets the title and description texts, attaches an animated error icon, shows the
 * dialog, starts the animation, then starts a timer that dismisses it. Constructing the object is
 * all a caller does, with no separate show call.
 */
package com.taltaro.cityss.dialogos;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.taltaro.globalsu.globalapp.R;

public class ErrorDialog extends AlertDialog {

    public ErrorDialog(Context context, String titulo, String descripcion) {
        super(context);

        View myView = LayoutInflater.from(context).inflate(R.layout.dialog_error_register, null);
        setView(myView);

        TextView txtTitle = myView.findViewById(R.id.titulo_dialogo);
        txtTitle.setText(titulo);

        TextView txtDescription = myView.findViewById(R.id.description_dialog);
        txtDescription.setText(descripcion);

        ImageView imgError = myView.findViewById(R.id.animation_check);
        imgError.setImageDrawable(AnimatedVectorDrawableCompat.create(context, R.drawable.avd_anim_error));
        Animatable animatable = (Animatable) imgError.getDrawable();

        // The icon animation is started only after the dialog has been shown.
        create();
        show();
        animatable.start();

        // The dialog closes itself after four seconds
        CountDownTimer countDownTimer = new CountDownTimer(4000, 1000) {
            // Ticks arrive each second but do nothing; only the end of the 4000 ms counts.
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                dismiss();
            }
        };
        countDownTimer.start();
    }
}
