/*
 * Immutable wrapper around a single user id string, compared by value.
 */
package com.renvovan.rainbowchat.bean

data class PrivateChatUid(val userId: String)
