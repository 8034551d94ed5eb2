/*
 * Helpers for dialogs, the soft keyboard and formatting, reached through one lazily created
 * instance. Loading dialogs are built on demand, and the latest one is kept so hideLoading can
 * close it from code that never got a reference to it. Question dialogs report the pressed button
 * to a DialogListener together with an id the caller chooses. The list dialog reports the chosen
 * index through the same interface.
 */
package com.taltaro.cityss.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.taltaro.globalsu.globalapp.R;

// The app's dialogs: loading indicator, messages and questions, and the soft keyboard
public class DialogManager {

	// Result of a question dialog: 1 for the positive button, 2 for the negative one
	public interface DialogListener {
		/**
		 * showListDialog passes the chosen list index as the result, not 1 or 2.
		 */
		void onDialogResult(int dialogId, int result);
	}

	public static class LoadingDialog {
		public final Dialog dialog;

		LoadingDialog(Context context) {
			ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.cargando));
			// Cancelable, so the back button closes it as well as dismiss.
			progressDialog.setCancelable(true);
			dialog = progressDialog;
		}

		public void show() {
			// Both show and dismiss check isShowing, so repeated calls do nothing extra.
			if (!dialog.isShowing()) dialog.show();
		}

		public void dismiss() {
			if (dialog.isShowing()) dialog.dismiss();
		}
	}

	private static DialogManager instance;
	private LoadingDialog lastLoadingDialog;

	/**
	 * Created on the first call and reused for every later one.
	 */
	public static DialogManager getInstance() {
		if (instance == null) {
			instance = new DialogManager();
		}
		return instance;
	}

	public LoadingDialog createLoadingDialog(Context context) {
		// Replaces the previous reference, so hideLoading reaches only the newest dialog; earlier
		// ones must be dismissed by whoever holds them.
		lastLoadingDialog = new LoadingDialog(context);
		return lastLoadingDialog;
	}

	// Hides the last loading dialog made here
	public void hideLoading(Context context) {
		if (lastLoadingDialog != null) lastLoadingDialog.dismiss();
	}

	public void showDialog(String title, String message, String positive, String negative, int icon, final int dialogId,
			Context context, final DialogListener listener) {
		// Not cancelable, so it closes through its buttons, each of which reports to the listener
		// when there is one.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false);
		// An icon of 0 means no icon.
		if (icon != 0) builder.setIcon(icon);
		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) listener.onDialogResult(dialogId, 1);
			}
		});
		// A null negative text gives a dialog with a single button.
		if (negative != null) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) listener.onDialogResult(dialogId, 2);
				}
			});
		}
		builder.show();
	}

	public void showAlert(String title, String message, Context context) {
		// Id 0 and no listener: the dialog only informs.
		showDialog(title, message, context.getString(R.string.Aceptar), null, 0, 0, context, null);
	}

	public void showMessage(String message, Context context) {
		showDialog(null, message, context.getString(R.string.Aceptar), null, 0, 0, context, null);
	}

	public void showErrorDialog(Context context) {
		showAlert(context.getString(R.string.error_titulo), context.getString(R.string.error_generico_servidor), context);
	}

	public void hideKeyboard(Context context, View view) {
		if (view == null) return;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void showKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput toggles, so a keyboard that is already shown is hidden instead.
		if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public float dpToPx(int dp, Resources resources) {
		// Example: 16 dp at a display density of 2.0 gives 32.0 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}

	// "yyyy-MM-dd HH:mm:ss" from the server as "dd/MM/yyyy HH:mm"
	public String formatDate(String fecha) {
		// Null gives an empty text; a text that does not match the server pattern is returned
		// unchanged.
		if (fecha == null) return "";
		try {
			java.util.Date date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH).parse(fecha);
			return new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.ENGLISH).format(date);
		} catch (java.text.ParseException e) {
			return fecha;
		}
	}

	// An amount from the server ("25.0", "1.70") in euros: "25,00 €"
	public String formatAmount(String importe) {
		if (importe == null) return "";
		try {
			// Commas become dots first, so "1,7" and "1.70" both give "1,70 €"; the Spanish locale
			// writes the decimal comma. Text that is not a number is returned unchanged.
			return String.format(new java.util.Locale("es", "ES"), "%.2f €", Double.parseDouble(importe.replace(",", ".")));
		} catch (NumberFormatException e) {
			return importe;
		}
	}

	// The wallet balance, with a smaller euro sign
	public android.text.SpannableString formatSaldo(String saldo) {
		android.text.SpannableString text = new android.text.SpannableString(formatAmount(saldo));
		// Shrinks the last character to 60% of the text size; that is the euro sign for a
		// formatted amount, but for text returned unchanged it is whatever the last character is.
		if (text.length() > 1) text.setSpan(new android.text.style.RelativeSizeSpan(0.6f), text.length() - 1, text.length(), 0);
		return text;
	}

	// A list to choose from; the listener gets the index chosen
	public void showListDialog(String title, String[] items, androidx.fragment.app.FragmentManager fragmentManager, final int dialogId,
			final DialogListener listener) {
		com.taltaro.cityss.dialogos.LineaListDialog dialog = new com.taltaro.cityss.dialogos.LineaListDialog(items, title);
		dialog.onElementoSeleccionado = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// The chosen index is passed as the result, along with the caller's dialogId.
				listener.onDialogResult(dialogId, which);
			}
		};
		dialog.show(fragmentManager, "LineaListDialog");
	}
}
