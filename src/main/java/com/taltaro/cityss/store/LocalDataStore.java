/*
 * Keeps the stop list and one JSON file per concession in the app's internal files directory,
 * aligned with versions reported by the server. init runs the whole sequence: it resets files when
 * the built-in version is newer, copies bundled assets once (tracked by preference flags), asks
 * the server for current versions, deletes outdated files and queues downloads. It then downloads
 * the queue one entry at a time and finally loads the stops into a static in-memory list on a
 * background task. Each path through init ends by calling the listener, if set, and paths that
 * cannot supply data set the static useCache flag to false. Stop queries scan the in-memory list,
 * while concession details are read and written as files on demand.
 */
package com.taltaro.cityss.store;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.taltaro.cityss.Constantes;
import com.taltaro.cityss.Flags;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.prefs.AppPreferences;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.datos.Concesion;
import com.taltaro.cityss.lineasjson.datos.Parada;
import com.taltaro.cityss.lineasjson.datos.Variante;
import com.taltaro.cityss.lineasjson.obtenerconcesioncompleta.Obtenerconcesioncompleta;
import com.taltaro.cityss.util.AppUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Local cache of stops and concession files, kept in sync with the versions reported by the server.
public class LocalDataStore {

    /**
     * Called when init finishes, whether stops were loaded or the cache was given up.
     */
    public interface LocalDataListener {
        void onLocalDataReady();
    }

    /**
     * Set by init and nulled by clearListener; every callback checks for null so a destroyed owner
     * is skipped.
     */
    private LocalDataListener listener;
    /**
     * Set only by init; every file helper uses it, so init must run before any method that reads
     * or writes files.
     */
    private Context context;
    private static LocalDataStore instance;
    /**
     * Taken from MyApplication.state at construction; when it is null, init disables the cache and
     * reports ready at once.
     */
    private final AppPreferences prefs;

    /**
     * Static and shared with callers that decide whether to run init. It starts from
     * Constantes.modoCache and is set false on missing preferences, a malformed version response,
     * a failed download or an empty stop list. It is set true when the version request itself
     * fails.
     */
    public static boolean useCache = Constantes.modoCache;

    /**
     * FIFO queue whose head is the download in progress; the head is removed only after that
     * download succeeds.
     */
    private final ArrayList<CacheEntry> pendingDownloads = new ArrayList<>();


    private final String tag = LocalDataStore.class.getName();

