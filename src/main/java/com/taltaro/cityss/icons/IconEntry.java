/*
 * Immutable pairing of a drawable resource id with a label; a null id is replaced by one fixed
 * default drawable, so iconRes is never null.
 */
package com.taltaro.cityss.icons;

import com.taltaro.globalsu.globalapp.R;

public class IconEntry {
    public final Integer iconRes;
    public final String label;

    public IconEntry(Integer iconRes, String label) {
        if (iconRes == null) {
            iconRes = R.drawable.lineaxx;
        }
        this.iconRes = iconRes;
        this.label = label;
    }
}
