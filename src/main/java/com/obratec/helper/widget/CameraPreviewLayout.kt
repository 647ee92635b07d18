package com.obratec.helper.widget

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.obratec.helper.R
import com.obratec.helper.usbpushlib.helper.Camera3Helper
import com.obratec.helper.usbpushlib.media.CameraSender

/**
 * Pass to requestPermissions and match it in onRequestPermissionsResult.
 */
const val CAMERA_REQUEST_CODE = 101

/**
 * Full-screen camera overlay. It shows the preview in a TextureView and sends frames to a
 * CameraSender sized from the camera's reported preview size.
 */
class CameraPreviewLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), TextureView.SurfaceTextureListener {

    private var textureView: TextureView
    private var previewWidth = 0
    private var previewHeight = 0
    private var camera3Helper: Camera3Helper? = null
    private var cameraSender: CameraSender? = null

    private var iv_back: View
    private var iv_turn_camera: View

    init {
        inflate(context, R.layout.layout_camera_preview, this)
        textureView = findViewById(R.id.textureView)
        iv_back = findViewById(com.cdx.remote.control.R.id.iv_back)
        iv_turn_camera = findViewById(R.id.iv_turn_camera)

        textureView.surfaceTextureListener = this
        iv_back.setOnClickListener { close() }
        iv_turn_camera.setOnClickListener { camera3Helper?.switchCamera() }
        // The empty listener takes every touch, so views underneath get no clicks while this
        // overlay is shown.
        setOnClickListener { }
    }

    fun start() {
        visibility = View.VISIBLE
        // Releases any earlier helper so that calling start() again never leaves two cameras open.
        camera3Helper?.close()
        camera3Helper = Camera3Helper(context, object : Camera3Helper.PreViewCallBack {
            override fun getPreView(width: Int, height: Int): Surface? {
                Log.e("PreViewCallBack", "$width,$height")
                // Stores the size upright (width <= height). For example, 1920x1080 becomes
                // 1080x1920. The sender still gets the raw size.
                if (width > height) {
                    previewWidth = height
                    previewHeight = width
                } else {
                    previewWidth = width
                    previewHeight = height
                }
                // Queued on this view's thread so onLayout uses the new size.
                post { requestLayout() }
                cameraSender?.onClose()
                // The buffer is width*height*3 bytes. For 1280x720 that is 2,764,800 bytes.
                cameraSender = CameraSender(width, height, width * height * 3, 24).apply {
                    init()
                    start()
                }
                return cameraSender!!.getSurface()
            }
        })
        // If the surface is not ready yet, onSurfaceTextureAvailable starts the camera later.
        if (textureView.isAvailable) {
            camera3Helper?.start(textureView)
        }
    }

    fun close() {
        try {
            camera3Helper?.close()
            cameraSender?.onClose()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        visibility = View.GONE
    }

    fun checkPermissions(activity: Activity): Boolean {
        //检查权限
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermissions(activity: Activity, requestCode: Int) {
        // Below API 23 the permission is granted at install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), requestCode)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, this.left, this.top, this.right, this.bottom)
        // Does nothing until the first preview size arrives.
        if (previewWidth == 0 || previewHeight == 0) {
            return
        }
        val constraintHeight = bottom - top
        if (constraintHeight <= 0) {
            return
        }
        val constraintWidth = right - left
        if (constraintWidth <= 0) {
            return
        }
        // Cross-multiplying compares the two aspect ratios without division. A 1000x1000 box and a
        // 1080x1920 preview give a width of 1000*1080/1920 = 562, rounded down.
        if (constraintWidth * previewHeight > constraintHeight * previewWidth) {
            val scaleWidth = constraintHeight * previewWidth / previewHeight
            val childLayoutParams = textureView.layoutParams
            if (scaleWidth != childLayoutParams.width || constraintHeight != childLayoutParams.height) {
                childLayoutParams.width = scaleWidth
                childLayoutParams.height = constraintHeight
                textureView.layoutParams = childLayoutParams
            }
        } else {
            val childLayoutParams = textureView.layoutParams
            val scaleHeight = constraintWidth * previewHeight / previewWidth
            if (constraintWidth != childLayoutParams.width || scaleHeight != childLayoutParams.height) {
                childLayoutParams.width = constraintWidth
                childLayoutParams.height = scaleHeight
                textureView.layoutParams = childLayoutParams
            }
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // start() must run before the surface appears, or camera3Helper is still null here.
        camera3Helper!!.start(textureView)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // With false, TextureView does not release the SurfaceTexture itself.
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }
}
