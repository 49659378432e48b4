package jp.co.telvezo.smartfield.multiEndpoint;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * The device's CPU, read from the kernel's files.
 */
public class CpuInfo {
    private static final String TAG = CpuInfo.class.getSimpleName();

    private static final String CPU_DIR = "/sys/devices/system/cpu";
    private static final Pattern CPU_NAME = Pattern.compile("cpu[0-9]+");
    /** Used for a core whose clock can't be read. */
    private static final int DEFAULT_FREQUENCY_MHZ = 1000;

    /**
     * The sum of every core's maximum clock in GHz, rounded down: for example 4 cores at 1.5 GHz
     * give 6 and 8 cores at 2.0 GHz give 16. VideoPerformance maps it to video limits.
     */
    public static int computePerformanceScore() {
        final int cores = getNumberOfCores();
        int totalMHz = 0;
        for (int i = 0; i < cores; i++) {
            totalMHz += getMaxFrequencyMHz(i);
        }
        final int score = totalMHz / 1000;
        Log.d(TAG, String.format("cores: %d, total: %d MHz, score: %d", cores, totalMHz, score));
        return score;
    }

    /**
     * The cores the kernel knows (cpu0, cpu1, ...), online or not; the number the VM sees when the
     * folder can't be read.
     */
    private static int getNumberOfCores() {
        final File[] files = new File(CPU_DIR).listFiles();
        int count = 0;
        if (files != null) {
            for (File file : files) {
                if (CPU_NAME.matcher(file.getName()).matches()) {
                    count++;
                }
            }
        }
        return count > 0 ? count : Runtime.getRuntime().availableProcessors();
    }

    /**
     * cpufreq's maximum (in kHz) of the core; else the clock that /proc/cpuinfo states for the
     * first core; else DEFAULT_FREQUENCY_MHZ.
     */
    private static int getMaxFrequencyMHz(int core) {
        final String maxFreq = readFirstLine(new File(CPU_DIR + "/cpu" + core + "/cpufreq/cpuinfo_max_freq"));
        if (maxFreq != null) {
            try {
                return Integer.parseInt(maxFreq.trim()) / 1000;
            } catch (NumberFormatException e) {
                Log.w(TAG, "unexpected cpuinfo_max_freq: " + maxFreq);
            }
        }
        final int stated = getStatedFrequencyMHz();
        return stated > 0 ? stated : DEFAULT_FREQUENCY_MHZ;
    }

    private static int getStatedFrequencyMHz() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("cpu MHz")) {
                    final int colon = line.indexOf(':');
                    if (colon >= 0) {
                        return (int) Double.parseDouble(line.substring(colon + 1).trim());
                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            Log.w(TAG, "failed to read /proc/cpuinfo: " + e.getMessage());
        }
        return 0;
    }

    private static String readFirstLine(File file) {
        if (!file.canRead()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
