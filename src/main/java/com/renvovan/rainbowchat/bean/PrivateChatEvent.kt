/*
 * Immutable pair of a customer-service uid and a message, with value equality and copy.
 */
package com.renvovan.rainbowchat.bean

data class PrivateChatEvent(val customerServiceUid: String, val message: String)
