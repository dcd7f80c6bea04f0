// Stand-in for the Fabric kit loader, which no registry here serves; crash reporting is an
// outside service: this only keeps the kits it is handed.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Kit[] kits = new Kit[0];

    public static void with(Context context, Kit... given) {
        kits = given;
    }
}
