/*
 * Keeps three TaskMeasurement objects per client transaction UUID in a process-wide singleton. One
 * is fed wall-clock milliseconds, and two are fed the device's total received and sent byte counts
 * from ConnectivityHelper. Each start or stop of a named task is applied to all three at once, so
 * a task's duration and its data traffic both come out as differences between the readings at
 * start and at stop. setupTasksForClientTransactionUUID must run first; until it does, the getters
 * hand back fresh throwaway measurements, so start and stop calls are lost rather than failing.
 */
package com.melvavik.sdk.payments.Tasks;

import android.content.Context;

import com.melvavik.sdk.payments.ConnectivityHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TaskHelper {


    /**
     * Volatile so that the double-checked lazy creation in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile TaskHelper INSTANCE;

    /**
     * The three maps share keys, and hasTasks is true only when a UUID is in all of them; they are
     * plain HashMaps with no locking of their own.
     */
    protected Map<String, TaskMeasurement> timer;            //clientTransactionUUID, measurement
    protected Map<String, TaskMeasurement> sentData;            //clientTransactionUUID, measurement
    protected Map<String, TaskMeasurement> receivedData;            //clientTransactionUUID, measurement

    private TaskHelper() {
        timer = new HashMap<String, TaskMeasurement>();
        sentData = new HashMap<String, TaskMeasurement>();
        receivedData = new HashMap<String, TaskMeasurement>();
    }

    public static TaskHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (TaskHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TaskHelper();
                }
            }
        }
        return INSTANCE;
    }

    public boolean hasTasks(String clientTransactionUUID) {
        return timer.containsKey(clientTransactionUUID)
                && sentData.containsKey(clientTransactionUUID)
                && receivedData.containsKey(clientTransactionUUID);
    }

    /**
     * Replaces any existing measurements for the UUID, discarding readings already taken under it.
     */
    public void setupTasksForClientTransactionUUID(String clientTransactionUUID) {
        this.timer.put(clientTransactionUUID, new TaskMeasurement("timer", "Millisecond timings for tasks"));
        this.sentData.put(clientTransactionUUID, new TaskMeasurement("data-sent", "Data sent (in bytes) for tasks"));
        this.receivedData.put(clientTransactionUUID, new TaskMeasurement("data-received", "Data received (in bytes) for tasks"));
    }

    /**
     * Clears the readings through the getters before removing the entries; for an unknown UUID
     * this touches only throwaway objects and the removals do nothing.
     */
    public void clearTasksForClientTransactionUUID(String clientTransactionUUID) {
        clearTasks(clientTransactionUUID);
        this.timer.remove(clientTransactionUUID);
        this.sentData.remove(clientTransactionUUID);
        this.receivedData.remove(clientTransactionUUID);
    }

    /**
     * Never returns null: a missing UUID yields a new empty measurement that is not stored, so
     * anything recorded on it is dropped.
     */
    public TaskMeasurement getTimer(String clientTransactionUUID) {
        TaskMeasurement timer = this.timer.get(clientTransactionUUID);

        return timer == null ?
                new TaskMeasurement(clientTransactionUUID, "DummyTaskMeasure in place of null for getTimer") : timer;
    }

    public TaskMeasurement getReceivedData(String clientTransactionUUID) {
        TaskMeasurement receivedData = this.receivedData.get(clientTransactionUUID);

        return receivedData == null ?
                new TaskMeasurement(clientTransactionUUID, "DummyTaskMeasure in place of null for getSentData") : receivedData;
    }

    public TaskMeasurement getSentData(String clientTransactionUUID) {
        TaskMeasurement sentData = this.sentData.get(clientTransactionUUID);

        return sentData == null ?
                new TaskMeasurement(clientTransactionUUID, "DummyTaskMeasure in place of null for getSentData") : sentData;
    }

    public void clearTasks(String clientTransactionUUID) {
        getTimer(clientTransactionUUID).clearTasks();
        getReceivedData(clientTransactionUUID).clearTasks();
        getSentData(clientTransactionUUID).clearTasks();
    }

    /**
     * Closes every task still open in each measurement, using the current time and the current
     * byte totals as end readings.
     */
    public void stopTasks(String clientTransactionUUID, Context context) {
        getTimer(clientTransactionUUID).stopAllTasks(new Date().getTime());
        getReceivedData(clientTransactionUUID).stopAllTasks(ConnectivityHelper.getAllReceivedBytes(context));
        getSentData(clientTransactionUUID).stopAllTasks(ConnectivityHelper.getAllSentBytes(context));
    }

    public void clearTask(String clientTransactionUUID, String name) {
        getTimer(clientTransactionUUID).clearTask(name);
        getReceivedData(clientTransactionUUID).clearTask(name);
        getSentData(clientTransactionUUID).clearTask(name);
    }

    /**
     * The timer reading is taken first, then received and sent bytes; each TaskMeasurement ignores
     * the start if that task is already open, so a repeated start keeps the first readings.
     */
    public void startTask(String clientTransactionUUID, String name, Context context) {
        getTimer(clientTransactionUUID).startTask(name, new Date().getTime());
        getReceivedData(clientTransactionUUID).startTask(name, ConnectivityHelper.getAllReceivedBytes(context));
        getSentData(clientTransactionUUID).startTask(name, ConnectivityHelper.getAllSentBytes(context));
    }

    /**
     * A stop for a task that is not open is logged and ignored by each measurement, so the three
     * stay paired index for index.
     */
    public void stopTask(String clientTransactionUUID, String name, Context context) {
        getTimer(clientTransactionUUID).stopTask(name, new Date().getTime());
        getReceivedData(clientTransactionUUID).stopTask(name, ConnectivityHelper.getAllReceivedBytes(context));
        getSentData(clientTransactionUUID).stopTask(name, ConnectivityHelper.getAllSentBytes(context));
    }

}