    // Only the stops are loaded in memory, not the concession tracks
    private static ArrayList<Parada> paradas;
    /**
     * Linear scan over the loaded stops, keeping list order; before loading, or with no stops, the
     * result is empty.
     */
    public ArrayList<Parada> getParadasInBounds(LatLngBounds bounds) {

        ArrayList<Parada> resultado = new ArrayList<>();
        for (Parada parada : paradas) {
            if (bounds.contains(new LatLng(parada.lat, parada.lon))) {
                resultado.add(parada);
            }
        }
        if (Flags.verbose)
            Log.d("GLOBAL_DatosLocal", "ObtenerParadasPosicion " + String.valueOf(resultado.size()) + " " +
                    String.valueOf(paradas.size()));
        return resultado;
    }
    /**
     * Returns a list because several stops may share a code; the argument must not be null because
     * equals is called on it.
     */
    public ArrayList<Parada> getParadaByCode(String codigoParada) {
        ArrayList<Parada> resultado = new ArrayList<>();
        for (Parada parada : paradas) {
            if (codigoParada.equals(parada.codigoParada)) {
                resultado.add(parada);
            }
        }
        if (Flags.verbose)
            Log.d("GLOBAL_DatosLocal", "BuscarParada " + String.valueOf(resultado.size()) + " " +
                    String.valueOf(paradas.size()));
        return resultado;
    }
    /**
     * Merges a freshly fetched concession into its cached file. The new object keeps its own
     * variants and gains every cached variant with a different code. For example, if the file
     * holds A and B and the new data holds B, the file ends with the new B followed by the cached
     * A. If the file cannot be parsed, it is overwritten with the new data, and if no file exists
     * one is created.
     */
    public void addVarianteDetail(String codigoConesion, String codigoVariante, Obtenerconcesioncompleta oConcesion) {
        if (Flags.verbose)
            Log.d("GLOBAL_DatosLocal", "AddDetalleDeUnaVariante " + codigoConesion + " " +  codigoVariante );
        // Without a variant list there is nothing to merge, so no file is touched.
        if (oConcesion != null && oConcesion.getRespuesta()!=null && oConcesion.getRespuesta().getVariantes() != null && oConcesion.getRespuesta().getVariantes().getVariante() != null) {
            String sDatos = readFile(codigoConesion +".json", false);
            if(sDatos!=null) {
                Concesion lineas_json = Convert_lineasjson2lineas.Json2LineaCompleta(sDatos);
                if(lineas_json != null) {
                    for (Variante var : lineas_json.variantes) {
                        // Skipping the variant with the requested code keeps the stale cached copy
                        // from duplicating the fresh one.
                        if (!var.codigoVariante.equals(codigoVariante)) {
                            oConcesion.getRespuesta().getVariantes().getVariante().add(var.occVariante);
                        }
                    }
                    String sNuevosDatos = Convert_lineasjson2lineas.ToJsonConcesionCompleta(oConcesion);
                    if (Flags.verbose)
                        Log.d("GLOBAL_DatosLocal", "actualiza AddDetalleDeUnaVariante DATOS " + sNuevosDatos);
                    writeFile(sNuevosDatos, codigoConesion +".json");
                    if (Flags.verbose)
                        Log.d("GLOBAL_DatosLocal", "actualiza AddDetalleDeUnaVariante " + codigoConesion + " " +  codigoVariante  );
                } else {
                    //todo lo machaco
                    if (Flags.verbose)
                        Log.d("GLOBAL_DatosLocal", "error al convertir AddDetalleDeUnaVariante DATOS " + sDatos);
                    String sNuevosDatos = Convert_lineasjson2lineas.ToJsonConcesionCompleta(oConcesion);
                    if (Flags.verbose)
                        Log.d("GLOBAL_DatosLocal", "actualiza FORZADO DATOS " + sNuevosDatos);
                    writeFile(sNuevosDatos, codigoConesion +".json");
                }
            } else {
                String sNuevosDatos = Convert_lineasjson2lineas.ToJsonConcesionCompleta(oConcesion);
                if (Flags.verbose)
                    Log.d("GLOBAL_DatosLocal", "CREA AddDetalleDeUnaVariante DATOS "+ codigoConesion + " "  + codigoVariante);
                writeFile(sNuevosDatos, codigoConesion +".json");
            }
        } else {
            if (Flags.verbose)
                Log.d("GLOBAL_DatosLocal", "AddDetalleDeUnaVariante NULOOOOO " + codigoConesion);
        }

    }

    /**
     * Returns the parsed file for that concession, or null when no such file exists in the files
     * directory.
     */
    public Concesion getVarianteDetail(String codigoConesion) {
        if (Flags.verbose)
            Log.d("GLOBAL_DatosLocal", "buscando ObtenerDetalleDeUnaVariante " + codigoConesion);
        String sDatos = readFile(codigoConesion +".json", false);
        if(sDatos!=null) {
            Concesion lineas_json = Convert_lineasjson2lineas.Json2LineaCompleta(sDatos);
            if (Flags.verbose)
                Log.d("GLOBAL_DatosLocal", "buscando ObtenerDetalleDeUnaVariante no es nulo ");
            return lineas_json;

        } else {
            return null;
        }
    }

    /**
     * Builds a one-variant concession from the in-memory stops that list this commercial code.
     * Matching stops get consecutive orden values in list order, and these are written onto the
     * shared Parada objects. For example, with stops S1, S2 and S3, where S1 and S3 match, S1 gets
     * 0 and S3 gets 1.
     */
    public Concesion buildConcesion(String codigoConcesion) {
        if (Flags.verbose)
            Log.d("GLOBAL_DatosLocal", "buscando una " +  codigoConcesion + " " + paradas.size());
        Concesion resultado = new Concesion();
        resultado.codigoConcesion = codigoConcesion;
        Variante variante =  new Variante();
        variante.codigoConcesion = codigoConcesion;
        int nParada = 0;
        for (Parada parada : paradas) {
            if (parada.listadoConcesiones.containsKey(codigoConcesion)) {
                parada.orden = nParada++;
                variante.Paradas.put(parada.codigoParada, parada);
            }
        }
        resultado.variantes.add(variante);
        return resultado;
    }


    /**
     * Resets the static stop list to empty, so queries made before loading return nothing instead
     * of failing.
     */
    private LocalDataStore() {
        paradas = new ArrayList<>();
        prefs = MyApplication.state.appPreferences;
    }

