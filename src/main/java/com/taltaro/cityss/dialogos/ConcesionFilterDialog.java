/*
 * Shows a list of concessions or route variants in an alert dialog and reports the chosen entry,
 * or a cancel, to a CloseListener together with an operation code. nuevaInstancia packs the filter
 * type, the "all lines" flag and the code into the arguments. onCreateDialog reads them, or the
 * saved state after recreation, and recovers the listener from the target fragment when needed. It
 * then builds ItemVariante entries from MyApplication.state and gives them to a VarianteAdapter
 * with this dialog as callback, so a pick comes back through onSelected. The mostrando flag blocks
 * a second show until onDismiss clears it.
 */
package com.taltaro.cityss.dialogos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.variantes.ItemVariante;
import com.taltaro.cityss.variantes.VarianteAdapter;
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.lineasjson.datos.Variante;
import com.taltaro.cityss.util.CloseListener;
import com.taltaro.globalsu.globalapp.R;

import java.util.ArrayList;
import java.util.Objects;

@SuppressLint("InflateParams")
public class ConcesionFilterDialog extends DialogFragment implements DialogInterface.OnCancelListener, CloseListener
{
    /**
     * Receives every result; set by the private constructor or recovered from the target fragment
     * in onCreateDialog, and when it stays null results are dropped.
     */
    private CloseListener oyente;
    /**
     * Returned unchanged with every result, so one listener can tell which of its requests is
     * being answered.
     */
    private int operacion;
    /**
     * Filled in onCreateDialog and handed to the adapter as is, so the insertion order is the
     * display order, with the optional "all" entry first.
     */
    private final ArrayList<ItemVariante> elementos = new ArrayList<>();
    private boolean mostrarTodos = false;
    private FilterType tipoFiltro = FilterType.todasLasConcesiones;
    /**
     * True from show until onDismiss; makes repeated show calls on this instance do nothing while
     * it is up.
     */
    private boolean mostrando = false;

    private void cargarConcesiones(ArrayList<Concesion> concesiones_)
    {
        // A null list adds nothing, leaving only the "all" entry or an empty list.
        if (concesiones_ != null)
        {
            for (Concesion concesion : concesiones_)
            {
                ItemVariante item = new ItemVariante();
                item.setEtiqueta(concesion.comercialConcesion);
                item.setTexto(concesion.nombreConcesion);
                // The Concesion itself is the value handed back when this row is picked.
                item.setValor(concesion);
                elementos.add(item);
            }
        }
    }

    private void cargarVariantes(ArrayList<Variante> variantes_)
    {
        // The list must not be null; the variantesParada branch checks the selected stop before
        // calling this.
        for (Variante variante : variantes_)
        {
            ItemVariante item = new ItemVariante();
            item.setTexto(variante.nombreVariante);
            item.setEtiqueta(variante.comercialConcesion);
            item.setValor(variante);
            elementos.add(item);
        }
    }

    // Used by the system when it makes the dialog again (rotation, process restore)
    public ConcesionFilterDialog()
    {
        super();
    }

    private ConcesionFilterDialog(CloseListener oyente_)
    {
        super();
        oyente = oyente_;
    }

