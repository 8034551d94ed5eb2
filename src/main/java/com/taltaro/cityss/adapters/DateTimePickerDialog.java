/*
 * Drives the date-and-time panel of a dialog whose content view is already set. It offers two
 * pairs of mutually exclusive toggle buttons: "now" versus a custom date and time, and departure
 * versus arrival. Four boolean flags hold the current choice. The select methods keep each pair
 * exclusive, restyle the buttons and turn the pickers on or off. fillFavorite later copies the
 * choice onto a RutaFavorita. The constructor looks up every view by id, so the dialog must
 * already contain them.
 */
package com.taltaro.cityss.adapters;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.taltaro.cityss.lineasjson.favoritos.RutaFavorita;
import com.taltaro.globalsu.globalapp.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

class DateTimePickerDialog {

    private final Button nowButton;
    private final Button selectButton;
    private final Button departureButton;
    private final Button arrivalButton;
    private  final TimePicker timePicker;
    private final DatePicker datePicker;
    /**
     * The select methods always set nowSelected and customSelected to opposite values, and they
     * treat departureSelected and arrivalSelected the same way.
     */
    private boolean nowSelected = true;
    private boolean customSelected = false;
    private boolean departureSelected = true;
    private boolean arrivalSelected = false;
    /**
     * This field is package-visible and gets no listener here, so the code that owns the dialog
     * attaches its own OK handler.
     */
    final Button okButton;

    DateTimePickerDialog(Dialog dialog) {

        this.nowButton = dialog.findViewById(R.id.fechaHoraButtonAhora);
        this.selectButton = dialog.findViewById(R.id.fechaHoraButtonSeleccionar);

        this.departureButton = dialog.findViewById(R.id.fechaHoraButtonSalida);
        this.arrivalButton = dialog.findViewById(R.id.fechaHoraButtonLlegada);

        this.okButton = dialog.findViewById(R.id.fechaHoraButtonOK);

        this.timePicker = dialog.findViewById(R.id.fechaHoraTimePicker);
        this.datePicker = dialog.findViewById(R.id.fechaHoraDatePicker);

        this.timePicker.setIs24HourView(true); // Forzar la vista de 24 horas
        // Only the hour is preset to the current hour of day; the minute keeps the picker's own
        // value.
        this.timePicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

        // These calls run before any listener exists, so the dialog always opens in "now" and
        // departure mode, with both pickers disabled.
        this.selectNow();

        this.selectDeparture();

        this.nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTimePickerDialog.this.selectNow();
            }
        });

        this.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing null enables the pickers without changing the date and time they show.
                DateTimePickerDialog.this.selectDateTime(null);
            }
        });

        this.departureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTimePickerDialog.this.selectDeparture();
            }
        });

        this.arrivalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTimePickerDialog.this.selectArrival();
            }
        });
    }

    /**
     * The right flag picks the right-cornered drawable: "now" and departure sit on the left, and
     * custom and arrival sit on the right.
     */
    private void deselectButton(Button button, boolean right) {
        button.setPressed(false);
        button.setBackgroundResource(right ? R.drawable.btn_bg_blue_corner_right : R.drawable.btn_bg_blue_corner_left);
        button.setTextColor(Color.LTGRAY);
    }

    private void highlightButton(Button button, boolean right) {
        button.setPressed(true);
        button.setBackgroundResource(right ? R.drawable.btn_bg_blue_corner_right_selected : R.drawable.btn_bg_blue_corner_left_selected);
        button.setTextColor(Color.WHITE);
    }

    RutaFavorita fillFavorite (RutaFavorita rutaFavorita) {

        // Arrival is tested first; if neither flag is set, the route's type is left as it was.
        if(this.arrivalSelected) {
            rutaFavorita.setTipo(RutaFavorita.TipoRutaFavorita.llegada);
        } else if (this.departureSelected) {
            rutaFavorita.setTipo(RutaFavorita.TipoRutaFavorita.salida);
        }

        String sFecha = null;
        Calendar fecha;

        // "Now" mode stores null as the date-time instead of a timestamp.
        if(this.nowSelected) {
            sFecha = null;
        } else if (this.customSelected){ // Seleccionada
            fecha = new GregorianCalendar();
            // This set call fills the year, month, day, hour and minute; the month is zero-based
            // in both DatePicker and Calendar. Seconds and milliseconds keep the values of the
            // moment this method runs: picking 14:30 when the clock shows 10:07:12.345 gives
            // 14:30:12.345 in the default time zone.
            fecha.set(this.datePicker.getYear(),
                    this.datePicker.getMonth(),
                    this.datePicker.getDayOfMonth(),
                    this.timePicker.getCurrentHour(),
                    this.timePicker.getCurrentMinute()
            );
            // The date-time is stored as a decimal string of epoch milliseconds.
            sFecha = String.valueOf(fecha.getTimeInMillis());
        } else {
            // With neither mode flag set, the route's date-time is left unchanged.
            return rutaFavorita;
        }

        rutaFavorita.setFechaHora(sFecha);
        return  rutaFavorita;
    }

    void selectNow() {
        this.nowSelected = true;
        this.customSelected = false;
        this.timePicker.setEnabled(false);
        this.datePicker.setEnabled(false);
        this.highlightButton(this.nowButton, false);
        this.deselectButton(this.selectButton, true);
    }

    /**
     * The date argument is in epoch milliseconds; with null, only the mode and enabled state
     * change.
     */
    void selectDateTime(Long date) {
        this.customSelected = true;
        this.nowSelected = false;
        this.highlightButton(this.selectButton, true);
        this.deselectButton(this.nowButton, false);

        this.timePicker.setEnabled(true);
        this.datePicker.setEnabled(true);

        if(date != null) {
            Calendar fecha = new GregorianCalendar();
            fecha.setTimeInMillis(date);
            // The timestamp is split into fields in the default time zone, so a value built by
            // fillFavorite loads back to the same minute.
            this.datePicker.updateDate(fecha.get(Calendar.YEAR), fecha.get(Calendar.MONTH), fecha.get(Calendar.DAY_OF_MONTH));
            this.timePicker.setCurrentHour(fecha.get(Calendar.HOUR_OF_DAY));
            this.timePicker.setCurrentMinute(fecha.get(Calendar.MINUTE));
        }
    }

    /**
     * The departure/arrival pair is kept exclusive here and in selectDeparture, so fillFavorite
     * sees exactly one of the two flags set.
     */
    void selectArrival() {
        this.arrivalSelected = true;
        this.departureSelected = false;
        this.highlightButton(this.arrivalButton, true);
        this.deselectButton(this.departureButton, false);
    }

    void selectDeparture() {
        this.departureSelected = true;
        this.arrivalSelected = false;
        this.highlightButton(this.departureButton, false);
        this.deselectButton(this.arrivalButton, true);
    }


}
