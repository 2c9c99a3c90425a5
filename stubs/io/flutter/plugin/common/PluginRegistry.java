// Stand-in for the Flutter engine's v1 PluginRegistry, which no reachable registry serves: only the members this app calls.
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {
    /** What the v1 engine hands a plugin's registerWith. */
    class Registrar {
        private final Context context;
        private final BinaryMessenger messenger;

        public Registrar(Context context, BinaryMessenger messenger) {
            this.context = context;
            this.messenger = messenger;
        }

        public Context context() {
            return context;
        }

        public BinaryMessenger messenger() {
            return messenger;
        }
    }
}
