/*
 * Top-level helper that sends a message to LogUtil under the fixed tag DEBUG_1.
 */
package com.renvovan.rainbowchat.kt

import ja.LogUtil

fun debug(msg: String) {
    LogUtil.log("DEBUG_1", msg)
}
