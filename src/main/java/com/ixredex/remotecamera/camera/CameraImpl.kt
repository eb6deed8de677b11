package com.ixredex.remotecamera.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/**
 * Which cameras the device has, read from CameraManager.
 */
class CameraImpl(context: Context) {
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    fun getCountOfCameras(): Int = manager.cameraIdList.size

    /** The first back-facing camera's id, or 0 when there is none. */
    fun getBackCameraId(): Int = manager.cameraIdList.firstOrNull {
        manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
    }?.toInt() ?: 0
}
