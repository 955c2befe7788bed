/*
 * Static helpers for logging, toasts and a device identifier. secureId reads the ANDROID_ID
 * setting, MD5-hashes its bytes and returns the digest as uppercase hex. mLog writes debug lines
 * under LOG_TAG, and lTost and sTost show long or short toasts.
 */
package cc.dratelio.jenerics;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DebagClass {

    public static String LOG_TAG = "myLogs";
    public static String LOG_TAG2 = "myLogs2";

    public static String secureId(Context context){
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String androidOS;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(android_id.getBytes());
            byte[] digest = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Two hex digits a byte, so 0x0A gives "0a" and the result is always 32 characters.
                sb.append(String.format("%02x", digest[i] & 0xFF));
            }
            androidOS = sb.toString();
            // Uppercasing keeps the 32-character length and changes only the letters a to f.
            androidOS = androidOS.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // An empty string is returned when MD5 is unavailable, so callers get no exception
            // from this method.
            androidOS = "";
        }
        return androidOS;
    }

    public static void mLog(String message){
        Log.d(LOG_TAG, message);
    }

    public static void lTost(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }


    public static void sTost(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

}