    /**
     * Created on first use and shared by the splash and every later caller.
     */
    public static LocalDataStore getInstance() {
        if (instance == null) {
            instance = new LocalDataStore();
        }
        return instance;
    }

    public void clearListener() {
        listener = null;
    }

    /**
     * Entry point of the cache sequence; its result arrives only through
     * listener.onLocalDataReady.
     */
    public void init(Context context, final LocalDataListener listener) {
        this.context = context;
        this.listener = listener;
        // Clearing the queue keeps a repeated init from replaying downloads left from an earlier
        // run.
        pendingDownloads.clear();


        if (prefs == null) {
            useCache = false;
            if (this.listener != null) this.listener.onLocalDataReady();
            return;
        }

        if (Flags.verbose) {
            Log.d("GLOBAL_DatosLocal", "CopiarFicheros paradas.json " + String.valueOf(prefs.getStopsCacheImported()) + " - " +
                    prefs.getCacheVersion() + " - 200103091135");
        }
        // Must run before the import checks: it can reset the imported flags so the bundled assets
        // are copied again in this same run.
        checkAppVersion();
        // The bundled stops file is copied only once; after that the flag keeps server downloads
        // from being overwritten.
        if (prefs.getStopsCacheImported() == false) {
            CopyAssetToFiles("paradas.json");

            prefs.setStopsCacheImported(true);
            prefs.save();
        }

        // Copy assets to files if not existing
        String sLineas =  this.readFile("lineas.json", true);

        ArrayList<Concesion> listaConcesiones;
        if(sLineas != null) {
            listaConcesiones = Convert_lineasjson2lineas.ConvertConcesiones2ArrayConcesiones(sLineas);
            // Each concession file is named after its commercial code, and the whole set is copied
            // once, guarded by its own flag.
            if (listaConcesiones != null && prefs.getConcesionesCacheImported() == false) {
                for (Concesion concesion : listaConcesiones) {
                    CopyAssetToFiles(concesion.comercialConcesion + ".json");
                }
                prefs.setConcesionesCacheImported(true);
                prefs.save();
            }
        }

        if (Flags.verbose)
            Log.d("GLOBAL_DatosLocal", "Continua comprobacion version " +  prefs.getCacheVersion());
        final String urlVersion;
        // The current cache version is sent in the URL so the server can report against it.
        urlVersion = ApiUrls.versionUrl(prefs.getCacheVersion());
        final ApiRequest request_v = new ApiRequest(urlVersion);
        request_v.setResponseListener(new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (Flags.verbose)
                    Log.d("GLOBAL_DatosLocal", "cache " + response.toString() + ' ' + prefs.getStopsCacheVersion());
                try {
                    JSONArray resultado = response.getJSONArray("Respuesta");

                    // Expected shape: index 0 holds the overall version "v", index 1 the stops
                    // version "paradas", and index 2 an object "trazados" holding a version
                    // "trazados" plus an array "conc" of ids. A shorter array skips every update
                    // and goes straight to the empty queue, which loads from disk.
                    if(resultado.length() >2) {
                        JSONObject objVersion = resultado.getJSONObject(0);
                        if (objVersion != null) {
                            if (prefs.getCacheVersion() == null || objVersion.getString("v").equals(prefs.getCacheVersion()) == false) {
                                prefs.setCacheVersion(objVersion.getString("v"));
                                prefs.save();
                            }
                        }

                        JSONObject objAnteriorHito = resultado.getJSONObject(1);
                        if (objAnteriorHito != null) {
                            // A changed stops version deletes the file and queues a download. The
                            // stops version preference is updated only after that download
                            // succeeds, in updateCache.
                            if (prefs.getStopsCacheVersion() == null || objAnteriorHito.getString("paradas").equals(prefs.getStopsCacheVersion()) == false) {
                                deleteFile("paradas.json");
                                CacheEntry download = new CacheEntry();
                                download.type = CacheEntry.EntryKind.Paradas;
                                download.version = objAnteriorHito.getString("paradas");
                                pendingDownloads.add(download);
                            }
                        }

                        if(resultado.length() >1) {
                            JSONObject objDatosConcesion = resultado.getJSONObject(2);
                            if (objDatosConcesion != null) {
                                JSONObject objDatosTrazadosConcesion = objDatosConcesion.getJSONObject("trazados");
                                // A changed concessions version deletes each listed file (id 12
                                // becomes "12.json") without queuing downloads; in this store,
                                // only addVarianteDetail writes those files again. The new version
                                // is saved at once.
                                if (prefs.getConcesionesCacheVersion() == null || objDatosTrazadosConcesion.getString("trazados").equals(prefs.getConcesionesCacheVersion()) == false) {
                                    JSONArray objConcesiones = objDatosTrazadosConcesion.getJSONArray("conc");

                                    for (int i = 0; i < objConcesiones.length(); i++) {
                                        String idConcesion = objConcesiones.getInt(i) + ".json";
                                        deleteFile(idConcesion);
                                    }
                                    prefs.setConcesionesCacheVersion(objDatosTrazadosConcesion.getString("trazados"));
                                    prefs.save();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response turns the cache off and reports ready without loading
                    // stops; return skips the download queue.
                    e.printStackTrace();
                    useCache = false;
                    if (Flags.verbose)
                        Log.d("GLOBAL_DatosLocal", "error " + e);
                    if (LocalDataStore.this.listener != null) LocalDataStore.this.listener.onLocalDataReady();
                    return;
                }
                processNextDownload();
            }
        });
        request_v.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // When the version check itself fails, the files already on disk are kept and
                // loaded.
                request_v.logError(e);
                useCache = true;
                startLoadTask();
            }
        });

