/*
 * Registers the given Context with ServiceRegistry, keyed by the Context class.
 */
package com.mitarel.randomringtonesmanager.injection

import android.content.Context

class AppInjector {
    companion object {
        @JvmStatic
        fun install(context: Context) {
            ServiceRegistry.register(Context::class.java, context)
        }
    }
}
