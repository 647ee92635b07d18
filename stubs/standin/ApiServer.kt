// Stand-in for the app's API server (https://api.example, pages at https://www.api.example), which can't be had.
// A small working replacement on 127.0.0.1: the {code,msg,data} envelope (code "1" success, "0" failure, also
// for a "ts" over five minutes off, "10001" no valid XX-Token, "E_4103" bad sign), users, tokens, SMS codes
// (printed, not sent) and barrage templates kept in memory; scenes, effects, the offered version, seed users
// and the two protocol pages come from the data file (see StandinData).
package standin

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

class ApiServer(private val requestedPort: Int = 0, dataPath: String? = null) {

    class User(val id: Int, val mobile: String, var password: String?, val inviteCode: String,
               val levelId: Int = 1, val memberExpireTime: Long = 0) {
        val barrages = mutableListOf<JsonObject>()
    }

    private class Answer(val code: String, val msg: String, val data: JsonElement? = null)

    private val gson = GsonBuilder().serializeNulls().create()
    val data = StandinData.load(dataPath)
    /** The offered version (from the data file); tests may change its fields. */
    val version: JsonObject = data.version
    /** Test hook: the next request of a path is answered with this code (e.g. "E_4103") instead of being served. */
    val failNext = java.util.concurrent.ConcurrentHashMap<String, String>()
    val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, User>()
    private val smsCodes = HashMap<String, String>()
    private var nextUserId = 1
    private var nextBarrageId = 1
    private var server: HttpServer? = null

