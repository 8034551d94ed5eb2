/*
 * Coordinates map queries about stops, lines and routes for a `MapController`. Each entry method
 * records an `OrigenConsulta` and, where a filter dialog may follow, the `FragmentManager` to show
 * it with. It then works from data already in `MyApplication.state`, or shows a loading dialog and
 * asks the `LineasRepository` to fetch what is missing. The repository reports back through
 * `onConcesionLoaded`, `onStopLoaded` or `onConcesionesLoaded`. Each of these closes the dialog
 * and uses `origen` to pick the next step: a filter dialog, a map update or hiding the loading
 * indicator. `origen`, `dialogo` and `varianteSeleccionada` are shared between the entry methods
 * and the callbacks, so each callback acts on the most recently started query.
 */
package com.taltaro.cityss.parada;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.taltaro.cityss.Constantes;
import com.taltaro.cityss.Flags;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.SelectedStop;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.map2.MapController;
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.lineasjson.datos.Parada;
import com.taltaro.cityss.lineasjson.datos.Variante;
import com.taltaro.cityss.lineasjson.datos.Vehiculo;
import com.taltaro.cityss.util.CloseListener;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.network.LineasRepository;
import com.taltaro.cityss.dialogos.ConcesionFilterDialog;
import com.taltaro.globalsu.globalapp.R;

import java.util.ArrayList;
import java.util.List;

public class ParadaLineasPresenter implements LineasRepository.LineasCallback {


    /**
     * The repository receives this presenter as its callback, so every load ends in one of the
     * overridden `on...Loaded` methods.
     */
    private LineasRepository consulta;
    private Context contexto;
    /**
     * Holds only the latest loading dialog. Each new load replaces it, and the callbacks dismiss
     * whichever one is stored.
     */
    private DialogManager.LoadingDialog dialogo;
    /**
     * Set by the filter dialogs before a load or confirmation, then read by `confirmarLineaParada`
     * and `confirmarRecorridoParada`.
     */
    private Variante varianteSeleccionada;
    private MapController vista;
    /**
     * Decides how a callback result is used. For example, a non-null concession that arrives while
     * this is `RedDeLineas` leads to `mostrarRed`.
     */
    private OrigenConsulta origen;
    /**
     * Needed by the filter dialogs, so it must be set by an entry method before any `buscar...`
     * method runs.
     */
    private FragmentManager fragmentManager;

    ParadaLineasPresenter(Context ctx, MapController mapView, LineasRepository repo) {
        contexto = ctx;
        vista = mapView;
        consulta = repo;
    }

    /**
     * The concession code is stored on the view before the lookup, so the view knows the selection
     * even while the data is still loading. A cached concession is shown at once; otherwise the
     * map updates through `onConcesionLoaded`.
     */
    private void cargarConcesion(String codigoConcesion) {
        vista.selectedConcessionCode = codigoConcesion;
        Concesion concesion = MyApplication.state.findConcesion(codigoConcesion);
        if (concesion == null) {
            dialogo = DialogManager.getInstance().createLoadingDialog(contexto);
            dialogo.show();
            consulta.loadConcesion(codigoConcesion, contexto, ParadaLineasPresenter.this);
        } else {
            vista.showConcession(MapController.MapMode.ViendoConcesion);
            vista.showCurrentStop();
        }
    }

    /**
     * Draws only the first variant of the concession. A null or empty variant list leaves the map
     * unchanged.
     */
    private void mostrarTrazadoVariante(Concesion concesion) {
        List<Variante> variantes = concesion.variantes;
        if (variantes == null || variantes.size() <= 0) {
            return;
        }
        vista.hideStops();
        vista.mode = MapController.MapMode.TrazadoVariante;
        vista.clearRoutes();
        vista.hideBusesExceptSelected();
        vista.addVariant(concesion.variantes.get(0), "#006060", true);
    }

