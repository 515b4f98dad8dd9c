/*
 * Records repeated start and stop readings for named tasks and sums them into one total per task.
 * Readings are plain longs, so the same class measures milliseconds or byte counters depending on
 * what callers pass. Starts and stops are kept in separate per-key lists and matched by index: the
 * i-th stop closes the i-th start. isInTask keeps that pairing by refusing a second start or a
 * stray stop.
 */
package com.melvavik.sdk.payments.Tasks;

import com.melvavik.ono.common.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TaskMeasurement {


    /**
     * Per task key, readings in the order recorded; because of the isInTask guards, a key's start
     * list is never shorter than its stop list and at most one longer.
     */
    private HashMap<String, ArrayList<Long>> startTimes;
    private HashMap<String, ArrayList<Long>> stopTimes;

    private String id;

    private String description;

    public TaskMeasurement(String id, String description) {
        this.startTimes = new HashMap<String, ArrayList<Long>>();
        this.stopTimes = new HashMap<String, ArrayList<Long>>();
        this.id = id;
        this.description = description;
    }

    /**
     * Only keys with an open start get an end reading; stopTask logs and skips the rest, and it
     * only touches stopTimes, so iterating the live key set is fine here.
     */
    public void stopAllTasks(Long endTime) {
        // If a task was not stopped explicitly, stop as of now

        for (String key : this.startTimes.keySet()) {
            stopTask(key, endTime);
        }
    }

    public void clearTasks() {
        // Iterate over a copy, clearTask removes from startTimes
        for (String key : new ArrayList<String>(this.startTimes.keySet())) {
            clearTask(key);
        }
    }

    public void clearTask(String key) {
        this.startTimes.remove(key);
        this.stopTimes.remove(key);
    }

    // returns true if we have have more start times than stop times
    private boolean isInTask(String key) {
        ArrayList<Long> startTimes = this.startTimes.get(key);
        ArrayList<Long> stopTimes = this.stopTimes.get(key);

        if (startTimes == null)
            return false;

        // Starts with no stop list yet means the single start is still open.
        if (stopTimes == null)
            return true;

        return startTimes.size() > stopTimes.size();
    }

    /**
     * Ignored while the task is open, so a repeated start keeps the earlier reading.
     */
    public void startTask(String key, Long startTime) {

        if (isInTask(key))
            return;

        ArrayList<Long> startTimes = this.startTimes.get(key);

        if (startTimes == null) {
            startTimes = new ArrayList<Long>();
        }

        Logger.INSTANCE.d("YocoPaymentSDK>", String.format("STARTING TASK [%s]: %s", this.id, key));

        startTimes.add(startTime);

        this.startTimes.put(key, startTimes);
    }

    public void stopTask(String key, Long endTime) {
        if (!isInTask(key)) {
            Logger.INSTANCE.d("YocoPaymentSDK>", String.format("NOT MEASURING TASK [%s]: %s", this.id, key));
            return;
        }

        ArrayList<Long> stopTimes = this.stopTimes.get(key);

        if (stopTimes == null) {
            stopTimes = new ArrayList<Long>();
        }

        Logger.INSTANCE.d("YocoPaymentSDK>", String.format("STOPPING TASK [%s]: %s AT %s ", this.id, key, endTime));

        stopTimes.add(endTime);

        this.stopTimes.put(key, stopTimes);
    }

    /**
     * Returns the number of complete start/stop pairs, or 0 if either list is missing; with 3
     * starts and 2 stops the task is open and the result is 2.
     */
    public int countMeasures(String key) {

        ArrayList<Long> startTimes = this.startTimes.get(key);

        if (startTimes == null) {
            return 0;
        }

        ArrayList<Long> stopTimes = this.stopTimes.get(key);

        if (stopTimes == null) {
            return 0;
        }

        // The minimum number of "pairs" that we have
        return Math.min(startTimes.size(), stopTimes.size());
    }

    /**
     * Sums stop minus start over the matched pairs only, so an open trailing start adds nothing;
     * for example, starts [100, 500] and stops [300] give 200.
     */
    public Long measureTask(String key) {
        Long measure = 0L;

        int taskMeasures = countMeasures(key);

        if (taskMeasures > 0) {

            ArrayList<Long> startTimes = this.startTimes.get(key);

            ArrayList<Long> stopTimes = this.stopTimes.get(key);

            for (int i = 0; i < taskMeasures; i++) {
                measure += (stopTimes.get(i) - startTimes.get(i));
            }
        }

        return measure;
    }


    /**
     * One header line with id and description, then one line per key with its pair count and
     * summed total.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("%s - %s\n", this.id, this.description));
        for (Map.Entry<String, ArrayList<Long>> entry : this.startTimes.entrySet()) {

            String key = entry.getKey();

            builder.append(String.format("\t%s - %d measures - %d\n", key, countMeasures(key), measureTask(key)));

        }

        return builder.toString();
    }

}
