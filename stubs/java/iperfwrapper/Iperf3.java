// Stand-in for the iperf wrapper library's Iperf3, written from the SDK's calls.
package iperfwrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A TCP throughput test in the manner of an iperf3 client: opens the given number of parallel
 * connections to host and port, sends on them (or, reversed, receives from them) for the given
 * time, and writes the measured throughput to the log file, as JSON under "end" ("sum_received"
 * when reversed, "sum_sent" otherwise) or as a text summary. No iperf3 control exchange is done:
 * the server end only has to accept the connections and send or read data.
 */
public final class Iperf3 {

    private static final int BUFFER_SIZE = 128 * 1024;
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    private boolean allocated;
    private boolean logError;
    private File directory;
    private char role;
    private String hostname;
    private int port;
    private int durationInSeconds;
    private int numberOfStreams;
    private boolean reverse;
    private String logfile;
    private boolean outputJson;
    private final List<Socket> sockets = new ArrayList<>();

    /**
     * Starts a new test with the iperf3 defaults: port 5201, 10 seconds, one stream, sending.
     */
    public Iperf3 newTest() {
        freeTest();
        allocated = true;
        logError = false;
        directory = null;
        role = 0;
        hostname = null;
        port = 5201;
        durationInSeconds = 10;
        numberOfStreams = 1;
        reverse = false;
        logfile = null;
        outputJson = false;
        return this;
    }

    /**
     * A failed run also writes its error to the log, not only to the thrown exception.
     */
    public Iperf3 logError() {
        logError = true;
        return this;
    }

    public Iperf3 defaults(AndroidDefaults defaults) {
        directory = defaults.getDirectory();
        return this;
    }

    /**
     * 'c' for a client; only client runs are offered.
     */
    public Iperf3 testRole(char role) {
        this.role = role;
        return this;
    }

    public Iperf3 hostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public Iperf3 port(int port) {
        this.port = port;
        return this;
    }

    public Iperf3 durationInSeconds(int durationInSeconds) {
        this.durationInSeconds = durationInSeconds;
        return this;
    }

    public Iperf3 numberOfStreams(int numberOfStreams) {
        this.numberOfStreams = numberOfStreams;
        return this;
    }

    /**
     * Reversed, the server sends and this client receives.
     */
    public Iperf3 reverse(boolean reverse) {
        this.reverse = reverse;
        return this;
    }

    /**
     * Where the results go; a name without a folder is placed in the defaults' folder. Without a
     * log file the results go to standard output.
     */
    public Iperf3 logfile(String logfile) {
        this.logfile = logfile;
        return this;
    }

    public Iperf3 outputJson(boolean outputJson) {
        this.outputJson = outputJson;
        return this;
    }

