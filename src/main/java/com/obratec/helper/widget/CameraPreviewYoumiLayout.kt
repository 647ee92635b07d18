package com.obratec.helper.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.obratec.helper.R
import com.obratec.helper.manager.YoumiManager
import com.obratec.helper.youmi.MyVideoRenderer
import com.alvivan.voiceengine.api
import com.alvivan.voiceengine.video.EglBase
import com.alvivan.voiceengine.video.RendererCommon
import com.alvivan.voiceengine.video.SurfaceViewRenderer

/**
 * Camera overlay whose frames are drawn by the voice engine's renderer.
 */
class CameraPreviewYoumiLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var mSurfaceViewRenderer: SurfaceViewRenderer
    private var previewWidth = 0
    private var previewHeight = 0

    private var iv_back: View
    private var iv_turn_camera: View

    init {
        inflate(context, R.layout.layout_camera_preview2, this)
        mSurfaceViewRenderer = findViewById(R.id.mSurfaceViewRenderer)
        iv_back = findViewById(com.cdx.remote.control.R.id.iv_back)
        iv_turn_camera = findViewById(R.id.iv_turn_camera)
        iv_back.setOnClickListener { close() }
        iv_turn_camera.setOnClickListener { YoumiManager.getInstance().switchCamera() }
        // The empty listener takes every touch so views underneath stay inert.
        setOnClickListener { }
        initRenderer()
    }

    private fun initRenderer() {
        // Shares the engine's EGL context so this renderer can draw textures the engine creates.
        val shareEGLContext = EglBase.createContext(api.sharedEGLContext())
        mSurfaceViewRenderer.init(shareEGLContext, null)
        mSurfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        mSurfaceViewRenderer.setMirror(false)
        // Zero alpha lets the layout behind show through the letterbox bars.
        mSurfaceViewRenderer.setRenderBackgroundColor(0,0,0,0)

        // Frames reach the screen only after this renderer is registered.
        MyVideoRenderer.getInstance().setRender(mSurfaceViewRenderer)
    }

    fun start() {
        visibility = View.VISIBLE
        YoumiManager.getInstance().init(YoumiManager.TYPE_CAMERA)
    }

    fun close() {
        visibility = View.GONE
        YoumiManager.getInstance().stopCamera()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The screen is gone: the singleton lets go of this view, and the renderer of its EGL
        // context.
        MyVideoRenderer.getInstance().deleteRender()
        mSurfaceViewRenderer.release()
    }
}