    /**
     * Use this factory rather than the public constructor, since only here is the listener
     * attached and the arguments set.
     */
    public static ConcesionFilterDialog nuevaInstancia(FilterType tipoFiltro, boolean todosLosItems, int operacion, CloseListener oyente_)
    {
        ConcesionFilterDialog dialogo = new ConcesionFilterDialog(oyente_);
        // Only a fragment can be a target, so a listener of another kind is lost when the system
        // recreates the dialog.
        if (oyente_ instanceof Fragment)
        {
            // A screen listener is found again when the dialog is made again
            dialogo.setTargetFragment((Fragment) oyente_, operacion);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("keyTipoFiltro", tipoFiltro);
        bundle.putBoolean("keyMostrarElementoTodos", todosLosItems);
        bundle.putInt("keyOperacion", operacion);

        dialogo.setArguments(bundle);
        return dialogo;
    }

    @Override
    public void onSelected(Object objeto_, int operacion, int seleccion)
    {
        if(oyente != null)
        {
            oyente.onSelected(objeto_, operacion, seleccion);
        }

        if (getDialog() != null)
        {
            getDialog().dismiss();
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog)
    {
        if (oyente != null)
        {
            // Back and outside taps report a cancel the same way as the cancel button: null object
            // and selection -1.
            oyente.onSelected(null, operacion, -1);
        }

        dialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the current fields rather than the arguments, because onCreateDialog clears the
        // arguments after its first read.
        outState.putSerializable("keyTipoFiltro", tipoFiltro);
        outState.putBoolean("keyMostrarElementoTodos", mostrarTodos);
        outState.putInt("keyOperacion", operacion);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.AlertDialogCustomWithTitle);
        if (getArguments() != null)
        {
            tipoFiltro = (FilterType) getArguments().get("keyTipoFiltro");
            mostrarTodos = getArguments().getBoolean("keyMostrarElementoTodos");
            operacion = getArguments().getInt("keyOperacion");
            // Clearing the arguments makes a later recreation take the saved-state branch instead
            // of these values.
            setArguments(null);
        }
        else if (savedInstanceState != null)
        {
            // Made again by the system (rotation, process restore): what it kept of the dialog
            tipoFiltro = (FilterType) savedInstanceState.get("keyTipoFiltro");
            mostrarTodos = savedInstanceState.getBoolean("keyMostrarElementoTodos");
            operacion = savedInstanceState.getInt("keyOperacion");
        }

        // After recreation the private field is null, so the target fragment set by nuevaInstancia
        // takes its place.
        if (oyente == null && getTargetFragment() instanceof CloseListener)
        {
            oyente = (CloseListener) getTargetFragment();
        }

        if (tipoFiltro == null)
        {
            // Falls back to the full concession list when neither arguments nor saved state gave a
            // type.
            tipoFiltro = FilterType.todasLasConcesiones;
        }

        // Optional first entry that stands for every line
        if (mostrarTodos)
        {
            ItemVariante item = new ItemVariante();
            item.setTexto(getString(R.string.todas_las_lineas));
            // The "$" label and null value mark the entry for every line, so the listener gets
            // null for it.
            item.setEtiqueta("$");
            item.setValor(null);
            elementos.add(item);
        }

        ArrayList<Variante> v;
        ArrayList<Concesion> c;
        switch (tipoFiltro)
        {
            case todasLasConcesiones:
                c = MyApplication.state.getConcesiones();
                cargarConcesiones(c);
                break;

            case concesionesTickets:
                c = MyApplication.state.getConcesionesTickets();
                cargarConcesiones(c);
                break;

            case concesionesParada:
                // Reads getVariantes of the selected stop, unlike the variantesParada branch, and
                // does not check that a stop is selected.
                v = MyApplication.state.selectedStop.getVariantes();
                cargarVariantes(v);
                break;

            case variantesParada:
            // Unknown types share the variantesParada branch; with no selected stop nothing is
            // loaded.
            default:
                if (MyApplication.state.selectedStop != null)
                {
                    v = MyApplication.state.selectedStop.getVariantesParada();
                    cargarVariantes(v);
                }
        }

        View v_ = getActivity().getLayoutInflater().inflate(R.layout.dialogo_paradainfo, null);
        RecyclerView recyclerView = v_.findViewById(R.id.listViewParadaInfoLineas);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // Passing this as callback routes picks through onSelected, which forwards them and closes
        // the dialog.
        VarianteAdapter cAdapter = new VarianteAdapter(getContext(), elementos, operacion, this);
        recyclerView.setAdapter(cAdapter);
        builder.setView(v_);

        builder.setNegativeButton(getString(R.string.miLinea_cancelar), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                if(oyente != null)
                {
                    oyente.onSelected(null, operacion, -1);
                }

                dialog.dismiss();
            }
        });

        // Cancelable, so back and outside taps reach onCancel.
        setCancelable(true);

        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        // Clears the guard so the same instance can be shown again.
        mostrando = false;
        super.onDismiss(dialog);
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

        // The builder gets no title, so the title view may be absent; the text is only set when it
        // exists.
        TextView title = dialog.findViewById(android.R.id.title);
        if (title != null)
        {
            title.setText(getString(R.string.miLinea_seleccione_linea));
        }
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag)
    {
        // Ignoring the call avoids adding the same fragment twice while it is still showing.
        if (mostrando)
        {
            return;
        }

        mostrando = true;

        super.show(manager, tag);
    }

    public enum FilterType
    {
        todasLasConcesiones,
        variantesParada,
        concesionesParada,
        concesionesTickets
    }
}