    /**
     * Runs the test to its end (blocking) and writes the results.
     */
    public Iperf3 runClient() throws IperfException {
        if (!allocated) {
            throw new IperfException("No test: call newTest() first");
        }
        if (role != 'c') {
            throw fail("The test role is not client ('c')");
        }
        if (hostname == null || hostname.isEmpty()) {
            throw fail("No server host name");
        }
        if (port < 1 || port > 65535 || durationInSeconds < 1 || numberOfStreams < 1) {
            throw fail("Bad port, duration or number of streams");
        }
        try {
            for (int i = 0; i < numberOfStreams; i++) {
                Socket socket = new Socket();
                synchronized (sockets) {
                    sockets.add(socket);
                }
                socket.connect(new InetSocketAddress(hostname, port), CONNECT_TIMEOUT_MILLIS);
            }
        } catch (IOException e) {
            closeSockets();
            throw fail("Unable to connect to server " + hostname + ":" + port + ": " + e.getMessage(), e);
        }

        AtomicLong bytes = new AtomicLong();
        long start = System.nanoTime();
        long deadline = start + TimeUnit.SECONDS.toNanos(durationInSeconds);
        ExecutorService streams = Executors.newFixedThreadPool(numberOfStreams);
        List<Socket> connected;
        synchronized (sockets) {
            connected = new ArrayList<>(sockets);
        }
        for (Socket socket : connected) {
            streams.execute(() -> transfer(socket, deadline, bytes));
        }
        streams.shutdown();
        try {
            streams.awaitTermination(durationInSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Closing the sockets ends any read or write still blocked at the deadline.
        closeSockets();
        try {
            streams.awaitTermination(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long end = Math.min(System.nanoTime(), deadline);
        double seconds = Math.max(1e-9, (end - start) / 1e9);
        writeResults(bytes.get(), seconds);
        return this;
    }

    private void transfer(Socket socket, long deadline, AtomicLong bytes) {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            if (reverse) {
                InputStream in = socket.getInputStream();
                while (true) {
                    long left = deadline - System.nanoTime();
                    if (left <= 0) {
                        return;
                    }
                    socket.setSoTimeout((int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(left)));
                    int read = in.read(buffer);
                    if (read < 0) {
                        return;
                    }
                    bytes.addAndGet(read);
                }
            } else {
                OutputStream out = socket.getOutputStream();
                while (System.nanoTime() < deadline) {
                    out.write(buffer);
                    bytes.addAndGet(buffer.length);
                }
            }
        } catch (IOException e) {
            // The stream ended: timed out at the deadline, closed by either side, or reset.
        }
    }

    private void writeResults(long bytes, double seconds) throws IperfException {
        double bitsPerSecond = bytes * 8 / seconds;
        String text;
        if (outputJson) {
            try {
                JSONObject sum = new JSONObject()
                        .put("start", 0)
                        .put("end", seconds)
                        .put("seconds", seconds)
                        .put("bytes", bytes)
                        .put("bits_per_second", bitsPerSecond);
                JSONObject startInfo = new JSONObject()
                        .put("connecting_to", new JSONObject().put("host", hostname).put("port", port))
                        .put("test_start", new JSONObject()
                                .put("protocol", "TCP")
                                .put("num_streams", numberOfStreams)
                                .put("duration", durationInSeconds)
                                .put("reverse", reverse ? 1 : 0));
                JSONObject endInfo = new JSONObject().put(reverse ? "sum_received" : "sum_sent", sum);
                text = new JSONObject().put("start", startInfo).put("end", endInfo).toString(2) + "\n";
            } catch (JSONException e) {
                throw fail("Cannot write the results: " + e.getMessage(), e);
            }
        } else {
            text = String.format(Locale.US, "Connecting to host %s, port %d%s%n"
                            + "[SUM]   0.00-%.2f  sec  %d Bytes  %.0f bits/sec  %s%n",
                    hostname, port, reverse ? " (reverse mode)" : "",
                    seconds, bytes, bitsPerSecond, reverse ? "receiver" : "sender");
        }
        try {
            write(text);
        } catch (IOException e) {
            throw new IperfException("Cannot write the log file " + logfile + ": " + e.getMessage(), e);
        }
    }

    private void write(String text) throws IOException {
        if (logfile == null) {
            System.out.print(text);
            System.out.flush();
            return;
        }
        File file = new File(logfile);
        if (!file.isAbsolute() && file.getParent() == null && directory != null) {
            file = new File(directory, logfile);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text);
        }
    }

    private IperfException fail(String message) {
        return fail(message, null);
    }

    private IperfException fail(String message, Throwable cause) {
        if (logError) {
            try {
                write(outputJson ? new JSONObject().put("error", message).toString(2) + "\n"
                        : "iperf3: error - " + message + "\n");
            } catch (IOException | JSONException ignored) {
                // The exception below still carries the error.
            }
        }
        return new IperfException(message, cause);
    }

    private void closeSockets() {
        synchronized (sockets) {
            for (Socket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // Already closed or broken; nothing more to release.
                }
            }
            sockets.clear();
        }
    }

    /**
     * Releases the test and any connection still open.
     */
    public void freeTest() {
        closeSockets();
        allocated = false;
    }
}
