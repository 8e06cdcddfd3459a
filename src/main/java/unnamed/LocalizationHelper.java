package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Arrays;

/** Tells Dart the device's locales on the localization channel. */
public final class LocalizationHelper {
    public final Context context;
    public final LocaleChannel channel;

    public LocalizationHelper(Context context, LocaleChannel channel) {
        this.context = context;
        this.channel = channel;
    }

    /** Sends each locale as language, country, script and variant, in the system's order. */
    public void sendConfiguration(Configuration configuration) {
        LocaleList locales = configuration.getLocales();
        ArrayList<String> data = new ArrayList<>();
        for (int i = 0; i < locales.size(); i++) {
            data.add(locales.get(i).getLanguage());
            data.add(locales.get(i).getCountry());
            data.add(locales.get(i).getScript());
            data.add(locales.get(i).getVariant());
        }
        channel.messenger.send("flutter/localization", Arrays.asList("setLocale", data), null);
    }
}
