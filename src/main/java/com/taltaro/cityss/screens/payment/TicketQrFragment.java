/*
 * Shows a purchased ticket as a QR code with its route, purchase date, owner details and a
 * countdown to expiry, read from fragment arguments and the app's user state. While the view
 * exists, the window is marked secure and, if current brightness is low, forced to full;
 * onDestroyView undoes both, stops the timer and cancels pending requests. Every ten seconds of
 * countdown the fragment asks the server for the ticket's status. The getEstado flag is cleared
 * before each request and set again only when the server reports state 1. A failed request marks
 * the ticket invalid and offers a retry dialog.
 */
package com.taltaro.cityss.screens.payment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.movimientos.Ticket;
import com.taltaro.cityss.network.ApiRequest;
import com.taltaro.cityss.network.ApiUrls;
import com.taltaro.cityss.network.VolleyManager;
import com.taltaro.cityss.util.DialogManager;
import com.taltaro.cityss.util.SessionManager;
import com.taltaro.globalsu.globalapp.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TicketQrFragment extends Fragment implements SessionManager.SessionListener, DialogManager.DialogListener {

    private FragmentActivity activity;
    private Context context;

    /**
     * Tag attached to every Volley request from this screen, so cancelAll with it drops only these
     * requests.
     */
    private final String logTag = TicketQrFragment.class.getName();

    private CountDownTimer countDownTimer;

    private TextView tvCountdown;
    /**
     * Ensures the countdown turns red once rather than on every tick.
     */
    private boolean mostrado = false;

    private ImageView ivInvalid;

    private String ticketNumber;

    private String ticketDestination;
    private String ticketOrigin;
    private String purchaseDate;
    private String qrText;

    /**
     * Remaining countdown time in milliseconds, derived from the arguments in onCreateView.
     */
    private long milis;
    /**
     * Polling gate: true lets the next ten-second status check run; false while a request is in
     * flight or after a failure or a state other than 1.
     */
    private boolean getEstado = true;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this.getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.activity_qr, container, false);
        TextView tvdireccion;

        if (getArguments() != null) {
            ticketOrigin = getArguments().getString("EXTRA_TICKET_ORIGEN");
            ticketDestination = getArguments().getString("EXTRA_TICKET_DESTINO");
            purchaseDate = getArguments().getString("EXTRA_TICKET_GENERADO");
            // The card code arrives as an int and is shown and sent to the server as its decimal
            // string; when absent, getInt gives 0, so "0".
            ticketNumber = String.valueOf(getArguments().getInt("EXTRA_TICKET_CODIGO_TARJETA"));

            qrText = getArguments().getString("EXTRA_TICKET_QR");
            milis = getArguments().getLong("EXTRA_TICKET_TIEMPO");
            // The value is multiplied by 1000, so it is read as seconds: 300 becomes 300000 ms.
            milis *= 1000;
            // The countdown ends at the same moment when the view is made again
            if (!getArguments().containsKey("EXTRA_TICKET_FIN"))
                getArguments().putLong("EXTRA_TICKET_FIN", SystemClock.elapsedRealtime() + milis);
            // Remaining time is the stored deadline minus now. With 300000 ms first shown at
            // elapsed time 1000000, the deadline is 1300000, and a view rebuilt at 1100000 gets
            // 200000 ms. Without arguments, milis stays 0.
            milis = getArguments().getLong("EXTRA_TICKET_FIN") - SystemClock.elapsedRealtime();
        }

        // Keeps formatDate from receiving null when the date argument is absent.
        if (purchaseDate == null) purchaseDate = "";

        // FLAG_SECURE blocks screenshots of the QR and its display on non-secure screens while
        // this view exists.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        raise_brightness();

        ImageView iv = root.findViewById(R.id.QR_Image);

        tvdireccion = root.findViewById(R.id.origen_destinoQR);
        String direccion = ticketOrigin + " - " + ticketDestination;
        tvdireccion.setText(direccion);


        TextView tvFechaCompra = root.findViewById(R.id.fecha_compra);
        tvFechaCompra.setText(DialogManager.getInstance().formatDate(purchaseDate));

        TextView nombrePropietario = root.findViewById(R.id.nombre_propietario);
        nombrePropietario.setText(MyApplication.state.usuario.nif);

        TextView numeroTelefono = root.findViewById(R.id.tlf);
        /* Localizamos el view que tiene el numero */
        numeroTelefono.setText(MyApplication.state.usuario.telefono);

        TextView numeroTicket = root.findViewById(R.id.numero_ticket);
        numeroTicket.setText(ticketNumber);

        tvCountdown = root.findViewById(R.id.activityQR_tvContador);
        ivInvalid = root.findViewById(R.id.activityQR_imInvalid);

        // Ticks every second; with a remaining time of zero or less the timer calls onFinish at
        // once, so an already expired ticket shows as invalid straight away.
        countDownTimer = new CountDownTimer(milis, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                long seconds = millisUntilFinished / 1000;
                // Polls at each whole multiple of ten seconds left, such as 120 or 50, but not at
                // 0, and only while the gate is open.
                if (getEstado && seconds % 10 == 0 && seconds != 0) {
                    requestTicketStatus(ticketNumber);
                }

                // Shows minutes and seconds within the current hour: 3725000 ms gives 62 - 60 = 2
                // minutes and 3725 - 3720 = 5 seconds, so "02:05".
                final String time = String.format(Locale.ENGLISH, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                tvCountdown.setText(time);
                // Turns the text red once the minute part reaches zero, for example at 59 seconds
                // left.
                if ((TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))) <= 0) {
                    if (!mostrado) {
                        tvCountdown.setTextColor(getResources().getColor(R.color.red));
                        mostrado = true;
                    }
                }
            }

            @Override
            public void onFinish() {
                tvCountdown.setText(getString(R.string.tiempo_por_defecto));
                tvCountdown.setTextColor(getResources().getColor(R.color.red));
                //Muestro tic de caducidad
                ivInvalid.setVisibility(View.VISIBLE);
            }
        };
        countDownTimer.start();

        drawQr(iv, qrText);

        return root;
    }

    // Draws the ticket's QR text as a QR code
    private void drawQr(ImageView iv, String text) {
        // Null or empty QR text leaves the image view as it is.
        if (text == null || text.isEmpty()) return;
        try {
            // The matrix is at least the requested 400 by 400. Pixels are filled row by row, with
            // set cells drawn black: at width 400, cell (3, 2) goes to index 2*400+3 = 803.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++)
                for (int x = 0; x < matrix.getWidth(); x++)
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            iv.setImageBitmap(Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer, returns brightness to the system setting, clears the secure flag and
        // cancels any status request still in flight.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        restore_orig_brightness();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        VolleyManager.getInstance(context).cancelAll(logTag);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.ticket_qr, getString(R.string.titulo_qr));
    }

    private void requestTicketStatus(String mTicket) {
        // Closes the gate before sending so no further tick starts a second request, and cancels
        // any earlier request under the same tag.
        getEstado = false;
        VolleyManager.getInstance(context).cancelAll(logTag);

        // The URL carries the ticket number plus the user's id and session token from app state;
        // the request is a GET with no body, tagged with logTag.
        String url = ApiUrls.getTicketUrl(mTicket, String.valueOf(MyApplication.state.usuario.userID), MyApplication.state.usuario.token);
        final ApiRequest request = new ApiRequest(url);
        request.setResponseListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                TicketQrFragment.this.handleTicketStatus(response);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.logError(error);
                TicketQrFragment.this.showVolleyError(error);
            }
        });
        request.send(Request.Method.GET, null, context, logTag, false);
    }

    private void handleTicketStatus(JSONObject response) {
        final Ticket mInfoTicket = Convert_lineasjson2lineas.InfoTicket(response.toString());
        // A response that does not convert to a Ticket is ignored and leaves polling stopped.
        if (mInfoTicket == null) return;
        // State 1 hides the invalid mark and reopens the gate; any other state shows the mark and
        // leaves polling off.
        if (mInfoTicket.getEstado_ticket() == 1) {
            ivInvalid.setVisibility(View.GONE);
            getEstado = true;
        } else {
            ivInvalid.setVisibility(View.VISIBLE);
        }
    }

    private void showVolleyError(VolleyError error) {
        ivInvalid.setVisibility(View.VISIBLE);
        getEstado = false;
        // HTTP 401 goes to SessionManager's session-expiry handling; any other failure opens a
        // dialog with cancel and retry buttons that reports back to this fragment.
        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
            SessionManager.getInstance().handleSessionExpired(context, this);
        } else {
            DialogManager.getInstance().showDialog(
                    getString(R.string.error_titulo),
                    getString(R.string.error_generico_servidor),
                    getString(R.string.Cancelar),
                    getString(R.string.miLinea_proxparada_reintentarGPS),
                    0, 1, context, this
            );
        }
    }

    @Override
    public void goBack() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
        ActivityMain.getInstance().handleBackPress();
    }

    @Override
    public void onDialogResult(int requestCode, int result) {
        // A result of 2 on request code 1 resends the status request, which reopens polling only
        // if the server then answers with state 1.
        if (requestCode == 1 && result == 2) {
            requestTicketStatus(ticketNumber);
        }
    }

    private void raise_brightness() {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        final int currentBrightness = get_screen_brightness();
        // Full brightness only when the current level is low
        if (currentBrightness * 20 / 100 <= 7) {
            lp.screenBrightness = 1f;
            activity.getWindow().setAttributes(lp);
        }
    }

    private void restore_orig_brightness() {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // A value of -1 hands brightness back to the system preference.
        lp.screenBrightness = -1.0f;
        activity.getWindow().setAttributes(lp);
    }

    private int get_screen_brightness() {
        int brightness = 0;
        try {
            // A missing setting is logged and read as 0, which raise_brightness treats as low.
            brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return brightness;
    }
}
