/*
 * Callback contract that receives either a typed result or an exception.
 */
package com.melvavik.printing.handler.listener

interface OnTaskCompleted<TModel> {
    fun onTaskCompleted(result: TModel)
    fun onError(e: Exception)
}
