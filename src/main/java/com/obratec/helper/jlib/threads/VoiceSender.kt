package com.obratec.helper.jlib.threads

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import com.obratec.helper.jlib.server.SocketServerThread
import com.obratec.helper.usbpushlib.helper.MediaProjectionPushHelper

/**
 * Audio that other apps play back (AudioPlaybackCaptureConfiguration on the current
 * MediaProjection, Android 10+) -> PCM -> one audio packet per read to the server's viewer.
 * channelMode and bitWidth are AudioFormat's channel mask and encoding; channelCount 2 takes the
 * stereo mask. bitRate is the bit rate chosen for audio; raw PCM has no encoder to take it.
 * The constructor throws when no projection or capture is available. exit() ends it.
 */
@SuppressLint("MissingPermission", "NewApi")
class VoiceSender(
    private val server: SocketServerThread,
    channelMode: Int,
    bitWidth: Int,
    private val channelCount: Int,
    bitRate: Int,
    private val sampleRate: Int
) : Thread("VoiceSender") {
    @Volatile
    private var exit = false
    private val bufferSize: Int
    private val audioRecord: AudioRecord

    init {
        val projection = MediaProjectionPushHelper.getInstance().mediaProjection
            ?: throw IllegalStateException("no media projection")
        val mask = if (channelCount == 2) AudioFormat.CHANNEL_IN_STEREO else channelMode
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, mask, bitWidth).coerceAtLeast(2048)
        val config = AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        audioRecord = AudioRecord.Builder()
            .setAudioFormat(
                AudioFormat.Builder().setEncoding(bitWidth).setSampleRate(sampleRate).setChannelMask(mask).build()
            )
            .setBufferSizeInBytes(bufferSize * 2)
            .setAudioPlaybackCaptureConfig(config)
            .build()
        audioRecord.startRecording()
        start()
    }

    override fun run() {
        val buffer = ByteArray(bufferSize)
        while (!exit) {
            val read = audioRecord.read(buffer, 0, buffer.size)
            if (read > 0) {
                server.send(SocketServerThread.packet(0xFE, sampleRate, channelCount, buffer, 0, read))
            } else if (read < 0) {
                break
            }
        }
        audioRecord.stop()
        audioRecord.release()
    }

    fun exit() {
        exit = true
    }
}
