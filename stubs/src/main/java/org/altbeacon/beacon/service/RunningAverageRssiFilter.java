// Stand-in for AltBeacon's RunningAverageRssiFilter (AltBeacon is not served by the registry),
// written from the app's calls: the mean of the signal strengths heard within the sample expiration.
package org.altbeacon.beacon.service;

import java.util.ArrayDeque;

public class RunningAverageRssiFilter {
    private static long sampleExpirationMilliseconds = 20000;

    private final ArrayDeque<long[]> samples = new ArrayDeque<>();

    public static void setSampleExpirationMilliseconds(long milliseconds) {
        sampleExpirationMilliseconds = milliseconds;
    }

    public synchronized void addMeasurement(int rssi) {
        long now = android.os.SystemClock.elapsedRealtime();
        samples.addLast(new long[] {now, rssi});
        while (samples.size() > 1 && now - samples.peekFirst()[0] > sampleExpirationMilliseconds) {
            samples.removeFirst();
        }
    }

    public synchronized double getAverage() {
        double sum = 0;
        for (long[] sample : samples) {
            sum += sample[1];
        }
        return samples.isEmpty() ? 0 : sum / samples.size();
    }
}
