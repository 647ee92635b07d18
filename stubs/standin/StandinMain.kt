// Standalone start of the stand-ins for the app's API server and push server, which can't be had.
// Args: [apiPort=8080] [pushPort=8081] [dataFile]. Console lines act as the director station:
//   58 <inviteCode> <type> [text]   a command frame (type decimal, or 0x.. hex), e.g. "58 AB12CD 16 101"
//   44 <inviteCode> 3D|3C|43        station online / offline / log the user out
//   drop <inviteCode>               close the app's link (it reconnects 5 s later)
package standin

fun main(args: Array<String>) {
    val api = ApiServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(2)).start()
    val push = PushServer(args.getOrNull(1)?.toInt() ?: 8081, api).start()
    println("API server:  ${api.baseUrl}  (protocol pages under ${api.baseUrl}/portal/keyboard/)")
    println("Push server: ${push.baseUrl}")
    println("App settings: -Dhelper.api.url=${api.baseUrl} -Dhelper.web.url=${api.baseUrl} -Dhelper.push.url=${push.baseUrl}")
    println("Users: " + api.users.values.joinToString { "${it.mobile} (invite ${it.inviteCode})" })
    println("Station commands: 58 <invite> <type> [text] | 44 <invite> 3D|3C|43 | drop <invite>")
    Runtime.getRuntime().addShutdownHook(Thread { push.stop(); api.stop() })
    while (true) {
        val words = readLine()?.trim()?.split(Regex("\\s+"), limit = 4) ?: break
        try {
            when (words[0]) {
                "58" -> push.sendCommand(words[1], words[2].let { if (it.startsWith("0x")) it.substring(2).toInt(16) else it.toInt() },
                    words.getOrNull(3).orEmpty())
                "44" -> push.sendStatus(words[1], words[2].toInt(16))
                "drop" -> push.dropApp(words[1])
                "" -> {}
                else -> println("?")
            }
        } catch (e: RuntimeException) {
            println("? $e")
        }
    }
}
