// Stand-in for the app's push server (wss://push-server.example/websocket/), which can't be had: a websocket relay
// on 127.0.0.1 between the app (clientType "keyboard") and director-station clients (any other clientType) of the
// same invite code. It checks the connect URL's sign (and, given an ApiServer, the keyboard's token), logs every
// frame decoded, keeps the app's frames for tests, tells the app 44..3D / 44..3C as a station comes and goes,
// and lets a test or a console line act as the station (sendToApp, sendCommand, sendStatus, dropApp).
package standin

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class PushServer(requestedPort: Int = 0, private val api: ApiServer? = null) {

    /** One frame as decoded: head "48" (app), "58"/"44" (station), "78" (answer), "" for text (JSON) messages. */
    data class Frame(val head: String, val type: Int, val from: String, val time: Long, val text: String,
                     val hex: String, val checksumOk: Boolean)

    private class Client(val inviteCode: String, val clientType: String) {
        val isApp get() = clientType == "keyboard"
    }

    private val appFrames = HashMap<String, MutableList<Frame>>()
    private val started = CountDownLatch(1)

    private val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", requestedPort)) {
        override fun onStart() = started.countDown()

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            val resource = handshake.resourceDescriptor
            val query = parseQuery(resource.substringAfter('?', ""))
            val invite = query["inviteCode"].orEmpty()
            val type = query["clientType"].orEmpty()
            val reason = when {
                !resource.startsWith("/websocket") -> "bad path"
                !Signing.check(query) -> "bad sign"
                invite.isEmpty() || type.isEmpty() -> "inviteCode and clientType needed"
                type == "keyboard" && api != null && !api.tokenMatches(query["token"].orEmpty(), invite) -> "bad token"
                else -> null
            }
            if (reason != null) {
                println("[standin-push] refused ${resource.substringBefore("&token=")}: $reason")
                conn.close(1008, reason)
                return
            }
            val client = Client(invite, type)
            conn.setAttachment(client)
            println("[standin-push] $type $invite connected")
            if (client.isApp) {
                if (peers(invite, station = true).isNotEmpty()) conn.send(statusFrame(invite, 0x3D))
            } else {
                sendToApp(invite, statusFrame(invite, 0x3D))
            }
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            val client = conn.getAttachment<Client>() ?: return
            println("[standin-push] ${client.clientType} ${client.inviteCode} closed ($code)")
            if (!client.isApp && peers(client.inviteCode, station = true).isEmpty()) {
                sendToApp(client.inviteCode, statusFrame(client.inviteCode, 0x3C))
            }
        }

        override fun onMessage(conn: WebSocket, message: String) {
            val client = conn.getAttachment<Client>() ?: return
            val frame = decode(message, client.inviteCode)
            println("[standin-push] ${client.clientType} ${client.inviteCode} -> ${describe(frame)}")
            if (client.isApp) {
                synchronized(appFrames) { appFrames.getOrPut(client.inviteCode) { mutableListOf() }.add(frame) }
                peers(client.inviteCode, station = true).forEach { it.send(message) }
            } else {
                peers(client.inviteCode, station = false).forEach { it.send(message) }
            }
        }

        override fun onError(conn: WebSocket?, ex: Exception) {
            println("[standin-push] error: $ex")
            if (conn == null) started.countDown()
        }
    }

    val port: Int get() = server.port
    val baseUrl: String get() = "ws://127.0.0.1:$port/websocket/"

    fun start(): PushServer {
        server.isReuseAddr = true
        server.start()
        started.await(10, TimeUnit.SECONDS)
        println("[standin-push] listening on $baseUrl")
        return this
    }

    fun stop() = server.stop(1000)

    private fun peers(invite: String, station: Boolean): List<WebSocket> = server.connections.filter {
        val c = it.getAttachment<Client>()
        c != null && c.inviteCode == invite && c.isApp != station && it.isOpen
    }

    /** The frames the app of [inviteCode] sent, in order (what a station receives). */
    fun stationFramesFor(inviteCode: String): List<Frame> = synchronized(appFrames) { appFrames[inviteCode].orEmpty().toList() }

    /** Waits up to [timeoutMs] for an app frame of [inviteCode] that matches [test]. */
    fun awaitFrame(inviteCode: String, timeoutMs: Long = 5000, test: (Frame) -> Boolean): Frame? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            stationFramesFor(inviteCode).firstOrNull(test)?.let { return it }
            if (System.currentTimeMillis() > end) return null
            Thread.sleep(20)
        }
    }

    fun isAppConnected(inviteCode: String): Boolean = peers(inviteCode, station = false).isNotEmpty()

    /** Sends a frame (hex text) to every app connection of [inviteCode]; returns how many got it. */
    fun sendToApp(inviteCode: String, frame: String): Int {
        val apps = peers(inviteCode, station = false)
        apps.forEach { it.send(frame) }
        println("[standin-push] station $inviteCode -> ${describe(decode(frame, inviteCode))} to ${apps.size} app(s)")
        return apps.size
    }

    /** A 58 frame with command [type] and [text] (e.g. 16 and a scene id) sent to the app. */
    fun sendCommand(inviteCode: String, type: Int, text: String): Int = sendToApp(inviteCode, commandFrame(inviteCode, type, text))

    /** A 44 frame: 0x3D station online, 0x3C station offline, 0x43 log the user out. */
    fun sendStatus(inviteCode: String, cmd: Int): Int = sendToApp(inviteCode, statusFrame(inviteCode, cmd))

    /** Closes the app's link as a dropping relay would (the app reconnects 5 s later). */
    fun dropApp(inviteCode: String) = peers(inviteCode, station = false).forEach { it.close(1001, "dropped by relay") }

    companion object {
        /** Frames as SocketConnectHelper reads them: head, length, type, 000000, 6-byte sender, 4-byte time, data, checksum. */
        fun commandFrame(inviteCode: String, type: Int, text: String, head: String = "58"): String {
            val data = text.toByteArray(Charsets.UTF_8)
            val from = hex(inviteCode.toByteArray(Charsets.UTF_8)).padEnd(12, '0').take(12)
            val body = "%s%02X%02X000000%s%08X%s".format(head, (data.size + 17) and 0xFF, type and 0xFF, from,
                System.currentTimeMillis() / 1000, hex(data))
            return body + checksum(body)
        }

        fun statusFrame(inviteCode: String, cmd: Int): String = commandFrame(inviteCode, cmd, "", "44")

        fun checksum(hex: String): String =
            "%02x".format((0 until hex.length / 2).sumOf { hex.substring(it * 2, it * 2 + 2).toInt(16) } and 0xFF)

        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }

        private fun text(hex: String): String =
            String(ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }, Charsets.UTF_8)

        /** Reads a frame; the sender field is the connection's invite code when it is there, else 6 bytes. */
        fun decode(message: String, inviteCode: String): Frame {
            if (!message.matches(Regex("([0-9A-Fa-f]{2})+"))) return Frame("", -1, "", 0, message, message, false)
            try {
                val ok = message.length >= 8 && checksum(message.dropLast(2)).equals(message.takeLast(2), ignoreCase = true)
                val head = message.take(2)
                val type = message.substring(4, 6).toInt(16)
                if (head == "48" && type == 0x0E && message.substring(6, 12) != "000000") {
                    // heartbeat: 480E0E, time, invite code, checksum
                    val from = text(message.substring(14, message.length - 2))
                    return Frame(head, type, from, message.substring(6, 14).toLong(16), from, message, ok)
                }
                val inviteHex = hex(inviteCode.toByteArray(Charsets.UTF_8))
                val fromLen = if (inviteHex.isNotEmpty() && message.startsWith(inviteHex, 12)) inviteHex.length else 12
                val timeAt = 12 + fromLen
                return Frame(head, type, text(message.substring(12, timeAt)).trimEnd('\u0000'),
                    message.substring(timeAt, timeAt + 8).toLong(16),
                    text(message.substring(timeAt + 8, message.length - 2)), message, ok)
            } catch (e: RuntimeException) {
                return Frame("", -1, "", 0, message, message, false)
            }
        }

        fun describe(f: Frame): String =
            if (f.type < 0) "text '${f.text}'"
            else "${f.head} type ${f.type} (0x${"%02X".format(f.type)}) text '${f.text}'${if (f.checksumOk) "" else " BAD CHECKSUM"}"

        /** The connect query's values are URL-encoded; the sign covers them decoded. */
        fun parseQuery(query: String): Map<String, String> =
            query.split('&').filter { it.isNotEmpty() }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    }
}
