/*
 * Reads the www/twitter.html asset as text and replaces every [TWITTERUSER] placeholder with a
 * fixed account name.
 */
package com.taltaro.cityss.fragments.web;

import android.content.Context;

import com.taltaro.cityss.util.AssetTextReader;

class TwitterHtmlLoader {

    String loadHtml(Context context) {
        String plantilla = new AssetTextReader().read(context, "www/twitter.html");
        plantilla = plantilla.replace("[TWITTERUSER]", "lineas_ejemplo");
        return plantilla;
    }
}