    /**
     * Offers the stop's variants in a filter dialog and does nothing when the stop has none. A
     * chosen variant that is already in state is confirmed at once; otherwise it is loaded first
     * and confirmed through `onConcesionLoaded`.
     */
    private void buscarLineaParada() {
        SelectedStop seleccionada = MyApplication.state.selectedStop;
        if (seleccionada == null) {
            return;
        }
        if (seleccionada.getVariantesParada() != null && MyApplication.state.selectedStop.getVariantesParada().size() != 0) {
            ConcesionFilterDialog filtro = ConcesionFilterDialog.nuevaInstancia(ConcesionFilterDialog.FilterType.variantesParada, false, -1, new CloseListener() {
                @Override
                public void onSelected(Object object, int codigoPeticion, int codigoResultado) {
                    // Dismissing the dialog or choosing something other than a `Variante` ends the
                    // flow with no change.
                    if (!(object instanceof Variante)) {
                        return;
                    }
                    varianteSeleccionada = (Variante) object;
                    if (MyApplication.state.hasVariant(varianteSeleccionada.codigoConcesion, varianteSeleccionada.codigoVariante)) {
                        confirmarRecorridoParada();
                    } else {
                        dialogo = DialogManager.getInstance().createLoadingDialog(contexto);
                        dialogo.show();
                        consulta.loadVariant(varianteSeleccionada.codigoConcesion, varianteSeleccionada.codigoVariante, contexto, ParadaLineasPresenter.this);
                    }
                }
            });
            filtro.show(fragmentManager, "FiltroLineaDialogProximaParadaFragment");
        }

    }

    /**
     * Checks `getVariantes()` and opens a concession filter. A chosen variant whose concession is
     * already in state is confirmed directly; otherwise the concession is loaded first.
     */
    private void buscarConcesionParada() {
        SelectedStop selectedStop = MyApplication.state.selectedStop;
        if (selectedStop == null) {
            return;
        }
        ArrayList<Variante> listaVariantes = selectedStop.getVariantes();
        if (listaVariantes == null || listaVariantes.size() < 1) {
            return;
        }
        ConcesionFilterDialog filtro = ConcesionFilterDialog.nuevaInstancia(ConcesionFilterDialog.FilterType.concesionesParada, false, -1, new CloseListener() {
            @Override
            public void onSelected(Object object, int codigoPeticion, int codigoResultado) {
                if (!(object instanceof Variante)) {
                    return;
                }
                varianteSeleccionada = (Variante) object;
                if (MyApplication.state.hasConcesion(varianteSeleccionada.codigoConcesion)) {
                    confirmarLineaParada();
                } else {
                    dialogo = DialogManager.getInstance().createLoadingDialog(contexto);
                    dialogo.show();
                    consulta.loadConcesion(varianteSeleccionada.codigoConcesion, contexto, ParadaLineasPresenter.this);
                }
            }
        });
        filtro.show(fragmentManager, "FiltroLineaDialogProximaParadaFragment");

    }

    /**
     * When there is no concession list, this only hides the loading indicator, so the user sees no
     * dialog.
     */
    private void buscarConcesiones() {
        if (MyApplication.state.getConcesiones() == null) {
            DialogManager.getInstance().hideLoading(contexto);
            return;
        }
        ConcesionFilterDialog filtro = ConcesionFilterDialog.nuevaInstancia(ConcesionFilterDialog.FilterType.todasLasConcesiones, false, -1, new CloseListener() {
            @Override
            public void onSelected(Object object, int codigoPeticion, int codigoResultado) {
                // The selection is cast straight to `Concesion`. Only a non-null selection goes on
                // to `cargarConcesion`.
                Concesion concesion = (Concesion) object;
                if (concesion != null) {
                    cargarConcesion(concesion.codigoConcesion);
                }
            }
        });
        filtro.show(fragmentManager, "FiltroLineaDialogProximaParadaFragment");
    }

    private void ocultarCargaRed() {
        DialogManager.getInstance().hideLoading(contexto);
    }

    private void mostrarRed() {
        vista.showConcession(MapController.MapMode.ViendoConcesion);
    }

    private void ocultarCargaLineas() {
        DialogManager.getInstance().hideLoading(contexto);
    }

    /**
     * When `seleccionarConcesion` returns false, only a verbose log records it. The map still
     * refreshes and shows all stops.
     */
    private void confirmarLineaParada() {
        if (!MyApplication.state.selectedStop.seleccionarConcesion(varianteSeleccionada)) {
            if (Flags.verbose) Log.e("GLOBAL_", "ParadaDialog doPositivo : No se asignó linea");
        }
        vista.refresh(true, true);
        vista.showAllStops();
    }

