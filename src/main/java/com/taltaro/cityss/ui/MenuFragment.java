/*
 * Base fragment with an empty prepararMenu hook and an empty permission-result handler for
 * subclasses.
 */
package com.taltaro.cityss.ui;

import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class MenuFragment extends Fragment {

	public void prepararMenu(Menu menu) {
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	}
}
