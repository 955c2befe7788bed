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

    /**
     * Returns the MD5 of ANDROID_ID as uppercase hex, or "" if MD5 is unavailable. The string
     * bytes use the platform default charset.
     */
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
                // The & 0xFF stops negative bytes from sign-extending, so 0xF0 gives "f0" and not
                // "fffffff0". Leading zeros are dropped, so 0x0A gives "a", and the result can be
                // shorter than 32 characters.
                sb.append(Integer.toHexString(digest[i] & 0xFF));
            }
            androidOS = sb.toString();
            androidOS = androidOS.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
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