    /**
     * This differs from `confirmarLineaParada`: when no variant code ends up on the selected stop,
     * the map is left untouched.
     */
    private void confirmarRecorridoParada() {
        if (!MyApplication.state.selectedStop.seleccionarVariante(varianteSeleccionada)) {
            if (Flags.verbose) Log.e("GLOBAL_", "ParadaDialog doPositivo : No se asignó linea");
        }
        if (MyApplication.state.selectedStop.codigoVariante == null) {
            return;
        }
        vista.refresh(true, true);
        vista.showRouteForSelection();
    }

    private void ocultarCargaRecorridos() {
        DialogManager.getInstance().hideLoading(contexto);
    }

    /**
     * The other methods dereference these fields, so this call belongs at the end of the
     * presenter's use.
     */
    void liberarReferencias() {
        contexto = null;
        vista = null;
        consulta = null;
    }

    /**
     * With a cached concession list, the filter opens immediately. Otherwise the list is loaded,
     * and `onConcesionesLoaded` opens the filter when origin is `RedDeLineas`.
     */
    void mostrarRedDeLineas(FragmentManager manager) {
        origen = OrigenConsulta.RedDeLineas;
        fragmentManager = manager;
        if (MyApplication.state.getConcesiones() == null) {
            dialogo = DialogManager.getInstance().createLoadingDialog(contexto);
            dialogo.show();
            consulta.loadConcesiones(contexto, ParadaLineasPresenter.this);
        } else {
            buscarConcesiones();
        }
    }

    /**
     * The `origen` checks are independent `if` statements, but since `origen` holds one value only
     * one branch runs. A null concession hides the loading indicator, and a non-null one continues
     * the flow that `origen` names.
     */
    @Override
    public void onConcesionLoaded(Concesion concesion) {
        if (dialogo != null) {
            dialogo.dismiss();
        }
        if (origen == OrigenConsulta.RecorridosDesdeParada) {
            if (concesion == null) {
                ocultarCargaRecorridos();
            } else {
                confirmarRecorridoParada();
            }
        }
        if (origen == OrigenConsulta.LineasDesdeParada) {
            if (concesion == null) {
                ocultarCargaLineas();
            } else {
                confirmarLineaParada();
            }
        }
        if (origen == OrigenConsulta.RedDeLineas) {
            if (concesion == null) {
                ocultarCargaRed();
            } else {
                mostrarRed();
            }
        }
        if (origen == OrigenConsulta.RecorridoDesdeGuagua) {
            if (concesion == null) {
                ocultarCargaRecorridos();
            } else {
                mostrarTrazadoVariante(concesion);
            }
        }
    }

    /**
     * Handles the stop-variant load started by `mostrarRecorridosDesdeParada` or
     * `mostrarLineasDesdeParada`. Once the stop data is in place, it reopens the matching filter.
     */
    @Override
    public void onStopLoaded(Parada parada) {
        dialogo.dismiss();
        if (origen == OrigenConsulta.RecorridosDesdeParada) {
            if (parada == null) {
                ocultarCargaRecorridos();
            } else {
                buscarLineaParada();
            }
        }
        if (origen == OrigenConsulta.LineasDesdeParada) {
            if (parada == null) {
                ocultarCargaLineas();
            } else {
                buscarConcesionParada();
            }
        }
    }

    /**
     * Builds a minimal `Concesion` from the vehicle's fields alone. It fills the name from
     * `nombreVariante` and opens the schedules web page with the same bundle keys as the menu
     * screen. The optional loading dialog is shown before navigating.
     */
    void abrirHorarios(DialogManager.LoadingDialog cargando, Vehiculo vehiculo) {
        if (cargando != null) {
            cargando.show();
        }
        Concesion concesion = new Concesion();
        concesion.codigoConcesion = vehiculo.codigoConcesion;
        concesion.comercialConcesion = vehiculo.comercialConcesion;
        concesion.nombreConcesion = vehiculo.nombreVariante;
        Bundle parametros = new Bundle();
        parametros.putSerializable("Concesion", concesion);
        parametros.putSerializable("TipoWebActivity", Constantes.InfoLink.HorariosPie);
        ActivityMain.getInstance().navigate(ActivityMain.Destination.web, parametros, null, 0);
    }

