/*
 * Builds one ListView row per Google Directions Route, showing the first leg's duration and a
 * strip of icons, one per step of that leg, with a chevron between consecutive steps. Walking
 * steps get a walking icon, transit steps with a short line name and agencies get an inflated line
 * badge, other transit steps on a bus vehicle get a bus marker, and any other step gets a help
 * icon. Icon size comes from the screen width reported by the WindowManager and the step count.
 * While walking the steps it also builds a spoken description that becomes the row's content
 * description.
 */
package com.taltaro.cityss.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taltaro.cityss.lineasjson.googledirections.Leg;
import com.taltaro.cityss.lineasjson.googledirections.Line;
import com.taltaro.cityss.lineasjson.googledirections.Route;
import com.taltaro.cityss.lineasjson.googledirections.Step;
import com.taltaro.cityss.lineasjson.googledirections.TransitDetails;
import com.taltaro.globalsu.globalapp.R;

import java.util.List;

/**
 * <P>
 *     Adaptador para presentar cada una de las obciones de resultado de búsqueda de una ruta.
 * </P>
 * */
class RouteResultAdapter extends BaseAdapter{


    /*Properties*/
    private final Context context;
    /**
     * Indexed directly by list position; getCount is its length.
     */
    private final Route [] routes;
    /**
     * Only used to read the display width in pixels for icon sizing.
     */
    private final WindowManager windowManager;



    /**@param context La actividad en la cual tiene lugar la vista de la ruta result.
     * @param routes Ruta
     * */
    RouteResultAdapter(Context context, Route [] routes, WindowManager windowManager){
        this.context = context;
        this.routes = routes;
        this.windowManager = windowManager;
    }

    @Override
    public int getCount() {
        return this.routes.length;
    }

