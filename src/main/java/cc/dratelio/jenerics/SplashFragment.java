/*
 * Inflates the splash layout and shows a message whose string resource id the caller passes in the
 * "strSplash" int argument. If there are no arguments, or the key is missing, no_load_base is
 * shown.
 */
package cc.dratelio.jenerics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Заставка
 */
public class SplashFragment extends Fragment {
    public final static String SPLTEXT = "spltext";
    public static SplashFragment contx;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.splash,
                container, false);
        // Default used when the fragment was created without arguments; getInt falls back to the
        // same id when the key is absent.
        int strText = R.string.no_load_base;
        Bundle args = getArguments();

        if (args != null) {
            strText = args.getInt("strSplash",
                    R.string.no_load_base);
        }

        TextView textsplash = (TextView) view.findViewById(R.id.textsplash);
        textsplash.setText(strText);

        return view;
    }
}
