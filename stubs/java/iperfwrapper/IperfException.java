// Stand-in for the iperf wrapper library's IperfException, written from the SDK's calls.
package iperfwrapper;

/**
 * Thrown when an iperf test cannot be set up or run.
 */
public class IperfException extends Exception {

    public IperfException(String message) {
        super(message);
    }

    public IperfException(String message, Throwable cause) {
        super(message, cause);
    }
}