    /**
     * Both branches request the variant from the repository; only an uncached variant also shows a
     * loading dialog. The result is handled by `onConcesionLoaded` under `RecorridoDesdeGuagua`,
     * which draws the route.
     */
    void cargarRecorridoGuagua(String codigoConcesion, String codigoVariante) {
        origen = OrigenConsulta.RecorridoDesdeGuagua;
        if (MyApplication.state.hasVariant(codigoConcesion, codigoVariante)) {
            consulta.loadVariant(codigoConcesion, codigoVariante, contexto, ParadaLineasPresenter.this);
        } else {
            dialogo = DialogManager.getInstance().createLoadingDialog(contexto);
            dialogo.show();
            consulta.loadVariant(codigoConcesion, codigoVariante, contexto, ParadaLineasPresenter.this);
        }
    }

    /**
     * Only acts when origin is `RedDeLineas`. A null list hides the loading indicator, and a
     * loaded list opens the concession filter.
     */
    @Override
    public void onConcesionesLoaded(ArrayList<Concesion> concesiones) {
        dialogo.dismiss();
        if (origen == OrigenConsulta.RedDeLineas) {
            if (concesiones == null) {
                ocultarCargaRed();
            } else {
                buscarConcesiones();
            }
        }
    }

    /**
     * One value per entry flow, so each callback can tell which query its result belongs to.
     */
    public enum OrigenConsulta {RecorridosDesdeParada, LineasDesdeParada, RedDeLineas, RecorridoDesdeGuagua}

    void mostrarSeleccionParada() {
        if (MyApplication.state.selectedStop != null) {
            vista.showCurrentStop();
        } else {
            DialogManager.getInstance().showMessage(contexto.getString(R.string.mapaDebeEscogerParada), contexto);
        }
    }

    /**
     * A selected stop is required. If the stop's variants are already known (for example, three of
     * them), the concession filter opens directly. With a null or empty list, they are loaded
     * first, and `onStopLoaded` then opens the filter.
     */
    void mostrarLineasDesdeParada(FragmentManager manager) {
        if (MyApplication.state.selectedStop == null) {
            DialogManager.getInstance().showMessage(contexto.getString(R.string.mapaDebeEscogerParada), contexto);
            return;
        }
        origen = OrigenConsulta.LineasDesdeParada;
        fragmentManager = manager;
        if (MyApplication.state.selectedStop.getVariantesParada() != null && MyApplication.state.selectedStop.getVariantesParada().size() != 0) {
            buscarConcesionParada();
        } else {
            dialogo = DialogManager.getInstance().createLoadingDialog(contexto);
            dialogo.show();
            consulta.loadStopVariants(null, true, contexto, ParadaLineasPresenter.this);
        }
    }

    /**
     * The input accepts digits only. The typed text, which may be empty, is passed as a string to
     * `showConcessionBuses`.
     */
    void dialogoBuscarConcesion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        builder.setTitle(contexto.getString(R.string.itemBuscarConcesion));

// Set up the input
        final EditText input = new EditText(contexto);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vista.showConcessionBuses(input.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Records origin and manager before checking the stop, unlike `mostrarLineasDesdeParada`,
     * which checks the stop first.
     */
    void mostrarRecorridosDesdeParada(FragmentManager manager) {
        origen = OrigenConsulta.RecorridosDesdeParada;
        fragmentManager = manager;
        SelectedStop selectedStop = MyApplication.state.selectedStop;
        if (selectedStop == null) {
            DialogManager.getInstance().showMessage(contexto.getString(R.string.mapaDebeEscogerParada), contexto);
            return;
        }

        if (selectedStop.getVariantesParada() != null && MyApplication.state.selectedStop.getVariantesParada().size() != 0) {
            buscarLineaParada();
        } else {
            dialogo = DialogManager.getInstance().createLoadingDialog(contexto);
            dialogo.show();
            consulta.loadStopVariants(null, true, contexto, ParadaLineasPresenter.this);
        }
    }

    /**
     * Same numeric prompt as the concession search, but the entered text is passed to `focusBus`.
     */
    void dialogoBuscarGuagua() {
        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        builder.setTitle(contexto.getString(R.string.itemBuscarGuagua));

// Set up the input
        final EditText input = new EditText(contexto);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vista.focusBus(input.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Same numeric prompt again, with the entered text sent to `focusStop`.
     */
    void dialogoBuscarParada() {
        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        builder.setTitle(contexto.getString(R.string.itemBuscarParada));

// Set up the input
        final EditText input = new EditText(contexto);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vista.focusStop(input.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

}
