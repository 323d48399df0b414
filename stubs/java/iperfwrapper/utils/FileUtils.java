// Stand-in for the iperf wrapper library's FileUtils, written from the SDK's calls.
package iperfwrapper.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The whole file as UTF-8 text; throws when it cannot be read, for example when it is missing.
     */
    public static String readFileToString(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
