package com.taltaro.cityss.util;

import android.content.Context;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.globalsu.globalapp.R;

// What a screen does when the server no longer accepts the session (HTTP 401)
public class SessionManager {

	// The screen closes itself
	public interface SessionListener {
		void goBack();
	}

	private static SessionManager instance;

	public static SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	// Forgets the session and tells the user; then the screen closes and the sign-in screen opens
	public void handleSessionExpired(Context context, final SessionListener listener) {
		MyApplication.state.usuario.token = null;
		DialogManager.getInstance().showDialog(context.getString(R.string.sesion_caducada_titulo), context.getString(R.string.sesion_caducada),
				context.getString(R.string.Aceptar), null, 0, 1, context, new DialogManager.DialogListener() {
					@Override
					public void onDialogResult(int dialogId, int result) {
						listener.goBack();
						ActivityMain.getInstance().updateMenuVisibility();
						ActivityMain.getInstance().navigate(ActivityMain.Destination.usuario_iniciarSesion, null, null, 0);
					}
				});
	}
}
