package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The link handed to the control screen (connectState, deviceName, isBle), the saved devices, and
 * small helpers for images and hex.
 */
public class DeviceUtils {

    /** 0 disconnected, 1 connecting, 2 connected. */
    public static int connectState;
    public static String deviceName;
    public static boolean isBle;

    private static final String PREFS = "saved_devices";

    /** Shows the drawable resource, or fallback when the id is 0. */
    public static void loadImage(Context context, ImageView view, int drawableRes, Drawable fallback) {
        if (drawableRes != 0) {
            view.setImageResource(drawableRes);
        } else {
            view.setImageDrawable(fallback);
        }
    }

    /** Integer.toHexString in upper case, as Bluetooth addresses are written. */
    public static String toHexString(int value) {
        return Integer.toHexString(value).toUpperCase(Locale.ROOT);
    }

    /** Appends the device, moving an address saved before to the end, so the newest is last. */
    public static void saveDevice(Context context, String name, String address) {
        ArrayList<String> names = getSavedNames(context);
        ArrayList<String> addresses = getSavedAddresses(context);
        int old = addresses.indexOf(address);
        if (old >= 0 && old < names.size()) {
            names.remove(old);
            addresses.remove(old);
        }
        names.add(name != null ? name : "");
        addresses.add(address);
        prefs(context).edit().putString("names", new JSONArray(names).toString())
                .putString("addresses", new JSONArray(addresses).toString()).apply();
    }

    public static ArrayList<String> getSavedNames(Context context) {
        return load(context, "names");
    }

    public static ArrayList<String> getSavedAddresses(Context context) {
        return load(context, "addresses");
    }

    private static ArrayList<String> load(Context context, String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (JSONException e) {
            list.clear();
        }
        return list;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
