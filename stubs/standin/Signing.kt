// Stand-in for the check the app's servers (API and push) make on a request's "sign", which can't be had.
// Same scheme as the app's YBUtils: drop "sign", sort the keys, join k=v with &, MD5 hex.
package standin

import java.security.MessageDigest

object Signing {

    fun sign(params: Map<String, String>): String {
        val text = params.filterKeys { it != "sign" }.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        return MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    fun check(params: Map<String, String>): Boolean = params["sign"]?.lowercase() == sign(params)
}
