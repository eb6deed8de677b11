/*
 * Runs one Camera2 device for photos and video, and lies over the preview so taps set focus and
 * pinches set zoom. When the texture is ready, openCamera leads to onOpened and then
 * createSession, whose onConfigured starts the repeating request from startPreview. Size, mode and
 * recording changes rebuild the whole session, while flash, zoom and focus changes replace the
 * repeating request. cameraState gates the calls: takePicture, focusAt and startRecording act only
 * in STATE_PREVIEW. A still runs from captureStill into the JPEG ImageReader and on to
 * onImageAvailable, which saves the file, returns to preview and may chain the next burst shot.
 */
package com.ixredex.remotecamera.views

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.graphics.ImageFormat
import android.media.ImageReader
import android.media.MediaActionSound
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.TextureView
import android.view.View
import androidx.core.content.FileProvider
import com.ixredex.remotecamera.activities.MainActivity
import com.ixredex.remotecamera.model.Resolution
import com.ixredex.remotecamera.settings.RotationUtils
import com.ixredex.remotecamera.util.MediaFiles
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * The Camera2 preview and controller. It lies over the preview texture, where a tap focuses and a
 * pinch zooms. Camera callbacks run on the main looper.
 */
@SuppressLint("ViewConstructor", "MissingPermission")
class CameraHost(
    private val activity: MainActivity,
    private val textureView: AutoFitTextureView,
    private var isPhotoMode: Boolean,
    private val zoomListener: (Float) -> Unit
) : View(activity) {
    /**
     * Values of cameraState. STATE_OPENING also covers a session rebuild, because createSession
     * sets it and only onConfigured moves on to preview or recording.
     */
    private val TAG = "CameraHost"
    private val STATE_CLOSED = 0
    private val STATE_PREVIEW = 1
    private val STATE_OPENING = 2
    private val STATE_CAPTURING = 3
    private val STATE_RECORDING = 4

    /**
     * Every camera, session, capture and image callback is given this main-looper handler, and
     * stopVideoCapture posts its UI work here too.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val manager = activity.getSystemService(CameraManager::class.java)
    private val settings = MediaFiles.getSettings(activity)

    /**
     * The last used camera id. init swaps in the first listed id when the saved one is no longer
     * offered.
     */
    private var cameraId = settings.getLastUsedCamera()
    private lateinit var characteristics: CameraCharacteristics
    private var photoSizes = listOf<Resolution>()
    private var videoSizes = listOf<Resolution>()
    /**
     * The sensor's active area, in which zoom crops are centred. It is an empty Rect when the
     * camera does not report it.
     */
    private var activeArray = Rect()
    private var cameraState = STATE_CLOSED

    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    private var previewSurface: Surface? = null
    private var recorder: MediaRecorder? = null
    private var videoPath = ""
    /**
     * True only from recorder.start in onConfigured until stopVideoCapture. While that session is
     * being built, recorder is already set but not started.
     */
    private var isRecording = false
    /**
     * While this is set, each saved photo calls takePicture again. stopBurstCapture and
     * closeCamera clear it.
     */
    private var isBurst = false

    /**
     * 0 is off. 1 is forced flash in photo mode and the torch in video mode. Any other value is
     * auto flash in photo mode. The state is ignored when the camera has no flash unit.
     */
    private var flashState = 0
    private var zoom = 1f
    /**
     * The metering area from the last tap. While it is set, autofocus runs single-shot on this
     * area instead of continuously. It is cleared after each saved photo and on a camera switch.
     */
    private var focusRegion: MeteringRectangle? = null
    private var targetUri: Uri? = null
    private var isImageCaptureIntent = false

    /**
     * The upper bound for zoom, taken from the camera's maximum digital zoom. It is 1 when not
     * reported, which keeps zoom fixed at 1.
     */
    var maxZoomLevel = 1f
        private set

    /** The size the stored index picks for the current camera and mode. */
    val currentResolution: Resolution
        get() {
            // The saved index is clamped to the list. For example, an index of 7 with 5 sizes
            // picks sizes[4], the smallest one, because lists are sorted largest first.
            val sizes = currentSizes()
            return sizes[currentIndex().coerceIn(0, sizes.size - 1)]
        }

    private val scaleDetector = ScaleGestureDetector(activity, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The factor is the change since the last scale event, so multiplying builds up the
            // whole pinch. setZoom clamps the result.
            setZoom(zoom * detector.scaleFactor)
            return true
        }
    })

    private val tapDetector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event makes the detector follow the gesture through to onSingleTapUp.
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            focusAt(e.x, e.y)
            return true
        }
    })

    init {
        // Falls back to the first listed camera when the saved id is no longer offered.
        if (cameraId !in manager.cameraIdList) cameraId = manager.cameraIdList.first()
        loadCharacteristics()
    }

    private fun loadCharacteristics() {
        characteristics = manager.getCameraCharacteristics(cameraId)
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        // Sorted by pixel count, largest first, so a saved index of 0 means the largest size.
        photoSizes = map.getOutputSizes(ImageFormat.JPEG).map { Resolution(it.width, it.height) }.sortedDescending()
        // A camera with no MediaRecorder sizes gets an empty list. currentSizes then falls back to
        // photo sizes, and isVideoModeAvailable reports false.
        videoSizes = (map.getOutputSizes(MediaRecorder::class.java) ?: emptyArray())
            .map { Resolution(it.width, it.height) }.sortedDescending()
        activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: Rect()
        maxZoomLevel = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
        // Zoom resets because the crop is computed from this camera's active array and maximum.
        zoom = 1f
    }

    private fun isFront() =
        characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

    private fun currentSizes() = if (isPhotoMode || videoSizes.isEmpty()) photoSizes else videoSizes

    /**
     * There are four separate saved indices, one for each facing and mode.
     */
    private fun currentIndex() = when {
        isFront() && isPhotoMode -> settings.getFrontPhotoResolutionIndex()
        isFront() -> settings.getFrontVideoResolutionIndex()
        isPhotoMode -> settings.getBackPhotoResolutionIndex()
        else -> settings.getBackVideoResolutionIndex()
    }

    fun getPhotoResolution(): List<Resolution> = photoSizes

    fun getVideoResolution(): List<Resolution> = videoSizes

    fun getCameraState() = cameraState

    fun isVideoMode() = !isPhotoMode

    fun isVideoModeAvailable() = videoSizes.isNotEmpty()

    fun isRecordingVideo() = isRecording

    fun setIsImageCaptureIntent(isImageCapture: Boolean) {
        isImageCaptureIntent = isImageCapture
    }

    fun setTargetUri(uri: Uri) {
        targetUri = uri
    }

    /** Stores the size's index for the current camera and mode and restarts the session at it. */
    fun setResolution(resolution: Resolution) {
        // A size that is not in the current list is ignored. The index points into the
        // largest-first list.
        val index = currentSizes().indexOf(resolution)
        if (index < 0) return
        when {
            isFront() && isPhotoMode -> settings.setFrontPhotoResolutionIndex(index)
            isFront() -> settings.setFrontVideoResolutionIndex(index)
            isPhotoMode -> settings.setBackPhotoResolutionIndex(index)
            else -> settings.setBackVideoResolutionIndex(index)
        }
        createSession()
    }

    fun onActivityResumed() {
        // createSession needs the SurfaceTexture, so when the texture is not ready, opening waits
        // for onSurfaceTextureAvailable.
        if (textureView.isAvailable) {
            openCamera()
        } else {
            textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = openCamera()
                override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}
                // Returning true lets the view release the SurfaceTexture itself when it is
                // destroyed.
                override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true
                override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
            }
        }
    }

    /** Called off the main thread: closes the recording, session and camera. */
    fun onActivityPaused() {
        // stopVideoCapture finishes the file before the session closes. Its posted createSession
        // returns early if closeCamera has cleared device by then.
        stopVideoCapture()
        closeCamera()
    }

    private fun openCamera() {
        // Acts only from STATE_CLOSED, so a repeated resume or texture callback does not open the
        // camera twice.
        if (cameraState != STATE_CLOSED) return
        cameraState = STATE_OPENING
        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                device = camera
                createSession()
            }

            override fun onDisconnected(camera: CameraDevice) = closeCamera()

            override fun onError(camera: CameraDevice, error: Int) {
                Log.e(TAG, "openCamera: error $error")
                closeCamera()
            }
        }, handler)
    }

    private fun closeCamera() {
        // Burst stops with the camera. previewSurface is kept and reused by the next session.
        isBurst = false
        session?.close()
        session = null
        device?.close()
        device = null
        imageReader?.close()
        imageReader = null
        cameraState = STATE_CLOSED
        activity.setCameraAvailable(false)
    }

    /** A preview session for the mode: with a JPEG reader in photo mode, with the recorder while recording. */
    private fun createSession() {
        // Waits until onOpened has set device. A session's outputs are fixed when it is created,
        // so the old session and reader are closed and both are rebuilt for the current mode and
        // size.
        val camera = device ?: return
        session?.close()
        imageReader?.close()
        imageReader = null
        cameraState = STATE_OPENING
        val size = currentResolution
        // Picks the widest texture size that has exactly the capture size's shape and is at most
        // 1920 wide, checked by cross-multiplying. For 4000x3000, 1440x1080 passes (1440*3000 =
        // 1080*4000) but 1920x1080 does not. With no match, the capture size itself is used.
        val previewSize = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            .getOutputSizes(SurfaceTexture::class.java)
            .filter { it.width * size.height == it.height * size.width && it.width <= 1920 }
            .maxByOrNull { it.width } ?: android.util.Size(size.width, size.height)
        // Width and height are swapped because sensor sizes are landscape while the view is
        // portrait, so 1440x1080 makes the view 1080:1440.
        textureView.setAspectRatio(previewSize.height, previewSize.width)
        textureView.surfaceTexture!!.setDefaultBufferSize(previewSize.width, previewSize.height)
        // Created once from the texture and reused across sessions and camera switches.
        val preview = previewSurface ?: Surface(textureView.surfaceTexture).also { previewSurface = it }
        val outputs = mutableListOf(preview)
        if (isPhotoMode) {
            // A JPEG reader at the full capture size that holds up to two images. onImageAvailable
            // closes each image after copying it.
            imageReader = ImageReader.newInstance(size.width, size.height, ImageFormat.JPEG, 2).apply {
                setOnImageAvailableListener({ reader -> onImageAvailable(reader) }, handler)
                outputs.add(surface)
            }
        }
        // A prepared recorder adds its input surface, so one session feeds both the preview and
        // the video.
        recorder?.let { outputs.add(it.surface) }
        camera.createCaptureSession(outputs, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(configured: CameraCaptureSession) {
                session = configured
                startPreview()
                // The recorder starts only here, once a session that writes to its surface is
                // configured. startRecording only prepares it.
                if (recorder != null) {
                    recorder!!.start()
                    isRecording = true
                    cameraState = STATE_RECORDING
                    activity.updateRecordingUi(true)
                } else {
                    cameraState = STATE_PREVIEW
                }
                activity.setCameraAvailable(true)
            }

            override fun onConfigureFailed(failed: CameraCaptureSession) {
                Log.e(TAG, "createSession: configure failed")
                // With the state closed, takePicture, focusAt and startRecording do nothing until
                // a new session is configured.
                cameraState = STATE_CLOSED
            }
        }, handler)
    }

    private fun startPreview() {
        val camera = device ?: return
        // Uses the record template while a recorder exists, with the recorder surface as a second
        // target. Replacing the repeating request is how flash, zoom and focus changes take
        // effect.
        val builder = camera.createCaptureRequest(
            if (recorder != null) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW
        )
        builder.addTarget(previewSurface!!)
        recorder?.let { builder.addTarget(it.surface) }
        applySettings(builder)
        session?.setRepeatingRequest(builder.build(), null, handler)
    }

    /** Flash, white balance, zoom crop and the focus point, as they are set now. */
    private fun applySettings(builder: CaptureRequest.Builder) {
        // Preview, focus-trigger and still requests all pass through here, so they share the same
        // flash, white balance, crop and focus area.
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
        builder.set(
            CaptureRequest.CONTROL_AWB_MODE,
            if (settings.isCameraAwb()) CaptureRequest.CONTROL_AWB_MODE_AUTO else CaptureRequest.CONTROL_AWB_MODE_OFF
        )
        val hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        builder.set(CaptureRequest.CONTROL_AE_MODE, when {
            !hasFlash || flashState == 0 || !isPhotoMode -> CaptureRequest.CONTROL_AE_MODE_ON
            flashState == 1 -> CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
            else -> CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
        })
        // The torch is used only in video mode with flash state 1. In photo mode the AE mode above
        // fires the flash.
        builder.set(
            CaptureRequest.FLASH_MODE,
            if (hasFlash && flashState == 1 && !isPhotoMode) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF
        )
        builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion())
        val region = focusRegion
        if (region != null) {
            // With a tapped region, AF is single-shot AUTO, so the trigger in focusAt locks onto
            // it, and exposure meters the same area.
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(region))
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, arrayOf(region))
        } else {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        }
    }

    /**
     * A centre crop of 1/zoom of the active array. For a 4000x3000 array at (0,0) and zoom 2, the
     * crop is 2000x1500, from (1000,750) to (3000,2250).
     */
    private fun cropRegion(): Rect {
        val width = (activeArray.width() / zoom).toInt()
        val height = (activeArray.height() / zoom).toInt()
        val left = activeArray.centerX() - width / 2
        val top = activeArray.centerY() - height / 2
        return Rect(left, top, left + width, top + height)
    }

    fun setFlashlightState(state: Int) {
        flashState = state
        // Re-issues the preview only while a session is running. Otherwise the next startPreview
        // picks up the state through applySettings.
        if (cameraState == STATE_PREVIEW || cameraState == STATE_RECORDING) startPreview()
    }

    /** Crops the sensor to 1/zoom, kept within 1..maxZoomLevel. */
    fun setZoom(newZoom: Float) {
        // The value is clamped before it is used and before the listener hears it. For example, 6
        // with a maximum of 4 reports 4.
        zoom = newZoom.coerceIn(1f, maxZoomLevel)
        if (cameraState == STATE_PREVIEW || cameraState == STATE_RECORDING) startPreview()
        zoomListener(zoom)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        // Taps are ignored during a pinch, so a zoom gesture does not also move the focus.
        if (!scaleDetector.isInProgress) tapDetector.onTouchEvent(event)
        // Always consumed, so both detectors get the whole event stream.
        return true
    }

    /** Meters and focuses on the touched point, then draws the focus circle there. */
    private fun focusAt(x: Float, y: Float) {
        // Needs a live preview and a laid-out view, because the mapping divides by width and
        // height.
        if (cameraState != STATE_PREVIEW || width == 0 || height == 0) return
        // The preview is portrait while the sensor is landscape: screen y runs along sensor x.
        val crop = cropRegion()
        // For example, with a 1080x1920 view over the crop (0,0)-(4000,3000), a tap at (540, 960)
        // maps to sensor point (2000, 1500).
        val sensorX = crop.left + (y / height * crop.width()).toInt()
        val sensorY = crop.top + ((1 - x / width) * crop.height()).toInt()
        // The square's side is a tenth of the crop width, which is 400 for that crop, centred on
        // the point. Left and top are clamped at 0.
        val half = crop.width() / 20
        focusRegion = MeteringRectangle(
            (sensorX - half).coerceAtLeast(0), (sensorY - half).coerceAtLeast(0), half * 2, half * 2,
            MeteringRectangle.METERING_WEIGHT_MAX - 1
        )
        val builder = device!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        builder.addTarget(previewSurface!!)
        applySettings(builder)
        // The AF trigger goes out once as a single capture. The repeating preview is then rebuilt
        // without the trigger but with the new region.
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
        session?.capture(builder.build(), null, handler)
        startPreview()
        activity.showFocusCircle(x, y)
    }

    fun toggleFrontBackCamera() {
        // Takes the first listed id other than the current one. With a single camera, nothing
        // changes.
        val other = manager.cameraIdList.firstOrNull { it != cameraId } ?: return
        // Closing first resets the state to STATE_CLOSED, which openCamera requires. The old tap
        // region belongs to the old sensor, so it is dropped.
        closeCamera()
        cameraId = other
        settings.setLastUsedCamera(cameraId)
        loadCharacteristics()
        focusRegion = null
        openCamera()
        activity.setCameraIcon(isFront())
    }

    /**
     * Rebuilding the session adds the JPEG reader and switches the size list to photo sizes.
     */
    fun initPhotoMode() {
        isPhotoMode = true
        createSession()
    }

    /**
     * Rebuilding the session drops the JPEG reader. Until a recording starts, the session carries
     * only the preview.
     */
    fun initVideoMode() {
        isPhotoMode = false
        createSession()
    }

    /** Focuses first when the setting asks for it, then captures a still into the JPEG reader. */
    fun takePicture() {
        // Needs a preview session with a reader, which means photo mode. STATE_CAPTURING blocks
        // further shots until onImageAvailable returns to preview.
        if (cameraState != STATE_PREVIEW || imageReader == null) return
        cameraState = STATE_CAPTURING
        if (!settings.isFocusBeforeCapture()) {
            captureStill()
            return
        }
        val builder = device!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        builder.addTarget(previewSurface!!)
        applySettings(builder)
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
        // The still follows once the AF trigger completes. The AF state is only logged, so the
        // photo is taken whether or not focus locked.
        session!!.capture(builder.build(), object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(captureSession: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                val af = result.get(CaptureResult.CONTROL_AF_STATE)
                Log.d(TAG, "takePicture: focused $af")
                captureStill()
            }
        }, handler)
    }

    private fun captureStill() {
        val camera = device ?: return
        val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
        builder.addTarget(imageReader!!.surface)
        applySettings(builder)
        builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation())
        // JPEG_QUALITY takes a byte, so the setting is narrowed. The same setting is used when
        // re-encoding in onImageAvailable.
        builder.set(CaptureRequest.JPEG_QUALITY, settings.getPhotoQuality().toByte())
        session!!.capture(builder.build(), null, handler)
        if (settings.isSound()) MediaActionSound().play(MediaActionSound.SHUTTER_CLICK)
    }

    /** The sensor's turn plus the device's, mirrored for the front camera. */
    private fun jpegOrientation(): Int {
        // For example, with sensor 270 and device 90, the back camera gets (270+90)%360 = 0 and
        // the front camera gets (270-90+360)%360 = 180. The recorder uses the same value as its
        // orientation hint.
        val sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val device = RotationUtils.toDegrees(activity.getOrientation())
        return if (isFront()) (sensor - device + 360) % 360 else (sensor + device) % 360
    }

    private fun onImageAvailable(reader: ImageReader) {
        val image = reader.acquireNextImage() ?: return
        val buffer = image.planes[0].buffer
        // Copying the bytes out lets the Image be closed at once, which frees one of the reader's
        // two slots.
        var bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        image.close()
        val mirror = isFront() && settings.isFlipPhotos()
        if (mirror || !settings.isSavePhotoMetadata()) {
            // Decoding and encoding again drops the metadata; a mirrored photo keeps none either.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // preScale(-1, 1) flips the image left to right. Without mirroring, the identity
            // matrix only re-encodes.
            val matrix = Matrix().apply { if (mirror) preScale(-1f, 1f) }
            val out = ByteArrayOutputStream()
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                .compress(Bitmap.CompressFormat.JPEG, settings.getPhotoQuality(), out)
            bytes = out.toByteArray()
        }
        val uri = targetUri
        // For an image-capture request with a target uri, the JPEG is written to that uri and its
        // path is reported. Otherwise the JPEG goes to a new media file.
        val path = if (isImageCaptureIntent && uri != null) {
            activity.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            uri.path ?: uri.toString()
        } else {
            MediaFiles.getOutputMediaFile(activity, true).also { FileOutputStream(it).use { out -> out.write(bytes) } }
        }
        // Returns to preview before the burst call below, because takePicture requires
        // STATE_PREVIEW. The tap region is dropped so AF goes back to continuous.
        cameraState = STATE_PREVIEW
        focusRegion = null
        startPreview()
        activity.onMediaSaved(path)
        activity.setCameraButtonEnabled(false)
        if (isBurst) takePicture()
    }

    /** Photo after photo until stopBurstCapture. */
    fun startBurstCapture() {
        // The flag is set before the first shot so that onImageAvailable chains the next one.
        isBurst = true
        takePicture()
    }

    fun stopBurstCapture() {
        isBurst = false
    }

    fun toggleRecording() {
        if (isRecording) stopVideoCapture() else startRecording()
    }

    /** Prepares the recorder at the current video size and rebuilds the session with it. */
    private fun startRecording() {
        // Acts only from a live preview in video mode.
        if (cameraState != STATE_PREVIEW || isPhotoMode) return
        val size = currentResolution
        videoPath = MediaFiles.getOutputMediaFile(activity, false)
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            // The encoder size follows the chosen video resolution, and the orientation hint
            // matches the JPEG rotation.
            setOutputFile(videoPath)
            setVideoEncodingBitRate(10_000_000)
            setVideoFrameRate(30)
            setVideoSize(size.width, size.height)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOrientationHint(jpegOrientation())
            // The recorder's surface is usable only after prepare(), and createSession then adds
            // it as an output.
            prepare()
        }
        createSession()
    }

    /** Stops a running recording, scans the file and hands its uri to the activity. */
    fun stopVideoCapture() {
        // Does nothing without a recorder. Clearing the field first makes the rebuilt session
        // preview-only.
        val running = recorder ?: return
        recorder = null
        // Calls stop() only if start() ran in onConfigured. A recorder that was prepared but never
        // started is just released.
        if (isRecording) running.stop()
        running.release()
        isRecording = false
        val path = videoPath
        // Posted because onActivityPaused calls this off the main thread, while UI and session
        // work run on the main looper.
        handler.post {
            activity.updateRecordingUi(false)
            createSession()
        }
        // Once the scan finishes, the file's uri under the app's provider authority is posted to
        // the activity.
        MediaScannerConnection.scanFile(activity, arrayOf(path), null) { _, _ ->
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.provider", File(path))
            handler.post { activity.returnCapturedUri(uri) }
        }
    }
}
