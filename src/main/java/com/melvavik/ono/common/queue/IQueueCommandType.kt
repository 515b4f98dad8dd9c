/*
 * Marker type for command kinds, carried as commandType by QueueCommand and QueueActions.
 */
package com.melvavik.ono.common.queue

interface IQueueCommandType
