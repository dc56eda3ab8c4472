package com.melvetor.saudiamedical.Util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.net.URI;
import java.util.Locale;

/**
 * App-wide settings: the language the screens are shown in, and the server the parsers talk to.
 */
public class AppConfig {

    /**
     * Makes the language the default locale and puts it into the context's configuration, so the
     * resources resolved afterwards come out in that language.
     */
    public static void setDefaultLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        // Locale.setDefault changes the default for the whole process, not only this context.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * When the JVM property "server.url" (such as http://localhost:8080) is set, it takes the place
     * of the address's scheme and host and the path is kept; unset, the address stands as it is.
     */
    public static String serverURL(String address) {
        String server = System.getProperty("server.url");
        if (server == null || server.isEmpty()) {
            return address;
        }
        return server.replaceAll("/+$", "") + URI.create(address).getRawPath();
    }
}
