/*
 * Binds one client transaction UUID to the shared TaskHelper and starts or stops named tasks for
 * it, taking the Context from the SDK singleton. Constructing it resets any measurements already
 * held for that UUID.
 */
package com.melvavik.sdk.payments.Tasks;

import com.melvavik.sdk.payments.YocoPaymentSDK;

public class TaskTimer {
    private TaskHelper taskHelper;

    private String clientTransactionUUID;

    public TaskTimer(String clientTransactionUUID) {
        taskHelper = TaskHelper.getInstance();
        this.clientTransactionUUID = clientTransactionUUID;
        taskHelper.setupTasksForClientTransactionUUID(clientTransactionUUID);
    }

    public boolean hasTasks() {
        return taskHelper.hasTasks(this.clientTransactionUUID);
    }

    public void startTask(String taskName) {
        taskHelper.startTask(this.clientTransactionUUID, taskName, YocoPaymentSDK.getInstance().getContext());
    }

    public void stopTask(String taskName) {
        taskHelper.stopTask(this.clientTransactionUUID, taskName, YocoPaymentSDK.getInstance().getContext());
    }

    /**
     * Converts the summed milliseconds to seconds, so 1500 becomes 1.5.
     */
    public float getTaskDuration(String taskName) {
        return  (float) taskHelper.getTimer(this.clientTransactionUUID).measureTask(taskName) / 1000;
    }

}
