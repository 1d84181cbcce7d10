// Stand-in for the crash-reporting kit's starter: there is nothing to report to here, so starting
// the kits does nothing.
package a.a.a.a;

import android.content.Context;

public class c {
    public static void a(Context context, Object... kits) {
    }
}
