/*
 * Shows an array of strings in an alert dialog under a given title, and on a row tap records its
 * position, highlights the row, reports the position to onElementoSeleccionado and closes. The
 * options and title come only through the two-argument constructor, so an instance recreated with
 * the no-argument constructor has neither. onCreateDialog caps the list height when there are many
 * rows, and onResume widens the window to most of the screen and sets the title.
 */
package com.taltaro.cityss.dialogos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taltaro.globalsu.globalapp.R;

import java.util.Objects;

@SuppressLint("InflateParams")
public class LineaListDialog extends DialogFragment 
{
    /**
     * Set by the caller after construction; its onClick gets a null dialog and the tapped
     * position, and when it is null a tap only highlights and closes.
     */
    public DialogInterface.OnClickListener onElementoSeleccionado;
    private String[] opciones;
    private String titulo;
    /**
     * Stays -1 until a row is tapped.
     */
    private int seleccion = -1;

    // The system recreates it without its options (e.g. when the phone turns): it shows empty and back closes it
    public LineaListDialog()
    {
        super();
    }

    @SuppressLint("ValidFragment")
    public LineaListDialog(String[] opciones_, String titulo_)
    {
        super();
        opciones = opciones_;
        titulo = titulo_;
    }

    private void addCancelButton(AlertDialog.Builder builder_)
    {
        // The handler does nothing: an AlertDialog button closes the dialog on its own, and no
        // result is sent.
        builder_.setNegativeButton(getString(R.string.Cancelar), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()), R.style.AlertDialogCustomWithTitle);

        if (getActivity() != null)
        {
            View v = getActivity().getLayoutInflater().inflate(R.layout.lineas_popup, null);
            ListView listView = v.findViewById(R.id.listViewLineas);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView_, View view_, int posicion_, long id_)
                {
                    seleccion = posicion_;
                    view_.setBackgroundColor(getResources().getColor(R.color.amarilloGM));

                    if (onElementoSeleccionado != null)
                    {
                        // The position goes in the "which" argument, and no dialog is passed.
                        onElementoSeleccionado.onClick(null, seleccion);
                    }

                    dismiss();
                }
            });

            // Without options the dialog is returned with neither the list view nor the cancel
            // button.
            if (opciones == null)
            {
                return builder.create();
            }

            final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, opciones);
            listView.setAdapter(adapter);

            final WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null && !adapter.isEmpty())
            {
                final Display display = windowManager.getDefaultDisplay();
                final Point screen_size = new Point();
                display.getSize(screen_size);

                // Measure one row to limit the list height when there are many items
                final View fake = adapter.getView(0, null, listView);
                // Measuring with zero specs (unspecified) gives the natural height of the first
                // row.
                fake.measure(0, 0);
                final double screen_height = screen_size.y;
                final double split_ratio = 0.9;

                final double cells_area = split_ratio * screen_height;
                final double cell_height = fake.getMeasuredHeight();
                // Example: a 2000 px screen gives a 1800 px area, and 50 px rows give 1800 / 150 =
                // 12 items.
                final int items_in_view = (int) (cells_area / (cell_height * 3));

                if (adapter.getCount() > items_in_view)
                {
                    fake.measure(0, 0);
                    final ViewGroup.LayoutParams list_params = listView.getLayoutParams();
                    // With 20 options and the example above, the height becomes 50 * 12 * 2 + 12
                    // dividers = 1200 px plus the divider heights.
                    list_params.height = fake.getMeasuredHeight() * items_in_view * 2 + (listView.getDividerHeight() * items_in_view);
                    listView.setLayoutParams(list_params);
                }
            }

            builder.setView(v);
        }

        addCancelButton(builder);

        return builder.create();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null)
        {
            return;
        }

        final WindowManager windowManager = (WindowManager) Objects.requireNonNull(getActivity()).getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null)
        {
            final Display display = windowManager.getDefaultDisplay();
            final Point screen_size = new Point();
            display.getSize(screen_size);

            if (dialog.getWindow() != null)
            {
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                // Example: a 1080 px wide screen gives a 1026 px dialog.
                layoutParams.width = (int) (0.95 * screen_size.x);
                dialog.getWindow().setAttributes(layoutParams);
            }
        }

        TextView title = dialog.findViewById(android.R.id.title);
        if (title != null)
        {
            // After recreation titulo is null, so the title text ends up empty.
            title.setText(titulo);
        }
    }
}
