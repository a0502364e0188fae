/*
 * At application start, after the base setup, reads an asset, joins its lines, passes the text
 * through OooO0OO, parses it as a JSON array and fills the singleton's list, then registers
 * lifecycle callbacks.
 */
package rm.aa.adremover;

import OooOO0.OooO00o_2;

import android.text.TextUtils;
import android.util.Log;

import com.lorvavex.singbus.App;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;

public class RMApplication extends App {
    @Override
    public final void onCreate() {
        super.onCreate();
        OooO00o_2 instance = OooO00o_2.OooO00o();
        instance.getClass();
        try {
            // Read the asset, decode it and add each JSON array entry to the shared list
            String str = OooO00o.OooO00o_2.OooO0OO("", "");
            InputStream open = getAssets().open(str);
            StringBuffer buffer = new StringBuffer();
            if (open != null) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(open));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    // Lines are joined without separators, so line breaks in the asset never reach
                    // the parser.
                    buffer.append(readLine);
                }
                open.close();
            }
            // An empty asset skips parsing and leaves the list unchanged.
            if (!TextUtils.isEmpty(buffer.toString())) {
                JSONArray jSONArray = new JSONArray(OooO00o.OooO00o_2.OooO0OO(buffer.toString(), OooO00o.OooO00o_2.OooO0OO("", "")));
                for (int i = 0; i < jSONArray.length(); i++) {
                    instance.OooO00o.add(jSONArray.getString(i));
                }
            }
        } catch (Exception e) {
            // A missing asset or malformed JSON is logged and swallowed, so startup continues, and
            // entries already added stay in the list.
            Log.w(OooO00o.OooO00o_2.OooO0OO("", ""), OooO00o.OooO00o_2.OooO0OO("", "") + e);
            e.printStackTrace();
        }
        // This runs after the catch, so callbacks are registered whether or not loading succeeded.
        registerActivityLifecycleCallbacks(new OooO.OooO00o_2());
    }
}