    val port: Int get() = server!!.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        for (u in data.users) {
            register(u.get("mobile").asString, u.get("password")?.asString,
                u.get("level_id")?.asInt ?: 1, u.get("member_expire_time")?.asLong ?: 0, u.get("invite_code")?.asString)
        }
    }

    fun start(): ApiServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool()
        s.start()
        server = s
        println("[standin-api] listening on $baseUrl")
        return this
    }

    fun stop() {
        server?.stop(0)
        (server?.executor as? java.util.concurrent.ExecutorService)?.shutdown()
        server = null
    }

    /** Whether [token] is a live token of the user with [inviteCode]; the push server asks this. */
    @Synchronized
    fun tokenMatches(token: String, inviteCode: String): Boolean = tokens[token]?.inviteCode == inviteCode

    /** The code last printed for [mobile] and [sendType] and not yet used (what a test would read off the console). */
    @Synchronized
    fun smsCode(mobile: String, sendType: String): String? = smsCodes["$mobile/$sendType"]

    @Synchronized
    private fun register(mobile: String, password: String?, levelId: Int = 1, expire: Long = 0, invite: String? = null): User {
        var code = invite ?: ""
        while (code.isEmpty() || users.values.any { it.inviteCode == code }) {
            code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        }
        val user = User(nextUserId++, mobile, password, code, levelId, expire)
        users[mobile] = user
        return user
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (path.startsWith("/portal/keyboard/")) {
                val page = data.pages[path.substringAfterLast('/')]
                respond(ex, if (page == null) 404 else 200, "text/html; charset=utf-8", page ?: "<html><body>404</body></html>")
                return
            }
            if (path.startsWith("/download/")) {
                respond(ex, 200, "application/vnd.android.package-archive", "standin apk placeholder")
                return
            }
            val params = readParams(ex)
            val token = ex.requestHeaders.getFirst("XX-Token").orEmpty()
            val answer = synchronized(this) { route(path, params, token) }
            println("[standin-api] ${ex.requestMethod} $path ${params.filterKeys { it != "sign" && it != "password" && it != "confirm_password" }} -> ${answer.code} ${answer.msg}")
            val json = JsonObject()
            json.addProperty("code", answer.code)
            json.addProperty("msg", answer.msg)
            json.add("data", answer.data ?: JsonNull.INSTANCE)
            respond(ex, if (answer.code == "404") 404 else 200, "application/json; charset=utf-8", gson.toJson(json))
        } catch (e: Exception) {
            e.printStackTrace()
            respond(ex, 500, "text/plain", e.toString())
        }
    }

    private fun readParams(ex: HttpExchange): Map<String, String> {
        val params = LinkedHashMap<String, String>()
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (body.trimStart().startsWith("{")) {
            gson.fromJson(body, JsonObject::class.java).entrySet().forEach { params[it.key] = it.value.asString }
        }
        for (text in listOf(ex.requestURI.rawQuery.orEmpty(), if (body.trimStart().startsWith("{")) "" else body)) {
            text.split('&').filter { it.isNotEmpty() }.forEach {
                params[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
        }
        return params
    }

    private fun respond(ex: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, p: Map<String, String>, token: String): Answer {
        failNext.remove(path)?.let { return Answer(it, "test hook") }
        if (!Signing.check(p)) return Answer("E_4103", "签名错误")
        // A request's "ts" (seconds) must be within five minutes of the server's clock.
        p["ts"]?.let { if (Math.abs((it.toLongOrNull() ?: 0) - System.currentTimeMillis() / 1000) > 300) return Answer("0", "请求已过期") }
        val user = tokens[token]
        val needsLogin = path.startsWith("/api/keyboard/") && path != "/api/keyboard/upgrade" && path != "/api/keyboard/forget_password"
        if ((needsLogin || path == "/api/user/user_info") && user == null) return Answer("10001", "用户未登录")
        val mobile = p["username"] ?: p["mobile"] ?: ""
        return when (path) {
            "/api/user/send_sms" -> sendSms(mobile, p["send_type"].orEmpty())
            "/api/user/login" -> {
                val u = users[mobile]
                if (u?.password == null || u.password != p["password"]) Answer("0", "账号或密码错误")
                else Answer("1", "登录成功", userData(u, newToken(u)))
            }
            "/api/user/fast_login" -> {
                if (!takeCode(mobile, "login", p["verification_code"])) Answer("0", "验证码错误")
                else {
                    val u = users[mobile] ?: register(mobile, null)
                    Answer("1", "登录成功", userData(u, newToken(u)))
                }
            }
            "/api/user/user_info" -> Answer("1", "获取成功", userData(user!!, token))
            "/api/keyboard/forget_password" -> {
                val u = users[mobile]
                val password = p["password"].orEmpty()
                when {
                    u == null -> Answer("0", "该手机号未注册")
                    password.length < 6 -> Answer("0", "密码不能少于6位")
                    password != p["confirm_password"] -> Answer("0", "两次输入的密码不一致")
                    !takeCode(mobile, "forget_password", p["verification_code"]) -> Answer("0", "验证码错误")
                    else -> { u.password = password; Answer("1", "密码设置成功") }
                }
            }
            "/api/keyboard/del" -> {
                if (mobile != user!!.mobile) Answer("0", "只能注销当前登录的账户")
                else if (!takeCode(mobile, "logout", p["verification_code"])) Answer("0", "验证码错误")
                else {
                    users.remove(mobile)
                    tokens.values.removeAll { it === user }
                    Answer("1", "账户已注销")
                }
            }
            "/api/keyboard/upgrade" -> {
                val v = version.deepCopy()
                v.addProperty("url", v.get("url").asString.replace("{base}", baseUrl))
                Answer("1", "获取成功", v)
            }
            "/api/keyboard/user_template_list" -> Answer("1", "获取成功", page(data.scenes, p))
            "/api/keyboard/special_efficacy_favorites_list" -> Answer("1", "获取成功", page(data.effects, p))
            "/api/keyboard/danmu_template_list" -> Answer("1", "获取成功", page(JsonArray().apply { user!!.barrages.forEach { add(it) } }, p))
            "/api/keyboard/danmu_template_add" -> {
                val content = p["content"].orEmpty()
                val duration = p["duration"]?.toIntOrNull()
                if (content.isBlank() || duration == null) Answer("0", "请输入弹幕内容和时间")
                else {
                    val b = JsonObject()
                    b.addProperty("id", nextBarrageId++)
                    b.addProperty("content", content)
                    b.addProperty("duration", duration)
                    b.addProperty("listOrder", (user!!.barrages.maxOfOrNull { it.get("listOrder").asInt } ?: 0) + 1)
                    b.addProperty("isSelect", false)
                    user.barrages.add(0, b)
                    Answer("1", "添加成功")
                }
            }
            "/api/keyboard/danmu_template_edit" -> {
                val b = user!!.barrages.find { it.get("id").asString == p["id"] }
                val duration = p["duration"]?.toIntOrNull()
                if (b == null) Answer("0", "弹幕不存在")
                else if (p["content"].isNullOrBlank() || duration == null) Answer("0", "请输入弹幕内容和时间")
                else {
                    b.addProperty("content", p["content"])
                    b.addProperty("duration", duration)
                    Answer("1", "修改成功")
                }
            }
            "/api/keyboard/danmu_template_del" ->
                if (user!!.barrages.removeIf { it.get("id").asString == p["id"] }) Answer("1", "删除成功") else Answer("0", "弹幕不存在")
            else -> Answer("404", "接口不存在")
        }
    }

    private fun sendSms(mobile: String, type: String): Answer {
        if (!mobile.matches(Regex("1\\d{10}"))) return Answer("0", "手机号格式错误")
        if (type !in listOf("login", "forget_password", "logout")) return Answer("0", "发送类型错误")
        if (type != "login" && users[mobile] == null) return Answer("0", "该手机号未注册")
        val code = (100000..999999).random().toString()
        smsCodes["$mobile/$type"] = code
        println("[standin-api] SMS to $mobile ($type): code $code")
        return Answer("1", "验证码已发送")
    }

    /** A code is good once. */
    private fun takeCode(mobile: String, type: String, code: String?): Boolean =
        code != null && smsCodes["$mobile/$type"] == code && smsCodes.remove("$mobile/$type") != null

    private fun newToken(user: User): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user
        return token
    }

    private fun userData(u: User, token: String): JsonObject {
        val user = JsonObject()
        user.addProperty("id", u.id)
        user.addProperty("mobile", u.mobile)
        user.addProperty("avatar", "")
        user.addProperty("invite_code", u.inviteCode)
        user.addProperty("user_streaming_room_id", (100000 + u.id).toString())
        user.addProperty("member_expire_time", u.memberExpireTime)
        user.addProperty("is_bind_douyin", 0)
        user.addProperty("aide_status", 0)
        user.add("level", JsonObject().apply { addProperty("level_id", u.levelId) })
        val result = JsonObject()
        result.addProperty("token", token)
        result.add("user", user)
        return result
    }

    /** page is 1-based; limit defaults to 30 as the app asks. */
    private fun page(all: JsonArray, p: Map<String, String>): JsonArray {
        val limit = p["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 30
        val from = ((p["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1) - 1) * limit
        val result = JsonArray()
        for (i in from until minOf(all.size(), from + limit)) result.add(all[i])
        return result
    }
}
