// Stand-in for the ping checker library's Ping, written from the SDK's calls.
package com.pingchecker.ping;

import com.pingchecker.event.PingListener;
import com.pingchecker.ping.model.PingResult;
import com.pingchecker.ping.model.UtbPingsStats;
import com.pingchecker.util.error.PingException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Pings a host in rounds until stopped: each round sends the configured number of echo requests
 * one after another (InetAddress.isReachable: ICMP where the process may, else a TCP probe),
 * reports each through {@link PingListener#onResult} and the round's statistics through
 * {@link PingListener#onFinish}; the next round follows after the configured pause.
 */
public final class Ping {

    private static final int TIMEOUT_MILLIS = 2000;

    private ScheduledExecutorService executor;
    private Round current;

    public static Ping newInstance() {
        return new Ping();
    }

    public synchronized void startPing(PingConfiguration configuration, PingListener listener) throws PingException {
        String host = configuration.getHost();
        if (host == null || host.trim().isEmpty()) {
            throw new PingException("No host to ping");
        }
        if (configuration.getPacketCount() < 1) {
            throw new PingException("The packet count must be at least 1, not " + configuration.getPacketCount());
        }
        stopPing();
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Ping");
                thread.setDaemon(true);
                return thread;
            });
        }
        Round round = new Round(configuration, listener);
        long pauseMillis = Math.max(1L, configuration.getPingIntervalInSeconds() * 1000L);
        round.future = executor.scheduleWithFixedDelay(round, 0, pauseMillis, TimeUnit.MILLISECONDS);
        current = round;
    }

    /**
     * Stops the rounds; a round in progress reports nothing more. The pinger can be started again.
     */
    public synchronized void stopPing() {
        if (current != null) {
            current.active = false;
            current.future.cancel(false);
            current = null;
        }
    }

    /**
     * Stops the rounds and frees the pinging thread.
     */
    public synchronized void endPingSession() {
        stopPing();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private static final class Round implements Runnable {

        private final PingConfiguration configuration;
        private final PingListener listener;
        volatile boolean active = true;
        ScheduledFuture<?> future;

        Round(PingConfiguration configuration, PingListener listener) {
            this.configuration = configuration;
            this.listener = listener;
        }

        @Override
        public void run() {
            String host = configuration.getHost().trim();
            int count = configuration.getPacketCount();
            InetAddress address;
            try {
                address = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                address = null;
            }
            List<Double> times = new ArrayList<>();
            for (int sequence = 1; sequence <= count && active; sequence++) {
                boolean reachable = false;
                double millis = 0;
                if (address != null) {
                    long start = System.nanoTime();
                    try {
                        reachable = address.isReachable(TIMEOUT_MILLIS);
                    } catch (IOException e) {
                        reachable = false;
                    }
                    millis = (System.nanoTime() - start) / 1_000_000.0;
                }
                if (!active) {
                    return;
                }
                if (reachable) {
                    times.add(millis);
                }
                listener.onResult(new PingResult(host, sequence, reachable, reachable ? millis : 0));
            }
            if (active) {
                listener.onFinish(statistics(host, count, times));
            }
        }

        private UtbPingsStats statistics(String host, int sent, List<Double> times) {
            int received = times.size();
            double min = 0;
            double max = 0;
            double avg = 0;
            double deviation = 0;
            if (received > 0) {
                min = Double.MAX_VALUE;
                double sum = 0;
                for (double time : times) {
                    min = Math.min(min, time);
                    max = Math.max(max, time);
                    sum += time;
                }
                avg = sum / received;
                double squares = 0;
                for (double time : times) {
                    squares += (time - avg) * (time - avg);
                }
                deviation = Math.sqrt(squares / received);
            }
            double loss = (sent - received) * 100.0 / sent;
            return new UtbPingsStats(sent, received, loss, min, max, avg, deviation, host,
                    configuration.getUtbPingHostType());
        }
    }
}
