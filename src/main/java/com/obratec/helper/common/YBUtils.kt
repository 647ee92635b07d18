package com.obratec.helper.common

import com.elderix.libbase.http.utils.HttpUtil
import java.security.SecureRandom

/**
 * Request nonces and signs. A sign is the MD5 (32 lowercase hex digits) of the map's entries
 * sorted by key and joined as `k=v` with `&`, over exactly what the map holds when it is called.
 */
object YBUtils {
    private const val CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    private val random = SecureRandom()

    /**
     * 16 random letters and digits.
     */
    fun getRandomString(): String =
        (1..16).map { CHARS[random.nextInt(CHARS.length)] }.joinToString("")

    /**
     * Sign of an API request's parameters.
     */
    fun signAfterMd5(map: Map<String, *>): String = HttpUtil.md5(sortedText(map))

    /**
     * Sign of the push server's connect parameters.
     */
    fun signWebSocketMd5(map: Map<String, *>): String = HttpUtil.md5(sortedText(map))

    private fun sortedText(map: Map<String, *>): String =
        map.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
}
