/* Stand-in for an unknown third-party start-up initialiser; the library is absent. */
package d.c.b.c.g;

import android.content.Context;

/** The start-up initialiser: does nothing. */
public class a_2 {

    public static void a(Context context) {
    }
}
