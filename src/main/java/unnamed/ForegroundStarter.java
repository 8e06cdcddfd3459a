/*
 * The started service must call startForeground soon, or the system stops it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public final class ForegroundStarter {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
