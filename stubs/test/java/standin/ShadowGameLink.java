/*
 * Stand-in for the game's native library (libGameLink.so): GameLink's `native` methods, as a
 * Robolectric shadow. What they are handed is kept in NativeLibrary.
 */
package standin;

import me.gamelink.GameLink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GameLink.class, isInAndroidSdk = false)
public class ShadowGameLink {
    @Implementation
    protected static int setPackageName(String packageName, String dataCacheDir) {
        NativeLibrary.packageName = packageName;
        NativeLibrary.dataCacheDir = dataCacheDir;
        return 0;
    }

    @Implementation
    protected int init() {
        return 0;
    }

    @Implementation
    protected void dispatchJNIEvent(int commandID, long longarg1, long longarg2, String param, String param2, String ukey) {
        NativeLibrary.keep(NativeLibrary.events,
                new NativeLibrary.Event(commandID, longarg1, longarg2, param, param2, ukey), "event");
    }

    @Implementation
    protected void notifyNetworkChanged(int netType) {
        NativeLibrary.keep(NativeLibrary.networkTypes, netType, "network type");
    }
}
