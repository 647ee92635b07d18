package com.obratec.helper.webSocket

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.ToastUtils
import com.obratec.helper.common.YBUtils
import com.obratec.helper.helper.KeyEventHelper
import com.obratec.helper.helper.LayerHelper
import com.obratec.helper.manager.UserManager
import com.obratec.helper.model.event.LoginOutEvent
import com.obratec.helper.model.event.UserStatusUpdateEvent
import com.obratec.helper.utils.RxTimer
import org.greenrobot.eventbus.EventBus
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import java.net.URI
import java.net.URLEncoder

class SocketConnectHelper private constructor(){

    private var myWebSocketClient: MyWebSocketClient? = null

    private var isReconnectLogin = false


    private val rxTimer  by lazy {
        RxTimer()
    }
    var status = 0

    companion object {
        val get: SocketConnectHelper  by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SocketConnectHelper()
        }
        var isReconnect = true
    }

    fun sendData(msg: String?) {
        // Data is silently dropped while the socket is not open.
        if (myWebSocketClient != null && myWebSocketClient!!.isOpen) {
            try {
                myWebSocketClient!!.send(msg)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @Synchronized
    fun closeSocket() {
        // This is shared by the companion, so it stops automatic reconnects for every client until
        // reconnect() or the next init() sets it again.
        isReconnect = false
        if (myWebSocketClient != null && !myWebSocketClient!!.isClosed) {
            try {
                myWebSocketClient!!.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        status = 0
        //断开连接
        LayerHelper.updateConnectStatus?.invoke(0)
        // A retry that a drop scheduled must not open a new link after this close.
        myWebSocketClient?.reconnectTimer?.cancel()
        myWebSocketClient = null
        rxTimer.cancel()

    }

    /**
     *
     * 重连
     */
    fun reconnect() {
        if (myWebSocketClient != null && myWebSocketClient!!.isOpen) {
            return
        }

        // closeSocket() sets isReconnect to false, so it has to be set back to true after this
        // call for later drops to reconnect.
        closeSocket()
        isReconnect = true
        init(false)
    }


    /**
     *
     * websocket 初始化
     */
    fun init(isLogin: Boolean = false) {
        isReconnectLogin = isLogin
        if (myWebSocketClient == null) {
            // A new link (a login after a logout's closeSocket() too) reconnects after a drop again.
            isReconnect = true
            val current = System.currentTimeMillis()

            val map = HashMap<String, String>()
            map["version"] = "${AppUtils.getAppVersionCode()}"
            map["uuid"] = DeviceUtils.getUniqueDeviceId()
            map["phonemodel"] = Build.MODEL
            map["ts"] = (current/1000).toString()
            // With no user data this becomes the text "null", and that text is sent and signed.
            map["inviteCode"] = UserManager.getInstance().queryUserData()?.user?.invite_code.toString()
            map["clientType"] = "keyboard"
            map["token"] = UserManager.getInstance().getUserToken()
            // The sign is computed before "sign" is put in the map, so it covers only the seven
            // fields above.
            map["sign"] = YBUtils.signWebSocketMd5(map)

            val list = mutableListOf<String>()
            list.add("version=" + URLEncoder.encode(map["version"], "UTF-8"))
            list.add("uuid=" + URLEncoder.encode(map["uuid"], "UTF-8"))
            list.add("phonemodel=" + URLEncoder.encode(map["phonemodel"], "UTF-8"))
            list.add("ts=" + URLEncoder.encode(map["ts"], "UTF-8"))
            list.add("inviteCode=" + URLEncoder.encode(map["inviteCode"], "UTF-8"))
            list.add("clientType=" + URLEncoder.encode(map["clientType"], "UTF-8"))
            list.add("token=" + URLEncoder.encode(map["token"], "UTF-8"))
            list.add("sign=" + URLEncoder.encode(map["sign"], "UTF-8"))
            var url = "?"

            list.forEach {
                url += it + "&"
            }

            // The token and sign entries must stay last, so that cutting at "&token=" keeps both
            // out of the log.
            url = url.dropLast(1)
            // token 与 sign 不写入日志
            println("当前的拼接参数="+url.substringBefore("&token="))

            // Built only when no client exists, so a repeated init() keeps the open connection;
            // reconnect() nulls the client first through closeSocket().
            myWebSocketClient = MyWebSocketClient(URI(System.getProperty("helper.push.url", "wss://push-server.example/websocket/") + url))
            myWebSocketClient?.run {
                connect()
            }
        }
    }

    /**
     *
     * 内部类 实例化对象
     */
    inner class MyWebSocketClient(uri: URI) : WebSocketClient(uri) {
        val reconnectTimer = RxTimer()

        override fun onOpen(handshakedata: ServerHandshake?) {
            println("open websocket")

            // A successful open cancels any pending retry.
            reconnectTimer.cancel()
            // The reconnectLogin message goes only on the first open after init(true).
            if (isReconnectLogin){
                postReconnectMsg()
                isReconnectLogin = false
            }
            sendHeartPackage()
        }

        private  fun checkRemoteControlMessage(message: String){

            val head = message.take(2)

            val cmd = message.substring(4, 6)
            if (message.length == 20 && cmd == "58") {

            }
            if (head == "44") {
                when(cmd){
                    "3C"->{
                        ToastUtils.showShort("直播机连接已断开")
                        //断开连接
                        LayerHelper.updateConnectStatus?.invoke(0)
                        status = 0
                    }
                    "3D"->{
                        ToastUtils.showShort("直播机连接已连接")
                        LayerHelper.updateConnectStatus?.invoke(1)
                        status = 1
                    }
                    "43"->{
                        // Closing first clears isReconnect, so the close does not schedule a
                        // reconnect while the user is being logged out.
                        closeSocket()
                        UserManager.getInstance().clear()
                        UserManager.getInstance().setUserToken("")
                        SPStaticUtils.clear()
                        EventBus.getDefault().post(UserStatusUpdateEvent())
                        EventBus.getDefault().post(LoginOutEvent())
                        // Written after SPStaticUtils.clear(), which would otherwise wipe it.
                        SPStaticUtils.put("isFirstOpen", false)
                    }
                }
                return
            }

            if (head == "58"){
                //直播机 逻辑
                if (status == 0) {
                    status = 1
                    ToastUtils.showShort("直播机连接已连接")
                    LayerHelper.updateConnectStatus?.invoke(1)
                }

                if (message.length>= 34) {
                    // Skips the 32-character header and the trailing two-character checksum. Needs
                    // at least 34 characters, which gives an empty payload.
                    val content = message.substring(32, message.length - 2)
                    val text: String = hexStringToString(content)
                    // "3C" becomes 60.
                    val code = cmd.toInt(16)
                    KeyEventHelper.instance.onRemoteKey(code, text)
                }

            }
        }
        override fun onMessage(message: String?) {
            println("当前收到的心跳消息=" + message)
            if (message == null) return
            // Shorter frames are dropped here, so take(2) and substring(4, 6) always have their
            // characters.
            if (message.length <6) return
            // The handlers show toasts and call the LayerHelper callback, so they run on the main
            // thread, not on the socket's reader thread.
            Handler(Looper.getMainLooper()).post {
                checkRemoteControlMessage(message)
            }
        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            //非点击手动退出，则重连
            if (!UserManager.getInstance().isLogin()) {
                return
            }
            if (isReconnect) {
                // One retry, 5 s after the drop. It only happens while logged in and while
                // closeSocket() has not cleared isReconnect.
                reconnectTimer.timer(5 * 1000, object : RxTimer.RxAction {
                    override fun action(number: Long) {

                        reconnectLogic()
                    }
                })
            }
        }

        override fun onError(ex: Exception?) {
            println("onError " + "Exception" + ex?.message + "websocket")
        }

        /**
         *
         * 重连
         */
        private fun reconnectLogic() {
            try {
                reconnect()
                println("调用了重连")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 发送心跳消息
     */
    fun sendHeartPackage(){
        // Cancelling first keeps a single 30 s heartbeat running across reopens.
        rxTimer.cancel()
        rxTimer.interval(30*1000,object :RxTimer.RxAction{
            override fun action(number: Long) {
                var  time = System.currentTimeMillis()/1000
                var   timeStr = time.toString(16).uppercase()

                val invite_code = UserManager.getInstance().queryUserData()?.user?.invite_code.toString()
                println("心跳invite_code="+UserManager.getInstance().queryUserData()?.user?.invite_code)
                val inviteHex = stringToHex(invite_code)
                // Each 30 s tick sends "480E0E" + hex seconds + invite-code hex + checksum.
                // 1700000000 s gives "6553F100".
                val data = "480E0E$timeStr$inviteHex"
                val hexString = data+calculateChecksum(data)
                println("hex"+data+"&&&&"+hexString)
                sendData(hexString)
            }
        })
    }

    /**
     * 直播间消息发送
     */
    fun sendMessage(message: String,type:Int){
        val bytesStrToByte: ByteArray = message.toByteArray()
        // The payload byte count plus 17. "ab" gives 19, which becomes "13". The field stays two
        // digits only up to 255.
        val strLenInt: Int = bytesStrToByte.size + 13 + 4
        var strLenHex = strLenInt.toString(16)
        if (strLenHex.length == 1) strLenHex = strLenHex.padStart(2,'0')
        // string 转 16
        var strTypeHex = "%X".format(type)
        // Type 5 gives "05", and 26 gives "1A".
        if (strTypeHex.length == 1) strTypeHex = strTypeHex.padStart(2,'0')

        //电脑端用户标识
        val invite_code = UserManager.getInstance().queryUserData()?.user?.invite_code.toString()
        val strFromHex = stringToHex(invite_code)
        var  time = System.currentTimeMillis()/1000
        var   timeStr = time.toString(16).uppercase()
        //有效数据
        var strDataHex = ""
        if (message.isNotEmpty()){
            strDataHex = stringToHex(message)
        }

        // 帧头 + 有效数据 + 校验和
        val sendData = "48${strLenHex}${strTypeHex}000000${strFromHex}${timeStr}${strDataHex}"
        val checksum = calculateChecksum(sendData)
        var sendDataHex = sendData + checksum
        println("发出的消息帧类型=" + strTypeHex + "有效数据=" + message + "&hex=" + sendDataHex + "有效数据hex=${strDataHex}")

        sendData(sendDataHex)
    }

    /**
     * 直播间消息发送
     */
    fun sendAnswerMessage(message: String,type:Int){
        val bytesStrToByte: ByteArray = message.toByteArray()
        val strLenInt: Int = bytesStrToByte.size + 13 + 4
        var strLenHex = strLenInt.toString(16)
        if (strLenHex.length == 1) strLenHex = strLenHex.padStart(2,'0')
        // string 转 16
        var strTypeHex = "%X".format(type)
        if (strTypeHex.length == 1) strTypeHex = strTypeHex.padStart(2,'0')

        //电脑端用户标识
        val invite_code = UserManager.getInstance().queryUserData()?.user?.invite_code.toString()
        val strFromHex = stringToHex(invite_code)
        val  time = System.currentTimeMillis()/1000
        val   timeStr = time.toString(16).uppercase()
        //有效数据
        var strDataHex = ""
        if (message.isNotEmpty()){
            strDataHex = stringToHex(message)
        }

        // 帧头 + 有效数据 + 校验和
        val sendData = "78${strLenHex}${strTypeHex}000000${strFromHex}${timeStr}${strDataHex}"
        val checksum = calculateChecksum(sendData)
        var sendDataHex = sendData + checksum
        println("发出的消息帧类型=" + strTypeHex + "有效数据=" + message + "&hex=" + sendDataHex + "有效数据hex=${strDataHex}")

        sendData(sendDataHex)
    }

    fun stringToHex(input: String): String {
        val bytes = input.toByteArray()
        val hexBuilder = StringBuilder()

        for (byte in bytes) {
            // A Byte formats as unsigned, so UTF-8 bytes above 0x7F still give two digits. "AB"
            // gives "4142".
            hexBuilder.append(String.format("%02X", byte))
        }

        return hexBuilder.toString()
    }

    fun  hexStringToString(hexString:String):String{
        try {
            // An odd trailing character is ignored. Invalid hex returns "".
            val byteArray = ByteArray(hexString.length / 2)
            for (i in byteArray.indices) {
                val hex = hexString.substring(i * 2, i * 2 + 2)
                byteArray[i] = hex.toInt(16).toByte()
            }
            return String(byteArray, Charsets.UTF_8)
        }catch (e:Exception){
            e.printStackTrace()
        }
        return ""
    }

    fun calculateChecksum(hexString: String): String {
        try {
            var sum = 0
            for (i in hexString.indices step 2) {
                // Pairs are summed as bytes, and an odd length throws and returns "". "480E0E"
                // gives 0x48 + 0x0E + 0x0E = 0x64.
                sum += hexString.substring(i, i + 2).toInt(16)
            }
            //sum为两位，保留低两位
            var sumHex = sum.and(0xFF).toString(16).lowercase()
            if (sumHex.length == 1){
                sumHex = "0${sumHex}"
            }
            return sumHex
        }catch (e:Exception){
            e.printStackTrace()
        }
        return ""
    }


    private fun postReconnectMsg() {
        // Nothing is sent when there is no invite code.
        val userCode = UserManager.getInstance().queryUserData()?.user?.invite_code ?: return
        val json = JSONObject()
        json.put("type","reconnectLogin")
        json.put("userCode","keyboard_${userCode}")
        sendData(json.toString())
    }

}
