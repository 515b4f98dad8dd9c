package com.melvavik.ono.common.store

/**
 * The basis of a StateMachine's state
 */
interface StoreData
