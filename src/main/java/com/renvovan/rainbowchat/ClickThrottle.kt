/*
 * The annotation only marks functions. Its companion holds the one shared last-accepted time and
 * the 500 ms window that ClickThrottleAspect reads.
 */
package com.renvovan.rainbowchat

/**
 * 点击防抖：距上次被接受的点击不足 interval 毫秒的点击被丢弃（ClickThrottleAspect 在构建时织入）
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ClickThrottle {
    companion object {
        var lastClickTime = 0L
        val interval = 500L

        fun getInstance(): ClickThrottle = ClickThrottle()
    }
}