        request_v.sendGet(context, tag, false);
    }

    /**
     * Reads and parses the stops file off the main thread, then reports on the main thread. The
     * Boolean result is always true and is not read.
     */
    private class LoadLocalDataTask extends AsyncTask<Void,Void,Boolean> {
        @Override
        protected Boolean doInBackground(final Void... params) {

            boolean ret = hasParadasFile();

            if (Flags.verbose)
                Log.d("GLOBAL_DatosLocal", "CargarDatosLocalesAsync  " + ret);

            if (ret) {
                // When the file is missing, the static list keeps its previous contents, which
                // start empty.
                paradas = loadParadasFromDisk();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean r) {
            // An empty stop list makes the cache unusable, so callers are told to bypass it.
            if (paradas.size()==0) useCache = false;
            if (listener != null) listener.onLocalDataReady();
        }
    }

    /**
     * Takes the head without removing it; updateCache removes it after success and calls back
     * here, so downloads run one after another and an empty queue triggers the load.
     */
    private void processNextDownload() {
        if (pendingDownloads.size() > 0) {
            CacheEntry download = pendingDownloads.get(0);
            updateCache(download);
        } else {
            startLoadTask();
        }
    }


    private void startLoadTask() {
        // Loads the stops from disk in the background
        new LoadLocalDataTask().execute();
    }

    /**
     * A missing file or a parse error yields an empty list, never null.
     */
    private ArrayList<Parada> loadParadasFromDisk() {
        ArrayList<Parada> ret = new ArrayList<>();
        String jsonText = readFile("paradas.json", false);
        JSONObject jsonObject = null;

        try {
            if (jsonText!=null) jsonObject = new JSONObject(jsonText);
            if (jsonObject!=null) ret = parseParadas(jsonObject);
        } catch (JSONException e) {
            if (Flags.verbose)
                Log.d("GLOBAL_DatosLocal", " datos error cargar datos " + e);
            e.printStackTrace();
        }
        if (Flags.verbose) {
            String msg = (jsonObject != null) ?  "MarcadorData_CargaParadas(). Paradas: " + jsonObject.toString() : "MarcadorData_CargaParadas().ERROR AL CARGAR Paradas PUEDE AL DESCARGAR DE INTERNET QUE SE CORTE LA CONEXION ";
            Log.d("GLOBAL_DatosLocal", msg);
        }

        return ret;

    }

    /**
     * Copies an asset into the files directory in 1024-byte chunks, overwriting any existing file.
     * Errors are only logged. A missing asset fails before the output stream opens, so no
     * destination file is created.
     */
    private void CopyAssetToFiles (String file) {
        if (Flags.verbose)
            Log.d("GLOBAL_DatosLocal", "CopiarFicheros to get asset file list " + file);
        String destinationPath = context.getFilesDir().getAbsolutePath() + File.separator;
        if (Flags.verbose)
            Log.d("GLOBAL_DatosLocal", "CopiarFicheros to get asset file list " + file + " " + destinationPath );

        AssetManager assetManager = context.getAssets();
        try (InputStream in  = assetManager.open(file);
             OutputStream out  = new FileOutputStream(destinationPath + file)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in .read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch(Exception e){
            if (Flags.verbose)
                Log.d("GLOBAL_DatosLocal", "Error copiar " + e.getMessage() + " " + file + " " + destinationPath);
        }

    }
    /**
     * Tries File.delete, then the canonical path, then Context.deleteFile by name, each only if
     * the file still exists; a missing file is a no-op.
     */
    private void deleteFile (String file) {
        if (Flags.verbose)
            Log.d("GLOBAL_DatosLocal", "EliminarFicheros " + file);

        String url = context.getFilesDir().getAbsolutePath() + File.separator + file;
        File repetido = new File(url);
        repetido.delete();
        if (repetido.exists()) {
            try {
                repetido.getCanonicalFile().delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (repetido.exists()) {
                context.deleteFile(repetido.getName());
            }
        }
    }

    /**
     * In asset mode it reads available() bytes in one call, decodes with the platform charset, and
     * returns an empty string on IOException. In files mode it returns null when the file is
     * missing, ends every line with a newline, and returns what was read so far if reading fails.
     */
    private String readFile (String file, boolean fromAsset) {
        String sDatos = "";
        if (fromAsset) {
            String json = "";
            try {
                InputStream is = context.getAssets().open(file);

                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);

                is.close();

                json = new String(buffer);

            } catch (IOException ex) {
                return json;
            }
            sDatos = json;
        } else {
            String url = context.getFilesDir().getAbsolutePath() + File.separator + file;
            File miFic = new File(url);
            if (!miFic.exists()) {
                //no existe patata,fichero concesion a null
                return null;
            }
            StringBuilder text = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(miFic));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');

                }
                br.close();
            } catch (IOException error) {
                if (Flags.verbose)
                    Log.d("GLOBAL_DatosLocal", "error " + error);
            }
            sDatos = text.toString();
        }
        return sDatos;
    }

    /**
     * Overwrites the whole file; a write failure is only logged, leaving whatever the FileWriter
     * managed to write.
     */
    private void writeFile (String json,  String file) {
        if (Flags.verbose)
            Log.d("GLOBAL_DatosLocal", "GuardarDatosFichero " + file);

        String url = context.getFilesDir().getAbsolutePath() + File.separator + file;
        if (Flags.verbose)
            Log.d("GLOBAL_DatosLocal", "GuardarDatosFichero url " + url);
        File miFic = new File(url);

        try {
            FileWriter fw = new FileWriter(miFic);
            fw.write(json);
            fw.close();
        } catch(IOException error) {
            if (Flags.verbose)
                Log.d("GLOBAL_DatosLocal", "eeror " + error);
        }
    }
    private boolean hasParadasFile () {

        String url = context.getFilesDir().getAbsolutePath() + File.separator + "paradas.json";
        if (Flags.verbose)
            Log.d("GLOBAL_DatosLocal", "ComprobarExisteFicheros to get asset file list " + url);

        File f = new File(url);
        if (f.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * In the shown code only Paradas entries are queued, so the concession branch is reached only
     * if such entries are added.
     */
    private String fileNameFor(CacheEntry entry) {
        switch (entry.type) {
            case Paradas:
                return "paradas.json";
            case Concesion:
                return entry.code + ".json";
            default:
                return null;
        }
    }


    /**
     * Returns null for any kind without a case.
     */
    private String urlFor(CacheEntry entry) {
        String url = null;
        switch (entry.type) {
            case Paradas:
                url = ApiUrls.paradasUrl();
                break;
            case Concesion:
                url = ApiUrls.concesionUrl(entry.code);
                break;
        }
        return url;
    }

    /**
     * Expects {"prdas":[{"id","txt","lat","lon","pc":[...]}]}. Stops with no translation for the
     * device language are skipped, and a missing key throws and aborts the whole list. Each stop's
     * concession map is keyed by commercial code, with a placeholder Concesion per key, so a
     * repeated code collapses into one entry.
     */
    private ArrayList<Parada> parseParadas(JSONObject jsonObjectParadas) throws JSONException {
        if (jsonObjectParadas == null) return null;
        final JSONArray jsonParadas = jsonObjectParadas.getJSONArray("prdas");
        final ArrayList<Parada> listaParadas = new ArrayList<>();
        final AppUtils appUtils = new AppUtils();
        final String idioma =  Locale.getDefault().getLanguage();

        for (int i=0;i<jsonParadas.length();i++) {
            final JSONObject jsonParada = jsonParadas.getJSONObject(i);
            // The translated name is taken from index 0 of the matching array.
            final JSONArray arrayNombreIdioma = appUtils.findTranslation(jsonParada.getJSONArray("txt"), idioma);
            if (arrayNombreIdioma == null) continue;
            final Parada parada = new Parada();
            parada.codigoParada = jsonParada.getString("id");
            parada.nombreParada = arrayNombreIdioma.getString(0);
            parada.lat = Double.parseDouble(jsonParada.getString("lat"));
            parada.lon = Double.parseDouble(jsonParada.getString("lon"));

            parada.listadoConcesiones = new LinkedHashMap<>();
            final JSONArray jsonArrayConcesiones = jsonParada.getJSONArray("pc");

            for (int j=0;j<jsonArrayConcesiones.length();j++) {
                final Concesion concesion = new Concesion();
                concesion.comercialConcesion = jsonArrayConcesiones.getString(j);
                parada.listadoConcesiones.put(jsonArrayConcesiones.getString(j), concesion);
            }
            listaParadas.add(parada);
        }

        if (Flags.verbose)
            Log.d("datos", "MarcadorData_CargaParadas(). Marcadores: " + listaParadas.size());
        return  listaParadas;
    }
    /**
     * Compares the stored cache version, as a long, with the built-in version string. When the
     * built-in value is larger, it deletes the stops and bundled concession files, clears both
     * imported flags and resets all three versions to built-in values. A null or non-numeric
     * stored version throws NumberFormatException, which is caught, so nothing is reset.
     */
    private void checkAppVersion () {
        if (Flags.verbose)
            Log.d("GLOBAL_DatosLocal", "ComprobarActualizacionAplicacion ");

        long cVersionActual = 0, cVersionDisco = 0;

        try {
            cVersionDisco = Long.parseLong(prefs.getCacheVersion());
            cVersionActual = Long.parseLong("200103091135");

            if ( cVersionActual > cVersionDisco) {
                if (Flags.verbose)
                    Log.d("GLOBAL_DatosLocal", "ComprobarActualizacionAplicacion Version nueva App: disco: " + cVersionDisco
                            + " app: " + cVersionActual);
                deleteFile("paradas.json");
                deleteAllConcesiones();
                prefs.setStopsCacheImported(false);
                prefs.setConcesionesCacheImported(false);
                prefs.setCacheVersion("200103091135");
                prefs.setStopsCacheVersion("200103091135");
                prefs.setConcesionesCacheVersion("190830131838");
                prefs.save();
            }
        } catch (NumberFormatException nfe) {
            System.out.println("NumberFormatException: " + nfe.getMessage());
        }

    }
    /**
     * The names come from the bundled lineas.json asset, so only concessions listed there are
     * deleted; files for other ids stay.
     */
    private void deleteAllConcesiones () {
            if (Flags.verbose)
              Log.d("GLOBAL_DatosLocal", "EliminarTodasLasConcesiones");

            String ficheroLineas = "lineas.json";
        String sLineas =  this.readFile(ficheroLineas, true);

        ArrayList<Concesion> listaConcesiones;
        if(sLineas != null) {
            listaConcesiones = Convert_lineasjson2lineas.ConvertConcesiones2ArrayConcesiones(sLineas);

            int nNumConces = listaConcesiones != null? listaConcesiones.size(): 0;
            for (int i = 0; i < nNumConces; i++) {
                deleteFile(listaConcesiones.get(i).comercialConcesion +".json");
            }
        }

    }

    /**
     * Downloads one queued entry and writes the response body as the entry's file. On success it
     * removes the head and continues the queue. On failure it turns the cache off and reports
     * ready, leaving the rest of the queue unprocessed and the stops not loaded.
     */
    private void updateCache(final CacheEntry entry) {

        final String url = urlFor(entry);

        if (Flags.verbose)
            Log.d("GLOBAL_DatosLocal", "ActualizarCache " + url);
        final ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (Flags.verbose)
                    Log.d("GLOBAL_DatosLocal", "cache " + response.toString());
                writeFile(response.toString(), fileNameFor(entry));
                // tell download complete
                if (entry.type == CacheEntry.EntryKind.Paradas) {
                    // The stops version is recorded only now, so an interrupted download is
                    // retried on the next init.
                    prefs.setStopsCacheVersion(entry.version);
                    prefs.save();
                }
                pendingDownloads.remove(0);
                processNextDownload();
            }

        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                request.logError(e);
                if (Flags.verbose)
                    Log.d("GLOBAL_DatosLocal", "onErrorResponse  " + e);
                useCache = false;
                if (listener != null) listener.onLocalDataReady();
            }
        });

        request.sendGet(context, tag, false);
    }


}
