package com.obratec.helper.widget

/**
 * Pass to requestPermissions and match it in onRequestPermissionsResult.
 */
const val CAMERA_REQUEST_CODE = 101