    @Override
    public Object getItem(int index) {
        return this.routes[index];
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    /**
     * <P>
     *     The adapter holds routes in this file: filarutaresultado.xml
     * </P>
     * */
    class RouteViewHolder{
        /**
         * Stored in the row's tag so a reused row skips findViewById.
         */
        TextView timeText;
        LinearLayout iconsLayout, routeContainer;
    }

    /**
     * Appends a width by height image to the strip, so icons appear in call order.
     */
    private void addIconView(int resId, RouteViewHolder holder, int width, int height){
        ImageView iconView = new ImageView(this.context);
        iconView.setImageResource(resId);
        iconView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        holder.iconsLayout.addView(iconView);
    }

    private void addLineView(RouteViewHolder holder, String text, int width, int height, ViewGroup parent,
                             boolean esGlobalSu, Context context){
        // If no inflater is available the badge is left out and the step shows nothing.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View iconView = inflater.inflate(R.layout.ruta_resultados_custom,parent, false);
        ImageView ivFondo = iconView.findViewById(R.id.ruta_resultados_custom_ivFondo);

        // Blue background when the first agency's name contains "global", ignoring case; the plain
        // border otherwise.
        if (esGlobalSu){
            ivFondo.setBackground(ContextCompat.getDrawable(context, R.drawable.customborderspinnerblue));
        } else {
            ivFondo.setBackground(ContextCompat.getDrawable(context, R.drawable.customborderspinner));
        }

        TextView lineText = iconView.findViewById(R.id.ruta_resultados_custom_textViewComercial);
        lineText.setText(text);
        // Only non-Global badges switch to black text; Global badges keep the layout's text
        // colour.
        if(!esGlobalSu)
            lineText.setTextColor(context.getResources().getColor(android.R.color.black));
        iconView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        holder.iconsLayout.addView(iconView);
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView;
        RouteViewHolder holder;
        String stringTravelModeDescription = "";

        // A new row is built only when no view is passed in for reuse; the context must be an
        // Activity for this cast.
        if (view == null){
            LayoutInflater inflater =
                    ((Activity) this.context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.filarutaresultado, viewGroup, false);
            holder = new RouteViewHolder();
            holder.timeText = rowView.findViewById(R.id.filaRutaTextoTiempo);
            holder.iconsLayout = rowView.findViewById(R.id.filaRutaLayoutImagenes);
            holder.routeContainer = rowView.findViewById(R.id.contenedor_rutas);
            // Formatted with the Route object from getItem and set only when the row is created,
            // not on reuse.
            String description =
                    String.format(this.context.getResources().
                            getString(R.string.accesibilidad_ruta_resultado_listitems), this.getItem(i));
            holder.routeContainer.setContentDescription(description);
            rowView.setTag(holder);
        } else {
            rowView = view;
        }

        //Get the widget information from the existing or recently created view
        holder = (RouteViewHolder) rowView.getTag();

        //desabilito el listview para que no responda clicks ni tampoco trate de obtener un color para
        //pintarse cuando se tenga el focus.
        rowView.setEnabled(false);
        // Width is read fresh on every call and then divided per step count below.
        DisplayMetrics metrics = new DisplayMetrics();
        this.windowManager.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        // a recycled row keeps nothing of the route it showed before
        holder.iconsLayout.removeAllViews();
        // Reset before filling because a reused row still holds the previous route's time and
        // icons.
        holder.timeText.setText("");
        // Only the first leg is shown; a route without legs gets an empty time and no icons.
        List<Leg> legList = routes[i].getLegs();
        if (legList != null && legList.size() > 0) {

            Leg leg = legList.get(0);
            // The duration text is read back from the TextView into the spoken description.
            holder.timeText.setText(leg.getDuration().getText());
            stringTravelModeDescription = stringTravelModeDescription +
                    ". " + this.context.getString(R.string.Duracion) +
                    ": " + holder.timeText.getText();

            List<Step> stepList = leg.getSteps();
            StringBuilder stringTravelModeDescriptionBuilder = new StringBuilder();
            String lineStringPattern = this.context.getString(R.string.LineaBusPlantilla);

            if (stepList != null && stepList.size() > 0) {

                holder.iconsLayout.removeAllViews();
                // With 1 to 4 steps each view is width/(4n), otherwise width/(2n); for a 1080 px
                // screen, 3 steps give 90 px and 6 steps also give 90 px. The n icons plus n-1
                // chevrons thus fill under half the width for short routes and under the full
                // width for long ones.
                if (stepList.size() >= 1 && stepList.size() <= 4)
                    width /= 4 * stepList.size();
                else
                    width /= stepList.size() * 2;

                // Counts steps so the chevron is left off after the last one.
                int position = 0;

                for ( Step step : stepList ){
                    // -1: no icon identified yet, -2: a line view was already added
                    int imageToAdd = -1;
                    String travelMode = step.getTravelMode();
                    // Travel modes are matched exactly as upper-case strings.
                    if ( travelMode.equals("WALKING") ){
                        imageToAdd = R.drawable.ic_directions_walk_black_48dp;
                        //Accesibilidad
                        stringTravelModeDescriptionBuilder.
                                append(this.context.getString(R.string.Caminar)).append(". ");
                    } else if( travelMode.equals("TRANSIT") ){
                        TransitDetails transitDetails = step.getTransitDetails();
                        if( transitDetails != null ){
                            Line line = transitDetails.getLine();
                            if ( line != null ){
                                String lineString = line.getShortName();
                                // A badge needs both a short name and an agency list, since the
                                // first agency's name picks its colour.
                                if ( lineString != null && line.getAgencies() != null){
                                    // -2 marks that the badge is already in the strip, so no icon
                                    // is added for this step later.
                                    imageToAdd = -2;
                                    //Accesibilidad
                                    stringTravelModeDescriptionBuilder.
                                            append(String.
                                                    format(lineStringPattern, lineString)).append(". ");
                                    // The badge is square, width by width, like the icons.
                                    addLineView(holder, lineString, width, width, viewGroup,
                                            line.getAgencies().get(0).getName().
                                                    toLowerCase().contains("Global".toLowerCase()), context);
                                }

                                // Reached only when no badge was added; the vehicle type is
                                // compared upper-cased, so "bus" and "Bus" both match.
                                if (imageToAdd == -1 && imageToAdd != -2){
                                    if ( transitDetails.getLine().getVehicle() != null &&
                                            transitDetails.getLine().getVehicle().getType().
                                                    toUpperCase().equals("BUS")){
                                        //Si se adiciona una linea imageToAdd no debe ser -1
                                        imageToAdd = R.drawable.markerguagua;
                                        //Accesibilidad
                                        stringTravelModeDescriptionBuilder.
                                                append(this.context.getString(R.string.Bus)).
                                                append(". ");
                                    }
                                }

                            }
                        }
                    }
                    //Significa que no hubo ninguna thing que adicionar
                    if (imageToAdd == -1) {
                        //ic_help_black_24dp as a icon
                        imageToAdd = R.drawable.ic_help_black_24dp;
                    }

                    // Skipped for -2 because the badge already stands for this step.
                    if (imageToAdd != -2)
                        addIconView(imageToAdd, holder, width, width);
                    // For 3 steps this gives icon, chevron, icon, chevron, icon.
                    if(position < stepList.size() - 1) {
                        addIconView(R.drawable.ic_chevron_right_black_24dp, holder, width, width);
                    }
                    position++;
                }
            }
            // The description ends up as ". <Duracion>: <duration>. " followed by one phrase per
            // recognised step; unrecognised steps add nothing to it.
            stringTravelModeDescription = stringTravelModeDescription +
                    ". " + stringTravelModeDescriptionBuilder.toString();
        }
        //Accesibilidad
        rowView.setContentDescription(stringTravelModeDescription);
        // Rows for routes without legs keep an empty content description.
        return rowView;
    }
}
