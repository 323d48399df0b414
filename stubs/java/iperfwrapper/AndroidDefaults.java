// Stand-in for the iperf wrapper library's AndroidDefaults, written from the SDK's calls.
package iperfwrapper;

import android.content.Context;

import java.io.File;

/**
 * Settings taken from the app: its cache folder, where a log file named without a folder goes.
 */
public final class AndroidDefaults {

    private final File directory;

    public AndroidDefaults(Context context) {
        this.directory = context.getCacheDir();
    }

    File getDirectory() {
        return directory;
    }
}
