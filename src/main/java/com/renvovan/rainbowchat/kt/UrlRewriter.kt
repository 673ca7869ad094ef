package com.renvovan.rainbowchat.kt

/**
 * 把网址的 host[:port] 换成规则给出的备用地址
 */
object UrlRewriter {
    private val authority = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*://)[^/?#]*")

    @JvmStatic
    fun rewrite(url: String, rule: String): String =
        authority.replace(url) { it.groupValues[1] + rule }
}
