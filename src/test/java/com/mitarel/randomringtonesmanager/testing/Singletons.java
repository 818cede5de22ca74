/*
 * Clears, by reflection, the static fields in which two library singletons cache their instance,
 * so the next getInstance call builds a fresh one; tests call reset before each run.
 */
package com.mitarel.randomringtonesmanager.testing;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.lang.reflect.Field;

/**
 * Test helper: library singletons that Robolectric does not reset between tests. LocalBroadcastManager
 * would keep an earlier test's application. Material's SnackbarManager would keep an earlier test's
 * snackbar as the current one; a new snackbar then waits behind it, held only by a weak reference,
 * and a garbage collection at that moment drops it.
 */
public final class Singletons {
    private Singletons() {
    }

    public static void reset() throws ReflectiveOperationException {
        // Each entry is "class#field". Material's class is named only as a string and looked up at
        // run time, and a renamed field throws NoSuchFieldException out of reset.
        for (String singleton : new String[]{
                LocalBroadcastManager.class.getName() + "#mInstance",
                "com.google.android.material.snackbar.SnackbarManager#snackbarManager"}) {
            Field instance = Class.forName(singleton.split("#")[0])
                    .getDeclaredField(singleton.split("#")[1]);
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
