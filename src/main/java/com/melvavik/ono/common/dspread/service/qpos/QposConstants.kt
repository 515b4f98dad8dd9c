/*
 * Holds string markers for terminal reset, busy and timeout states and for command-run failures.
 */
package com.melvavik.ono.common.dspread.service.qpos

object QposConstants {
    /**
     * Plain val, not const, so these are not compile-time constants.
     */
    val DEVICE_RESET = "DEVICE_RESET"
    val DEVICE_BUSY = "DEVICE_BUSY"
    val TIMEOUT = "TIMEOUT"
    val CMD_TIMEOUT = "CMD_TIMEOUT"
    val APP_SELECT_TIMEOUT = "APP_SELECT_TIMEOUT"

    // Processing Constants for running Qpos commands
    val QPOS_START_TIMEOUT: String = "QposStartTimeout"
    val QPOS_EXECUTION_TIMEOUT: String = "QposExecutionTimeout"
    val QPOS_SERVICE_BUSY: String = "QposServiceBusy"
}
