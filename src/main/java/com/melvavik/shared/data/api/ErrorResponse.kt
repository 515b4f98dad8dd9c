/*
 * Concrete response carrying only the inherited status and message.
 */
package com.melvavik.shared.data.api

class ErrorResponse : BaseResponse()
