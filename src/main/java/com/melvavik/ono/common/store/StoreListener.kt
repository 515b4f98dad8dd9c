/*
 * A selector over the state map, plus a callback for changed selections.
 */
package com.melvavik.ono.common.store

class StoreListener(
    val fetchData: (Map<String, StoreData>) -> Any?,
    val callback: (Any?) -> Unit
)
