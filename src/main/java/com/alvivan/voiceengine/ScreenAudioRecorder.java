/*
 * Captures audio that other apps play back, using a MediaProjection playback-capture AudioRecord,
 * and hands it frame by frame to api.inputAudioFrameForMix. All state is static, so the whole
 * process shares one recorder. initRecorder must run before startRecorder. startRecorder launches
 * a worker thread that reads fixed-size frames and forwards them, and it forwards zero-filled
 * frames instead when a read fails or initialization did not succeed. stopRecorder signals that
 * loop, waits for the thread, then releases the AudioRecord and clears the output buffer.
 */
package com.alvivan.voiceengine;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;

public class ScreenAudioRecorder {
    // 定义常量
    private static final String TAG = "ScreenAudioRecorder";
    private static final boolean DEBUG = false;
    private static final int DEFAULT_FRAME_MS = 20;       /// 默认采集间隔
    private static final int DEFAULT_SAMPLE_RATE = 48000;   /// 默认采集频率
    private static final int DEFAULT_CHANNEL_NUM = 1;   /// 默认采集通道数
    private static final int DEFAULT_BYTES_PER_SAMPLE = 2;

    /**
     * Capture format remembered from the last initRecorder call; the worker thread uses it to size
     * replacement buffers and the frame info.
     */
    private static int mSamplerate;
    private static int mChannelNum;                  /// 采集通道数
    private static int mBytesPerSample;
    private static AudioRecord mAudioRecord;        /// 录音类实例，录制并提供音频数据进行处理
    private static int mMinBufferSize;
    private static boolean mInitSuceed = false;
    /**
     * Starts at 100 and is only overwritten with an AudioRecord error code, or -5 for an empty
     * read, so it reports the last failure seen during init or reading.
     */
    private static int mInitStatus = 100;
    private static boolean mIsRecorderStarted = false;          /// 录音是否开始
    /**
     * Written by stopRecorder on the caller's thread and read by the worker loop; the thread
     * interrupt in stopRecorder also ends the loop if a sleep is in progress.
     */
    private static boolean mIsLoopExit = false;                  /// 用于录音线程中控制循环结束
    private static boolean isReleased = true;                  // 当前录音资源是否已经销毁
    /**
     * Both counters limit logging: mLoopCounter allows verbose logs only for the first four loop
     * iterations after init, and mErrorCounter lets the first read error and every hundredth after
     * it reach NativeEngine.logcat.
     */
    private static int mCounter = 1;
    private static String AudioRecordError = "";

    private static Thread mRecorderThread;
    public static byte[] mOutBuffer;

    private static int mRecordStatus;

    private static YMAudioFrameInfo frameInfo;
    private static int readBufSize;
    private static int mLoopCounter = 1;
    private static String AudioName;
    private static int mErrorCounter;

    public ScreenAudioRecorder() {

    }

    public static boolean isRecorderStarted() {
        return mIsRecorderStarted;
    }

    public static int getRecorderStatus() {
        return mRecordStatus;
    }

    public static int getRecorderInitStatus() {
        return mInitStatus;
    }

    public static boolean initRecorder(MediaProjection mediaProjection) {
        // Defaults give 48 kHz mono 16-bit capture.
        return initRecorder(DEFAULT_SAMPLE_RATE, DEFAULT_CHANNEL_NUM, DEFAULT_BYTES_PER_SAMPLE, mediaProjection);
    }


    // ****************************************************************************
    /**
     * Description:
     * 初始化录音模块
     *
     * @return boolean
     */
    public static boolean initRecorder(int sampleRateInHz, int channelCount, int bytesPerSample, MediaProjection mediaProjection) {
        // Without a projection no playback-capture configuration can be built, so nothing is
        // touched and initialization fails immediately.
        if (mediaProjection == null) {
            return false;
        }
        try {
            Log.d(TAG, "initRecorder sampleRateInHz:" + sampleRateInHz);
            mSamplerate = sampleRateInHz;
            mChannelNum = channelCount;
            mBytesPerSample = bytesPerSample;


            mLoopCounter = 1;

            mInitSuceed = true;     /// 默认初始化成功
            mRecordStatus = 0;      /// 默认状态

            isReleased = false;
            // Any channel count other than 1 or 2 still records mono, but mChannelNum keeps the
            // requested value, so readBufSize and the frame info use that count.
            int chanel = AudioFormat.CHANNEL_IN_MONO;

            // Channel counts other than 1 or 2 keep the mono mask.
            if (mChannelNum == 1) {
                chanel = AudioFormat.CHANNEL_IN_MONO;        /// 通道数为1，选择单通道
            } else if (mChannelNum == 2) {
                chanel = AudioFormat.CHANNEL_IN_STEREO;      /// 通道数为2，选择双通道
            }

            int audioType = AudioFormat.ENCODING_PCM_8BIT;  /// 默认选择8bit采样精度
            // 1 byte per sample gives 8-bit, and every other value gives 16-bit.
            if (bytesPerSample == 1) {
                audioType = AudioFormat.ENCODING_PCM_8BIT;  /// 如果选择8bit采样精度
            } else {
                audioType = AudioFormat.ENCODING_PCM_16BIT;     /// 如果选择16bit采样精度
            }

            /// 设置录音缓冲区
            mOutBuffer = null;
            // Bytes for 10 ms of audio, doubled, so one read is 20 ms; with defaults 1 × 48000 × 2
            // / 100 × 2 = 1920 bytes.
            readBufSize = mChannelNum * mSamplerate * mBytesPerSample / 100 * 2;
            mOutBuffer = new byte[readBufSize];

            mMinBufferSize = AudioRecord.getMinBufferSize
                    (mSamplerate, chanel, audioType);

            if (mMinBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                /// 参数错误返回
                Log.e(TAG, "Invalid parameter !");
                mInitStatus = AudioRecord.ERROR_BAD_VALUE;
                mInitSuceed = false;
                /// 置释放标志
                isReleased = true;
                return false;
            }


            // The AudioRecord's internal buffer is made three times the platform minimum so the
            // worker thread has slack between reads.
            mMinBufferSize = mMinBufferSize * 3;
            /// 输出最小缓冲区大小
            Log.d(TAG, "getMinBufferSize = " + mMinBufferSize + " bytes");
            AudioPlaybackCaptureConfiguration config = null;
            AudioFormat audioFormat = null;
            AudioRecord.Builder builder = null;


            // Only playback tagged as media, game or unknown usage is captured; other usages are
            // not matched.
            AudioPlaybackCaptureConfiguration.Builder configBuilder = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
            configBuilder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
            configBuilder.addMatchingUsage(AudioAttributes.USAGE_GAME);
            configBuilder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
            config =  configBuilder.build();


            builder = new AudioRecord.Builder();
            AudioFormat.Builder audioFormatBuilder = new AudioFormat.Builder();
            audioFormatBuilder.setEncoding(audioType).setSampleRate(mSamplerate).setChannelMask(chanel);
            audioFormat = audioFormatBuilder.build();
            builder.setAudioFormat(audioFormat);
            builder.setBufferSizeInBytes(mMinBufferSize);
            builder.setAudioPlaybackCaptureConfig(config);
            mAudioRecord = builder.build();

            /// 判断是否可以初始化成功
            if (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                Log.e(TAG, "AudioRecord initialize fail !");
                mInitStatus = AudioRecord.STATE_UNINITIALIZED;
                /// 销毁实例及资源
                mAudioRecord.release();
                mInitSuceed = false;
                /// 置释放标志
                isReleased = true;
                return false;
            }


            if (mInitSuceed) {
                // A 20 ms frame must fit in the AudioRecord buffer; if it does not, initialization
                // reports failure.
                if (readBufSize > mMinBufferSize) {
                    Log.e(TAG, "Error record buffer overflow!");
                    return false;
                }
            }

            // The frame description goes with every buffer passed to OnAudioRecorderRefresh, so it
            // must exist before the worker thread starts.
            frameInfo = new YMAudioFrameInfo(mChannelNum, mSamplerate, mBytesPerSample, false, false, true, true, 0);
            isReleased = false;
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "Error create record");
            mInitSuceed = false;
            /// 置释放标志
            isReleased = true;
            t.printStackTrace();
            return false;
        }
    }

    // ****************************************************************************
    /**
     * Description:
     * 开始录音
     *
     * @return boolean          是否成功开始录音
     *        -true:            录音成功
     *         false:           录音失败
     */
    public static boolean startRecorder() {
        // A second start is rejected, so only one worker thread runs at a time.
        if (mIsRecorderStarted) {
            Log.e(TAG, "Recorder already started !");
            return false;
        } else {
            if (mInitSuceed) {
                // 已经销毁
                if (isReleased) {
                    // The recorder has already been released by stopRecorder, so initRecorder must
                    // run again before a restart.
                    return false;
                } else {
                    mAudioRecord.startRecording();
                    // getRoutedDevice exists only from API 23, so the device log is skipped on
                    // older releases.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        final AudioDeviceInfo routedDevice = mAudioRecord
                                .getRoutedDevice();
                        if (routedDevice == null) {
                            Log.w(TAG, "Get routedDevice failed!");
                        } else {
                            Log.i(TAG, "Currently use record device type: "
                                    + routedDevice.getType());
                        }
                    }
                }
            } else {
                /// 初始化失败，启动录音声音仍然为空
                Log.e(TAG, "Recorder not init successed.Output mute data");

            }
            // Reached even when initialization failed, so callers still get a steady stream of
            // silent frames every 20 ms.
            mIsLoopExit = false;
            mRecorderThread = new Thread(new AudioRecorderRunnable());
            mRecorderThread.start();

            // 设置录音启动参数
            mIsRecorderStarted = true;
            Log.d(TAG, "Start audio recorder success !");
            return true;
        }
    }

    // ****************************************************************************
    /**
     * Description:
     * 停止录音，并释放资源
     *
     * @return void
     */
    public static void stopRecorder() {
        if (!mIsRecorderStarted) {
            return;
        }

        /// 标识线程主循环退出
        mIsLoopExit = true;
        try {
            /// 打断睡眠，尽快醒来，并执行完成线程退出
            mRecorderThread.interrupt();
            /// 最多等待5s线程退出
            mRecorderThread.join(5000);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        /// 如果已经启动，需要停止掉
        if (mInitSuceed) {
            // stop is called only while recording; otherwise the instance is just released.
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                try {
                    mAudioRecord.stop();
                    mAudioRecord.release();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                mAudioRecord.release();
            }
        }

        isReleased = true;
        /// 重置标识量
        mIsRecorderStarted = false;
        // Cleared so the next initRecorder allocates a buffer sized for its own format.
        mOutBuffer = null;
        Log.d(TAG, "Stop audio recorder success !");
    }

    private static class AudioRecorderRunnable implements Runnable {
        @Override
        public void run() {
            int ret = -1;

            try {
                // Thread.interrupted clears the interrupt flag as it checks it; an interrupt
                // raised during sleep throws instead and ends the loop through the outer catch.
                while (!mIsLoopExit && !Thread.interrupted()) {
                    if (mInitSuceed) {
                        if (readBufSize > mMinBufferSize) {
                            Log.e(TAG, "Error record buffer overflow!");
                        }
                    }
                    /// 只有录音初始化成功才进行录音数据读取
                    if (mInitSuceed && mIsRecorderStarted) {
                        if (mOutBuffer == null) {
                            mOutBuffer = new byte[readBufSize];
                        }
                        // A blocking read of one full frame; because the loop waits here, reads
                        // arrive at the audio rate and need no extra sleep.
                        ret = mAudioRecord.read(mOutBuffer, 0, mOutBuffer.length);
                        //录制完成数据 send to data engine
                        if (ret == readBufSize) {
                            if (mLoopCounter < 5 && mLoopCounter >= 0) {
                                Log.e(TAG, "Record success: ret=" + ret);
                            }
                            // 录音数据有效时进行数据刷新
                            OnAudioRecorderRefresh(mOutBuffer, readBufSize);
                            // 3 marks the last read as successful.
                            mRecordStatus = 3;
                        } else {
                            switch (ret) {
                                case AudioRecord.ERROR_INVALID_OPERATION:
                                    mInitStatus = AudioRecord.ERROR_INVALID_OPERATION;
                                    AudioRecordError = "Error ERROR_INVALID_OPERATION";
                                    break;

                                case AudioRecord.ERROR_BAD_VALUE:
                                    mInitStatus = AudioRecord.ERROR_BAD_VALUE;
                                    AudioRecordError = "Error ERROR_BAD_VALUE";
                                    break;

                                case AudioRecord.ERROR:
                                    mInitStatus = AudioRecord.ERROR;
                                    AudioRecordError = "Error Other ERRORs";
                                    break;

                                case 0:
                                    mInitStatus = -5;
                                    AudioRecordError = "Error Record Size=0, maybe record right NOT be enabled in some special android phone!!";
                                    break;
                                default:
                            }
                            // The -4 set here is overwritten by ret a few lines below and only
                            // shows up in the debug log.
                            if (ret == 0) {
                                AudioRecordError = "Error no data";
                                mRecordStatus = -4;
                            }

                            if (mErrorCounter % 100 == 0) {
                                NativeEngine.logcat(2, "ScreenAudioRecorder",
                                        "mRecordStatus: " + mRecordStatus + "AudioRecordError：" + AudioRecordError);
                            }
                            Log.d(TAG, "error mRecordStatus:" + mRecordStatus);
                            mErrorCounter++;
                            // After a failed read, getRecorderStatus returns the raw read result:
                            // an error code, 0, or the short byte count.
                            mRecordStatus = ret;
                            /// 重置录音数据缓冲区数据
                            Arrays.fill(mOutBuffer, (byte) 0);
                            // 录音数据无效
                            OnAudioRecorderRefresh(mOutBuffer, readBufSize);
                            // Pauses for one frame interval so repeated failed reads do not make
                            // the loop spin.
                            Thread.sleep(DEFAULT_FRAME_MS);
                            if (mLoopCounter < 5 && mLoopCounter >= 0) {
                                Log.e(TAG, AudioRecordError);
                            }
                        }
                        mLoopCounter++;
                    } else {
                        // stopRecorder may have cleared the buffer while this thread was still
                        // running, so it is reallocated before use.
                        if (mOutBuffer == null) {
                            mOutBuffer = new byte[readBufSize];
                        }
                        if (mOutBuffer != null) {
                            Arrays.fill(mOutBuffer, (byte) 0);
                            // 录音未启动，将音频强制置空
                            OnAudioRecorderRefresh(mOutBuffer, readBufSize);
                        }

                        // 小憩一会儿
                        Thread.sleep(DEFAULT_FRAME_MS);
                    }
                }

                Log.d(TAG, "Recorder thread exit!");
            } catch (Throwable t) {
                t.printStackTrace();
                Log.e(TAG, "Recorder thread exit!");
            }
        }
    }


    // ****************************************************************************
    /**
     * Description:
     * 录音数据更新回调
     *
     * @param buffer       录音数据
     * @return void
     */
    public static void OnAudioRecorderRefresh(byte[] buffer, int size) {
        try {
            api.inputAudioFrameForMix(10, buffer, buffer.length, frameInfo, System.currentTimeMillis());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
