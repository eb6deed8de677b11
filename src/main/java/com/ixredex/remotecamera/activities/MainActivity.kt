/*
 * Runs the camera screen. Once camera and storage permissions are granted, it builds a CameraHost
 * preview, a circular menu of five settings submenus, a zoom seekbar, and the mode, switch and
 * thumbnail buttons. Taps, hardware keys and device rotation are then turned into camera actions.
 * Submenu opening and auto-hide, the countdown before the shutter, the shutter itself and the
 * ratio icon refresh all go through one main-looper MainHandler by message code. Shared fields
 * such as countdownSeconds, isPhotoMode and isCameraAvailable, along with getCameraState()
 * returning 1, gate the camera switch, mode switch, submenus, preview and shutter. Image and video
 * capture requests from other apps hide the mode controls and finish the activity with a result
 * once media is ready.
 */
package com.ixredex.remotecamera.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import b.d.a.l.a_2
import b.d.a.l.e
import b.d.a.l.l
import b.d.a.l.p

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.ixredex.remotecamera.R
import com.ixredex.remotecamera.camera.CameraImpl
import com.ixredex.remotecamera.callback.IconHost
import com.ixredex.remotecamera.menu.BaseMenuFragment
import com.ixredex.remotecamera.menu.DelayMenuFragment
import com.ixredex.remotecamera.menu.ExposureMenuFragment
import com.ixredex.remotecamera.menu.FlashMenuFragment
import com.ixredex.remotecamera.menu.MultiMenuFragment
import com.ixredex.remotecamera.menu.RatioFragment
import com.ixredex.remotecamera.util.MediaFiles
import com.ixredex.remotecamera.views.AutoFitTextureView
import com.ixredex.remotecamera.views.CameraHost
import com.ixredex.remotecamera.views.FocusCircleView
import com.ixredex.remotecamera.views.UpCircleMenuLayout
import com.ixredex.remotecamera.views.VerticalSeekBar

class MainActivity : BaseActivity(), IconHost {
    private val TAG = "MainActivity"
    /**
     * Delay in milliseconds before hideModeButtons fades out the mode switch and the thumbnail.
     */
    private val FADE_DELAY_MS = 3000L
    /**
     * Duration of each half of the shutter darkening in handleShutter, so the whole flash takes
     * 200 ms.
     */
    private val FLASH_DURATION = 100L
    /**
     * Message codes for MainHandler; codes 0 and 1 appear as bare literals, and 1 opens a submenu.
     */
    private val MSG_HIDE_SUBMENU = 2
    private val MSG_TRY_SHUTTER = 3
    private val MSG_READY_SHUTTER = 4
    private val MSG_UPDATE_RATIO = 5

    /**
     * Created in initializeCamera; resetRecordingTimer clears all its callbacks, which stops the
     * recording clock.
     */
    lateinit var mTimerHandler: Handler
    private lateinit var mFadeHandler: Handler
    /**
     * Null until initializeCamera and again after onDestroy; most methods dereference it with !!,
     * so they must run between those two points.
     */
    private var cameraView: CameraHost? = null

    /**
     * Content URI of the newest photo or video shown in the thumbnail; showLastMediaPreview does
     * nothing while it is null.
     */
    private var mPreviewUri: Uri? = null
    private var isPhotoMode = false
    /**
     * Set from outside through setCameraAvailable; checkCameraAvailable gates the shutter, camera
     * switch and mode switch on it.
     */
    private var isCameraAvailable = false
    private var isVideoCapture = false
    /**
     * True from a camera or volume key-down that this activity consumes until its key-up, so
     * repeats are not handled again as first presses.
     */
    private var isKeyHeld = false

    /**
     * Seconds shown by the recording clock, incremented once per tick of startRecordingTimer.
     */
    private var recordingSeconds = 0
    /**
     * 0 for the natural position, 1 or 2 for the two sideways ranges set by the orientation
     * listener.
     */
    private var orientation = 0

    private lateinit var mCameraImpl: CameraImpl
    private lateinit var mFocusCircleView: FocusCircleView
    private lateinit var mOrientationEventListener: OrientationEventListener


    // Submenu fragments
    private lateinit var flashMenuFragment: FlashMenuFragment
    private lateinit var ratioMenuFragment: RatioFragment
    private lateinit var delayMenuFragment: DelayMenuFragment
    private lateinit var multiFragment: MultiMenuFragment
    private lateinit var exposureMenuFragment: ExposureMenuFragment
    /**
     * Fragment currently placed in sub_menu_frg, or null before any submenu has been opened.
     */
    private var subMenuFragment: BaseMenuFragment? = null


    /**
     * One-shot flag that makes the zoom seekbar listener ignore the next progress change instead
     * of zooming.
     */
    private var zoomSuppressed = false
    /**
     * Set when a key repeat is seen, so that the following key-up in onKeyUp is swallowed.
     */
    private var longPressHandled = false
    /**
     * Time of the last accepted back press, used to require a second press within 2000 ms.
     */
    private var lastBackPressTime = 0L
    /**
     * Seconds left in the shutter countdown; any value above 0 blocks the camera switch, mode
     * switch, submenus, preview and photo capture.
     */
    private var countdownSeconds = 0
    /**
     * Circle menu position of the last submenu shown; it is compared with the menu's lastPos to
     * choose the slide animations.
     */
    private var lastSubMenuPos = 1

    /**
     * Key under which the support fragment manager stores fragment state; removing it in onCreate
     * and onSaveInstanceState keeps old submenu fragments from being restored.
     */
    private val BUNDLE_FRAGMENTS_KEY =
        "android:support:fragments"


    /**
     * Every message is handled on the main looper, so the view and fragment work below runs on the
     * UI thread no matter which thread sent it.
     */
    @SuppressLint("HandlerLeak")
    inner class MainHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {}
                // msg.obj is the circle menu position. The order 0 flash, 1 ratio, 2 multi, 3
                // delay, 4 exposure must match getMenuIconIds and setMenuIcon.
                1 -> when (msg.obj) {
                    0 -> transitionSubMenuFragment(flashMenuFragment)
                    1 -> transitionSubMenuFragment(ratioMenuFragment)
                    2 -> transitionSubMenuFragment(multiFragment)
                    3 -> transitionSubMenuFragment(delayMenuFragment)
                    4 -> transitionSubMenuFragment(exposureMenuFragment)
                }
                // Sent by scheduleHideSubMenu, where only the newest pending request survives.
                MSG_HIDE_SUBMENU -> hideSubMenuFragment()
                // A shutter press after any countdown has finished; when the camera is
                // unavailable, checkCameraAvailable's notice takes the place of the capture.
                MSG_TRY_SHUTTER -> {
                    Log.d(TAG, "handleMessage: MSG_TRY_SHUTTER 1")
                    if (checkCameraAvailable()) {
                        Log.d(TAG, "handleMessage: MSG_TRY_SHUTTER 2")
                        handleShutter()
                    }
                }
                // Countdown tick: each pass shows the current count, decrements it, animates for
                // about a second and then re-sends itself. With a delay of 3, startShutterDelay
                // shows 3 and leaves 2, the next passes here show 2 and then 1, and the pass that
                // finds 0 hides the text and sends MSG_TRY_SHUTTER.
                MSG_READY_SHUTTER -> {
                    Log.d(TAG, "handleMessage: MSG_READY_SHUTTER 1")
                    if (countdownSeconds > 0) {
                        findViewById<TextView>(R.id.tv_delay).animate().alpha(1f).scaleX(1f)
                            .scaleY(1f).setDuration(100).withEndAction {
                                findViewById<TextView>(R.id.tv_delay).text =
                                    countdownSeconds.toString()
                                // The decrement comes after the text is set, so the next pass
                                // shows one less.
                                countdownSeconds--
                                findViewById<TextView>(R.id.tv_delay).animate().alpha(0.8f)
                                    .scaleX(1.8f).scaleY(1.8f).setDuration(900)
                                    .withEndAction {
                                        this@MainHandler.sendEmptyMessage(
                                            MSG_READY_SHUTTER
                                        )
                                    }.start()
                            }.start()
                    } else {
                        findViewById<TextView>(R.id.tv_delay).visibility = View.GONE
                        // super is Handler here, so this posts to this same MainHandler.
                        super.sendEmptyMessage(MSG_TRY_SHUTTER)
                    }
                }
                // Sent 200 ms after a camera or mode switch so that the new resolution is read;
                // aspect ratios other than 16:9 and 4:3 leave the icon as it was.
                MSG_UPDATE_RATIO -> {
                    val currentRatio = cameraView?.currentResolution?.getAspectRatio(null)
                    if (currentRatio.equals("16:9")) {
                        val menu = findViewById<UpCircleMenuLayout>(R.id.circle_menu)
                        // Index 1 is the ratio item in the circle menu order.
                        val btnRatio = menu.itemViews[1] as ImageView
                        btnRatio.setImageResource(R.drawable.ic_ratio_169_select)
                    } else if (currentRatio.equals("4:3")) {
                        val menu = findViewById<UpCircleMenuLayout>(R.id.circle_menu)
                        val btnRatio = menu.itemViews[1] as ImageView
                        btnRatio.setImageResource(R.drawable.ic_ratio_43_select)
                    }
                }
            }
        }
    }

    /**
     * Built on the main looper when the field is initialised, so messages can be sent before
     * initializeCamera runs.
     */
    private val messageHandler = MainHandler(Looper.getMainLooper())

    /**
     * Wraps a circle menu position as msg.obj under code 1, so opening a submenu is queued on the
     * handler rather than done inside the click callback.
     */
    private fun sendFragmentMessage(id: Int) {
        val msg = messageHandler.obtainMessage()
        msg.what = 1
        msg.obj = id
        messageHandler.sendMessage(msg)
    }

    /**
     * The window flags let the screen show over the lock screen and turn the display on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        useDynamicTheme = false
        if (savedInstanceState != null) {
            Log.e(TAG, "onCreate: BUNDLE_FRAGMENTS_KEY $savedInstanceState")
            // This must happen before super.onCreate, which reads the bundle to restore fragments;
            // the menus are built fresh in setupMenus.
            savedInstanceState.remove(BUNDLE_FRAGMENTS_KEY)  // remove fragment restore data
        }


        super.onCreate(savedInstanceState)
        // Must stay before setContentView, which runs later in initializeCamera.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        Log.d(TAG, "onCreate: ")

        // initState must come first because initializeCamera reads mCameraImpl and isPhotoMode.
        initState()
        tryInitCamera()
        supportActionBar?.hide()
        // The listener is only created here; onResume enables it and onPause disables it.
        initOrientationListener()
    }

    /**
     * Resets the per-launch flags and reads the start mode; this runs before the permissions are
     * known.
     */
    private fun initState() {
        isPhotoMode = MediaFiles.getSettings(this).isInitPhotoMode()
        isCameraAvailable = false
        isVideoCapture = false
        isKeyHeld = false
        recordingSeconds = 0
        orientation = 0

        mCameraImpl = CameraImpl(applicationContext)

        // Storing the back camera id as last used makes initializeCamera see the back camera as
        // current.
        if (MediaFiles.getSettings(this).isAlwaysOpenBackCamera()) {
            MediaFiles.getSettings(this).setLastUsedCamera(mCameraImpl.getBackCameraId().toString())
        }
    }

    /**
     * Camera permission is asked first, and storage only after camera is granted. initializeCamera
     * runs only when both are granted, and any denial finishes the activity without a layout.
     */
    private fun tryInitCamera() {
        Log.d(TAG, "tryInitCamera: ")
        // 3: camera permission, 2: storage permission
        handlePermission(
            3
        ) { hasCamera ->
            if (hasCamera) {
                handlePermission(
                    2
                ) { hasStorage ->
                    if (hasStorage) {
                        initializeCamera()
                    } else {
                        e.V(this, R.string.no_storage_permissions)
                        finish()
                    }
                }
            } else {
                e.V(this, R.string.no_camera_permissions)
                finish()
            }
        }
    }

    /**
     * Order matters. The layout must exist before any findViewById, and checkVideoCaptureIntent
     * must set isPhotoMode before CameraHost receives it. setupMenus goes last because
     * getMenuIconIds needs cameraView's resolution.
     */
    private fun initializeCamera() {
        setContentView(R.layout.activity_main)
        setupButtonListeners()
        checkVideoCaptureIntent()

        val textureView = findViewById<AutoFitTextureView>(R.id.camera_texture_view)
        // The lambda receives zoom changes and only logs them.
        cameraView = CameraHost(
            this, textureView, isPhotoMode, { zoom ->
                Log.d(
                    TAG, "initializeCamera: zoom " + zoom + " a " + (zoom / cameraView?.maxZoomLevel!! * 100).toInt()
                )
            })

        findViewById<RelativeLayout>(R.id.view_holder).addView(cameraView)

        // Runs after cameraView exists, so a capture request's output URI can be handed to it.
        applyOutputUri()
        cameraView?.setIsImageCaptureIntent(isImageCaptureIntent())

        val lastCamera = MediaFiles.getSettings(this).getLastUsedCamera()
        // The button shows the camera it would switch to, so it gets the front icon when the back
        // camera was last used.
        val iconRes =
            if (lastCamera == mCameraImpl.getBackCameraId().toString()) R.drawable.o_ic_camera_front_vector
            else R.drawable.ic_camera_rear_vector
        findViewById<ImageView>(R.id.toggle_camera).setImageResource(iconRes)

        mFocusCircleView = FocusCircleView(applicationContext)
        findViewById<RelativeLayout>(R.id.view_holder).addView(mFocusCircleView)

        // Both handlers use the looper of the calling thread, which here is the main thread.
        mTimerHandler = Handler()
        mFadeHandler = Handler()

        loadLastMediaThumbnail(true)

        // Flash starts off when that setting is on, and otherwise at its saved state; either way
        // the value is saved, so the menu icon built next matches.
        val flashState = if (MediaFiles.getSettings(this).isTurnFlashOffAtStartup()) 0
        else MediaFiles.getSettings(this).getFlashlightState()

        cameraView!!.setFlashlightState(flashState)
        saveFlashState(flashState)
        setupMenus()
    }

    /**
     * Binds the zoom seekbar, the five submenu fragments and the circle menu; it needs cameraView,
     * because each fragment is bound to it.
     */
    fun setupMenus() {

        findViewById<VerticalSeekBar>(R.id.zoom_seekbar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                Log.d(TAG, "onProgressChanged: " + progress)
                // Linear mapping: progress 0 always gives zoom 1, and larger progress scales by
                // maxZoomLevel over the seekbar max.
                if (!zoomSuppressed) {
                    cameraView?.setZoom(progress * (cameraView?.maxZoomLevel!! / findViewById<VerticalSeekBar>(R.id.zoom_seekbar).max) + 1)
                } else {
                    zoomSuppressed = false
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        flashMenuFragment = FlashMenuFragment()
        flashMenuFragment.bind(cameraView, this)
        ratioMenuFragment = RatioFragment()
        ratioMenuFragment.bind(cameraView, this)
        delayMenuFragment = DelayMenuFragment()
        delayMenuFragment.bind(cameraView, this)
        multiFragment = MultiMenuFragment()
        multiFragment.bind(cameraView, this)
        exposureMenuFragment = ExposureMenuFragment()
        exposureMenuFragment.bind(cameraView, this)

        val menuIcons = getMenuIconIds()
        findViewById<UpCircleMenuLayout>(R.id.circle_menu).setMenuItemIconsAndTexts(menuIcons)
        findViewById<UpCircleMenuLayout>(R.id.circle_menu).setCenterItem(R.drawable.camera_fill)

        findViewById<UpCircleMenuLayout>(R.id.circle_menu).setOnMenuItemClickListener(
            object : UpCircleMenuLayout.OnMenuItemClickListener {
                // Burst capture only runs with multi-take on, in photo mode and with no countdown;
                // longPressed true starts it, and false, on release, stops it.
                override fun itemCenterLongClick(view: View, longPressed: Boolean) {
                    Log.d(TAG, "itemCenterLongClick: " + longPressed)
                    if (MediaFiles.getSettings(this@MainActivity)
                            .isMultiTake() && !cameraView!!.isVideoMode() && countdownSeconds == 0
                    ) {
                        if (longPressed) cameraView?.startBurstCapture()
                        else cameraView?.stopBurstCapture()
                    }
                }

                // The center button goes through the delay logic, which decides between a
                // countdown and a direct shutter.
                override fun itemCenterClick(view: View) = startShutterDelay()

                override fun itemClick(position: Int) {
                    Log.d(TAG, "itemClick: a " + position)
                    // The position is forwarded through the handler as a code 1 message.
                    sendFragmentMessage(position)
                }
            })
        // Seeding from the menu makes the first submenu animation compare against the menu's own
        // starting position.
        lastSubMenuPos = findViewById<UpCircleMenuLayout>(R.id.circle_menu).lastPos
        applyWindowFlags()
    }



    /**
     * Builds the five icons from saved settings. The ratio icon compares width over height with
     * 4/3, so 1920x1080 gives 1.78 and the 16:9 icon. cameraView and its current resolution must
     * be set, or the !! throws.
     */
    fun getMenuIconIds(): IntArray {
        // 0 is off, 1 is on, and any other state is auto.
        val flashIcon = when (MediaFiles.getSettings(this).getFlashlightState()) {
            0 -> R.drawable.ic_flash_off_select
            1 -> R.drawable.ic_flash_on_select
            else -> R.drawable.ic_flash_auto_select
        }

        val ratio = cameraView?.currentResolution
        val ratioIcon =
            if (ratio!!.width
                    .toFloat() / ratio.height == 4f / 3f
            ) R.drawable.ic_ratio_43_select else R.drawable.ic_ratio_169_select

        val multiIcon =
            if (MediaFiles.getSettings(this).isMultiTake()) R.drawable.ic_multi_select
            else R.drawable.ic_single_select

        // Only delays of 3 and 10 have their own icons; any other value shows the zero icon.
        val delayIcon = when (MediaFiles.getSettings(this).getTakeDelay()) {
            3 -> R.drawable.ic_miaobiao_3_select
            10 -> R.drawable.ic_miaobiao_10_select
            else -> R.drawable.ic_miaobiao_0_select
        }

        val whiteBalanceIcon =
            if (MediaFiles.getSettings(this).isCameraAwb()) R.drawable.ic_auto_select
            else R.drawable.ic_adv_select

        // Index order here is the circle menu position used by the handler and setMenuIcon.
        return intArrayOf(flashIcon, ratioIcon, multiIcon, delayIcon, whiteBalanceIcon)
    }

    /**
     * For image capture requests the mode controls are hidden, and an EXTRA_OUTPUT that is a Uri
     * becomes the camera's target; an extra of any other type is ignored.
     */
    private fun applyOutputUri() {
        if (isImageCaptureIntent()) {
            hideModeViews()
            intent.extras?.let { bundle ->
                val output = bundle.get(MediaStore.EXTRA_OUTPUT)
                if (output != null && output is Uri) {
                    cameraView?.setTargetUri(output)
                }
            }
        }
    }

    /**
     * Both the normal and the secure image capture actions count.
     */
    private fun isImageCaptureIntent(): Boolean {
        return intent?.action == MediaStore.ACTION_IMAGE_CAPTURE ||
                intent?.action == MediaStore.ACTION_IMAGE_CAPTURE_SECURE
    }

    /**
     * A video capture request forces video mode and puts the record icon in the menu center before
     * the camera is created.
     */
    private fun checkVideoCaptureIntent() {
        if (intent?.action == MediaStore.ACTION_VIDEO_CAPTURE) {
            isVideoCapture = true
            isPhotoMode = false
            hideModeViews()
            findViewById<UpCircleMenuLayout>(R.id.circle_menu).setCenterItem(R.drawable.ic_video_rec)
        }
    }

    /**
     * The mode switch goes through requestAudioPermission, so video mode is never entered without
     * audio permission.
     */
    private fun setupButtonListeners() {
        findViewById<ImageView>(R.id.toggle_camera).setOnClickListener { toggleCamera() }
        findViewById<ImageView>(R.id.last_photo_video_preview).setOnClickListener { showLastMediaPreview() }
        findViewById<ImageView>(R.id.toggle_photo_video).setOnClickListener { requestAudioPermission() }
    }

    /**
     * A denial keeps the current mode, except that a video capture request finishes, since it
     * cannot record.
     */
    private fun requestAudioPermission() {
        // 4: audio recording permission
        handlePermission(4) {
            if (it) togglePhotoVideo()
            else {
                e.V(this, R.string.no_audio_permissions)
                if (isVideoCapture) finish()
            }
        }
    }

    /**
     * Refused when the camera is unavailable, getCameraState is not 1, or a countdown runs. Zoom
     * is reset to 0 and any submenu is hidden before the switch, and the ratio icon is refreshed
     * 200 ms later.
     */
    private fun toggleCamera() {
        if (!checkCameraAvailable()) {
            return
        }
        if (cameraView!!.getCameraState() == 1 && countdownSeconds <= 0) {
            runOnUiThread {
                // Set before progress changes so the listener consumes the flag instead of
                // zooming; an unchanged progress calls no listener, so then it stays clear.
                zoomSuppressed = findViewById<VerticalSeekBar>(R.id.zoom_seekbar).progress != 0
                findViewById<VerticalSeekBar>(R.id.zoom_seekbar).progress = 0
                findViewById<VerticalSeekBar>(R.id.zoom_seekbar).updateThumb(1.0f, false)
            }
            // A delay of 0 still queues the hide on the handler, so it runs after this method
            // returns.
            scheduleHideSubMenu(0)
            cameraView!!.toggleFrontBackCamera()
            messageHandler.sendEmptyMessageDelayed(MSG_UPDATE_RATIO, 200)
        } else {
            Log.e(TAG, "toggleCamera return " + cameraView!!.getCameraState())
        }
    }

    /**
     * Uses the same guards as toggleCamera. On success it resets zoom and flash, clears the
     * recording clock, flips and saves the mode, and switches the UI and camera through
     * updateCaptureMode.
     */
    private fun togglePhotoVideo() {
        if (!checkCameraAvailable()) {
            return
        }
        if (cameraView!!.getCameraState() == 1 && countdownSeconds <= 0) {
            scheduleHideSubMenu(0)
            // For a video capture request, the capture is stopped before the mode changes.
            if (isVideoCapture) {
                cameraView?.stopVideoCapture()
            }
            runOnUiThread {
                zoomSuppressed = findViewById<VerticalSeekBar>(R.id.zoom_seekbar).progress != 0
                findViewById<VerticalSeekBar>(R.id.zoom_seekbar).progress = 0
                findViewById<VerticalSeekBar>(R.id.zoom_seekbar).updateThumb(1.0f, false)
            }
            // Flash is forced off on every mode switch, and saved and shown off to match; the new
            // mode is stored so the next launch starts in it.
            cameraView?.setFlashlightState(0)
            saveFlashState(0)
            setMenuIcon("flash", R.drawable.ic_flash_off_select)
            resetRecordingTimer()
            isPhotoMode = !isPhotoMode
            MediaFiles.getSettings(this).setInitPhotoMode(isPhotoMode)
            updateToggleButtons()
            updateCaptureMode()
            // false brings the camera-switch button back; see setCameraButtonEnabled.
            setCameraButtonEnabled(false)
            messageHandler.sendEmptyMessageDelayed(MSG_UPDATE_RATIO, 200)
            return
        }
        Log.e(TAG, "togglePhotoVideo return " + cameraView!!.getCameraState())
    }

    /**
     * Restores the photo icons and loads the newest photo as the thumbnail.
     */
    private fun switchToPhotoMode() {
        findViewById<ImageView>(R.id.toggle_photo_video).setImageResource(R.drawable.ic_video_vector)
        findViewById<UpCircleMenuLayout>(R.id.circle_menu).setCenterItem(R.drawable.camera_fill)
        cameraView?.initPhotoMode()
        loadLastMediaThumbnail(true)
    }

    /**
     * Video mode depends on the camera reporting support; for a video capture request the error
     * text is skipped.
     */
    private fun trySwitchToVideoMode() {
        if (cameraView?.isVideoModeAvailable() == true) {
            switchToVideoMode()
        } else if (!isVideoCapture) {
            e.V(this, R.string.video_mode_error)
        }
    }

    /**
     * The icons and thumbnail change before the camera is put into video mode.
     */
    private fun switchToVideoMode() {
        findViewById<ImageView>(R.id.toggle_photo_video).setImageResource(R.drawable.ic_camera_vector)
        updateToggleButtons()
        findViewById<UpCircleMenuLayout>(R.id.circle_menu).setCenterItem(R.drawable.ic_video_vector)
        loadLastMediaThumbnail(false)
        cameraView?.initVideoMode()
    }

    /**
     * Refreshes the button states after mode or recording changes. The camera count check passes
     * true when one camera or fewer is present, and a null count counts as one.
     */
    private fun updateToggleButtons() {
        findViewById<ImageView>(R.id.toggle_camera)?.let {
            p.d(
                it,
                (mCameraImpl.getCountOfCameras() ?: 1) <= 1
            )
        }
        // Capture requests keep the mode switch and preview hidden (hideModeViews).
        if (!isImageCaptureIntent() && !isVideoCapture) {
            findViewById<ImageView>(R.id.toggle_photo_video)?.let { p.e(it) }
            findViewById<ImageView>(R.id.last_photo_video_preview)?.let { p.e(it) }
        }
        findViewById<UpCircleMenuLayout>(R.id.circle_menu)?.showMenuItems()
    }

    /**
     * Looks up the newest photo or video id and loads it centre-cropped with a crossfade. An id of
     * 0 returns early and leaves mPreviewUri and the thumbnail unchanged; an id of 42 gives the
     * collection URI ending in /42.
     */
    private fun loadLastMediaThumbnail(isPhoto: Boolean) {
        val mediaUri =
            if (isPhoto) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val lastId = e.p(this, mediaUri)
        if (lastId == 0L) return

        mPreviewUri = Uri.withAppendedPath(mediaUri, lastId.toString())
        runOnUiThread {
            // Glide.with throws on a destroyed activity, so calls that arrive late are skipped.
            if (!isDestroyed) {
                // Disk caching is off, so each load reads the media again.
                val requestOptions = RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE)
                Glide.with(this).load(mPreviewUri).apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(findViewById<ImageView>(R.id.last_photo_video_preview))
            }
        }
    }

    /**
     * Removes the shown submenu with a slide chosen by menu position, and does nothing before any
     * submenu has been shown.
     */
    private fun hideSubMenuFragment() {
        subMenuFragment ?: return

        val transaction = supportFragmentManager.beginTransaction()
        // Same rule as in transitionSubMenuFragment. Moving from lastSubMenuPos 1 to 3 uses the
        // slide_right_in set and 3 to 1 the slide_left_in set; 4 to 0 and 0 to 1 count as moving
        // up, and 0 to 4 as moving down.
        if (!(lastSubMenuPos < findViewById<UpCircleMenuLayout>(R.id.circle_menu).lastPos) || lastSubMenuPos == 0) {
            if (lastSubMenuPos == 4 && findViewById<UpCircleMenuLayout>(R.id.circle_menu).lastPos == 0) {
                transaction.setCustomAnimations(
                    R.anim.slide_right_in,
                    R.anim.slide_left_out,
                    R.anim.slide_left_in,
                    R.anim.slide_right_out
                )
            } else if (lastSubMenuPos == 0) {
                if (findViewById<UpCircleMenuLayout>(R.id.circle_menu).lastPos == 1) {
                    transaction.setCustomAnimations(
                        R.anim.slide_right_in,
                        R.anim.slide_left_out,
                        R.anim.slide_left_in,
                        R.anim.slide_right_out
                    )
                } else {
                    transaction.setCustomAnimations(
                        R.anim.slide_left_in,
                        R.anim.slide_right_out,
                        R.anim.slide_right_in,
                        R.anim.slide_left_out
                    )
                }
            } else {
                transaction.setCustomAnimations(
                    R.anim.slide_left_in,
                    R.anim.slide_right_out,
                    R.anim.slide_right_in,
                    R.anim.slide_left_out
                )
            }
        } else {
            transaction.setCustomAnimations(
                R.anim.slide_right_in,
                R.anim.slide_left_out,
                R.anim.slide_left_in,
                R.anim.slide_right_out
            )
        }
        // Remembered so that the next transition compares against this position.
        lastSubMenuPos = findViewById<UpCircleMenuLayout>(R.id.circle_menu).lastPos
        Log.d(TAG, "hideSubMenuFragment: ")
        transaction.remove(subMenuFragment!!)
        // Allowing state loss is needed because this can run from a delayed message after
        // onSaveInstanceState, when commit() would throw.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Shows newFragment in sub_menu_frg and arms the 6-second auto-hide; it is refused while
     * getCameraState is not 1 or a countdown runs.
     */
    private fun transitionSubMenuFragment(newFragment: BaseMenuFragment) {
        if (cameraView!!.getCameraState() != 1 || countdownSeconds > 0) {
            Log.e(TAG, "tranSubMenuFragment return " + cameraView!!.getCameraState())
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        // Moving to a higher menu position picks the slide_right_in set and a lower one the
        // slide_left_in set, with 4 to 0 and 0 to 1 treated as higher.
        if (!(lastSubMenuPos < findViewById<UpCircleMenuLayout>(R.id.circle_menu).lastPos) || lastSubMenuPos == 0) {
            if (lastSubMenuPos == 4 && findViewById<UpCircleMenuLayout>(R.id.circle_menu).lastPos == 0) {
                transaction.setCustomAnimations(
                    R.anim.slide_right_in,
                    R.anim.slide_left_out,
                    R.anim.slide_left_in,
                    R.anim.slide_right_out
                )
            } else if (lastSubMenuPos == 0) {
                if (findViewById<UpCircleMenuLayout>(R.id.circle_menu).lastPos == 1) {
                    transaction.setCustomAnimations(
                        R.anim.slide_right_in,
                        R.anim.slide_left_out,
                        R.anim.slide_left_in,
                        R.anim.slide_right_out
                    )
                } else {
                    transaction.setCustomAnimations(
                        R.anim.slide_left_in,
                        R.anim.slide_right_out,
                        R.anim.slide_right_in,
                        R.anim.slide_left_out
                    )
                }
            } else {
                transaction.setCustomAnimations(
                    R.anim.slide_left_in,
                    R.anim.slide_right_out,
                    R.anim.slide_right_in,
                    R.anim.slide_left_out
                )
            }
        } else {
            transaction.setCustomAnimations(
                R.anim.slide_right_in,
                R.anim.slide_left_out,
                R.anim.slide_left_in,
                R.anim.slide_right_out
            )
        }
        lastSubMenuPos = findViewById<UpCircleMenuLayout>(R.id.circle_menu).lastPos
        Log.d(TAG, "tranSubMenuFragment: mtag " + newFragment.getMenuKey())
        transaction.replace(R.id.sub_menu_frg, newFragment, null)
        transaction.addToBackStack(null)
        // The old fragment is removed only when it differs, so reopening the current menu keeps it.
        if (subMenuFragment != null && subMenuFragment != newFragment) {
            transaction.remove(subMenuFragment!!)
        }
        subMenuFragment = newFragment
        transaction.commitAllowingStateLoss()
        Log.d(TAG, "tranSubMenuFragment: " + supportFragmentManager.fragments.size)
        // Every opening restarts the hide timer.
        scheduleHideSubMenu()
    }

    /**
     * Only the latest request is kept. Earlier pending hides are dropped, so opening a submenu
     * again pushes the hide out by a full delay, and a delay of 0 still goes through the queue.
     */
    private fun scheduleHideSubMenu(delay: Long = 6000L) {
        messageHandler.removeMessages(MSG_HIDE_SUBMENU)
        messageHandler.sendEmptyMessageDelayed(MSG_HIDE_SUBMENU, delay)
    }

    fun setCameraAvailable(available: Boolean) {
        isCameraAvailable = available
    }

    /**
     * Returns the flag and, when it is false, also calls e.V with the unavailable text.
     */
    private fun checkCameraAvailable(): Boolean {
        if (!isCameraAvailable) e.V(this, R.string.camera_unavailable)
        return isCameraAvailable
    }

    /**
     * In photo mode it captures only when getCameraState is 1 and no countdown runs, then hides
     * the camera-switch button and darkens a black overlay to 0.4 alpha and back. In video mode it
     * toggles recording without those guards.
     */
    private fun handleShutter() {
        if (isPhotoMode) {
            if (cameraView!!.getCameraState() != 1 || countdownSeconds > 0) {
                Log.e(TAG, "handleShutter return " + cameraView!!.getCameraState())
                return
            }
            cameraView?.takePicture()
            setCameraButtonEnabled(true)
            findViewById<ImageView>(R.id.capture_black_screen).animate().alpha(0.4f)
                .setDuration(FLASH_DURATION).withEndAction {
                    findViewById<ImageView>(R.id.capture_black_screen).animate().alpha(0f)
                        .setDuration(FLASH_DURATION).start()
                }.start()
        } else cameraView?.toggleRecording()
    }

    /**
     * Ignored while a countdown runs. With a delay above 0 a countdown starts, unless video is
     * recording, in which case the shutter fires at once so the recording is toggled without
     * waiting. With no delay the shutter fires at once, and a negative delay does nothing.
     */
    private fun startShutterDelay() {
        if (MediaFiles.getSettings(this).getTakeDelay() > 0 && countdownSeconds == 0) {
            if (!cameraView!!.isRecordingVideo()) {
                countdownSeconds = MediaFiles.getSettings(this).getTakeDelay()
                findViewById<TextView>(R.id.tv_delay).text = countdownSeconds.toString()
                findViewById<TextView>(R.id.tv_delay).visibility = View.VISIBLE
                // Decremented right after the full count is shown, so the handler's first tick
                // shows one less.
                countdownSeconds--
                findViewById<TextView>(R.id.tv_delay).animate().alpha(1f).scaleX(1.8f).scaleY(1.8f)
                    .setDuration(100).withEndAction {
                        findViewById<TextView>(R.id.tv_delay).animate().alpha(0.8f).scaleX(1f)
                            .scaleY(1f).setDuration(800).withEndAction {
                                messageHandler.sendEmptyMessage(MSG_READY_SHUTTER)
                            }.start()
                    }.start()
            } else {
                messageHandler.sendEmptyMessage(MSG_TRY_SHUTTER)
            }
        } else if (MediaFiles.getSettings(this)
                .getTakeDelay() == 0 && countdownSeconds == 0
        ) {
            messageHandler.sendEmptyMessage(MSG_TRY_SHUTTER)
        }
    }

    fun setPreviewPaused(paused: Boolean) {
    }

    /**
     * Reloads the video thumbnail; a video capture request then returns the URI with read
     * permission granted and finishes.
     */
    fun returnCapturedUri(uri: Uri) {
        loadLastMediaThumbnail(false)
        if (isVideoCapture) {


            setResult(
                Activity.RESULT_OK,
                Intent().apply {
                    data = uri
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                })
            finish()
        }
    }

    /**
     * The callback passed to a_2.k refreshes the photo thumbnail and sends an explicit broadcast
     * to one fixed package, with the path as refresh_path. For an image capture request, the
     * result is set and the activity finishes right away, without waiting for that callback.
     */
    fun onMediaSaved(path: String) {
        a_2.k(
            this,
            listOf(path)
        ) {
            loadLastMediaThumbnail(true)

            Log.d("===>", "mediaSaved: " + path)

            val intent = Intent("com.simplemobiletools.REFRESH_MEDIA")
            intent.putExtra("refresh_path", path)
            intent.setPackage("com.simplemobiletools.gallery")

            sendBroadcast(intent)
        }
        if (isImageCaptureIntent()) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Opens the newest media through a_2.i; skipped when there is no thumbnail URI, the camera
     * state is not 1, or a countdown runs.
     */
    private fun showLastMediaPreview() {
        if (mPreviewUri == null) {
            return
        }
        if (cameraView!!.getCameraState() != 1 || countdownSeconds > 0) {
            Log.e(TAG, "showLastMediaPreview return " + cameraView!!.getCameraState())
            return
        }

        // When e.w returns null, the URI's string form is passed instead.
        val realPath = e.w(applicationContext, mPreviewUri!!) ?: mPreviewUri.toString()
        a_2.i(this, realPath, false, "com.ixredex.remotecamera")
    }

    /**
     * Shows the opposite camera, so a front camera gets the rear icon.
     */
    fun setCameraIcon(isFrontCamera: Boolean) {
        val iconRes =
            if (isFrontCamera) R.drawable.ic_camera_rear_vector else R.drawable.o_ic_camera_front_vector
        findViewById<ImageView>(R.id.toggle_camera).setImageResource(iconRes)
    }

    /**
     * Persists the flash state so that getMenuIconIds and the next launch read it.
     */
    fun saveFlashState(state: Int) {
        MediaFiles.getSettings(this).setFlashlightState(state)
    }

    /**
     * Runs on the UI thread whichever thread calls it. Starting a recording hides the menu items
     * and any submenu and starts the clock; stopping restores the buttons and resets the clock.
     */
    fun updateRecordingUi(isRecording: Boolean) {
        runOnUiThread {
            if (isRecording) {
                findViewById<UpCircleMenuLayout>(R.id.circle_menu).setCenterItem(R.drawable.ic_video_rec)
                findViewById<ImageView>(R.id.toggle_camera)?.let { p.c(it) }
                findViewById<ImageView>(R.id.toggle_photo_video)?.let { p.c(it) }
                findViewById<ImageView>(R.id.last_photo_video_preview)?.let { p.c(it) }
                findViewById<UpCircleMenuLayout>(R.id.circle_menu)?.hideMenuItems()
                scheduleHideSubMenu(0)
                showRecordingTimer()
            } else {
                findViewById<UpCircleMenuLayout>(R.id.circle_menu).setCenterItem(R.drawable.ic_video_vector)
                updateToggleButtons()
                resetRecordingTimer()
            }
        }
    }

    private fun showRecordingTimer() {
        p.e(findViewById<TextView>(R.id.video_rec_curr_timer))
        startRecordingTimer()
    }

    /**
     * The runnable reposts itself every 1000 ms on mTimerHandler and post-increments
     * recordingSeconds, so it shows 0, then 1, 2 and so on, until resetRecordingTimer removes the
     * callbacks.
     */
    private fun startRecordingTimer() {
        runOnUiThread(object : Runnable {
            override fun run() {
                findViewById<TextView>(R.id.video_rec_curr_timer).text =
                    l.f(recordingSeconds++, false)
                mTimerHandler.postDelayed(this, 1000L)
            }
        })
    }

    /**
     * Sets the text to zero, resets the counter and removes every pending tick, which ends the
     * repost loop.
     */
    private fun resetRecordingTimer() {
        findViewById<TextView>(R.id.video_rec_curr_timer).text = l.f(0, false)
        findViewById<TextView>(R.id.video_rec_curr_timer)?.let { p.a(it) }
        recordingSeconds = 0
        mTimerHandler.removeCallbacksAndMessages(null)
    }

    /**
     * true fades the camera-switch button to alpha 0 and makes it unclickable; false shows it and
     * makes it clickable again.
     */
    fun setCameraButtonEnabled(enabled: Boolean) {
        runOnUiThread {
            val alpha = if (enabled) 0f else 1f
            findViewById<ImageView>(R.id.toggle_camera).animate().alpha(alpha).start()
            findViewById<ImageView>(R.id.toggle_camera).isClickable = !enabled
        }
    }

    /**
     * Requires initializeCamera to have created mFocusCircleView.
     */
    fun showFocusCircle(x: Float, y: Float) {
        mFocusCircleView.drawFocusCircle(x, y)
    }

    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }

    fun getOrientation(): Int {
        return this.orientation
    }

    /**
     * Maps raw degrees to three states: 75 to 134 becomes 2 and rotates the icons by -90, 225 to
     * 289 becomes 1 and rotates them by 90, and anything else becomes 0. A reading of 100 from
     * state 0 rotates by -90 once, and further readings in that range change nothing.
     */
    private fun initOrientationListener() {
        mOrientationEventListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                // The listener disables itself once the activity is destroyed.
                if (isDestroyed) {
                    mOrientationEventListener.disable()
                    return
                }

                var newOrientation = 0
                if (75 <= orientation && 134 >= orientation) {
                    newOrientation = 2
                } else if (225 <= orientation && 289 >= orientation) {
                    newOrientation = 1
                }

                if (this@MainActivity.orientation != newOrientation) {
                    this@MainActivity.rotateViews(
                        when (newOrientation) {
                            1 -> 90
                            2 -> -90
                            else -> 0
                        })
                    this@MainActivity.setOrientation(newOrientation)
                }
            }
        }
    }

    /**
     * Rotates the three corner buttons, each circle menu item and the menu center to the same
     * absolute angle.
     */
    private fun rotateViews(rotation: Int) {

        arrayOf(
            findViewById<ImageView>(R.id.toggle_camera),
            findViewById<ImageView>(R.id.toggle_photo_video),
            findViewById<ImageView>(R.id.last_photo_video_preview)
        ).forEach { rotateView(it, rotation) }

        findViewById<UpCircleMenuLayout>(R.id.circle_menu).getItemViews()
            .forEach { rotateView(it, rotation) }
        rotateView(findViewById<UpCircleMenuLayout>(R.id.circle_menu).getCenterView(), rotation)
    }

    /**
     * rotation() sets an absolute angle, so repeating the same value does not add up.
     */
    private fun rotateView(toRotate: View, rotation: Int) {
        toRotate.animate().rotation(rotation.toFloat()).start()
    }

    /**
     * API 21 and above lays the content out under the status bar; API 19 and 20 use translucent
     * status and navigation bars instead.
     */
    protected fun applyWindowFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
    }

    /**
     * Acts only on key-up and always returns the super result, so onKeyDown and onKeyUp still
     * receive the event. Key 3 switches the camera. Key 4 switches to video in photo mode and
     * otherwise presses the shutter, while ENTER switches mode in video mode and presses the
     * shutter in photo mode.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        Log.d(TAG, "dispatchKeyEvent: ${event?.keyCode} ${event?.action}")
        runOnUiThread {
            if (event != null && event.action == KeyEvent.ACTION_UP) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_3 -> {
                        toggleCamera()
                    }
                    KeyEvent.KEYCODE_4 -> {
                        if (!cameraView!!.isVideoMode()) requestAudioPermission()
                        else startShutterDelay()
                    }
                    // Zoom keys step the seekbar by 10, and the listener in setupMenus turns that
                    // into a zoom; with a max of 100, progress 85 becomes 95, and 95 jumps to 100.
                    KeyEvent.KEYCODE_VOLUME_UP -> {
                        if (findViewById<VerticalSeekBar>(R.id.zoom_seekbar).progress < findViewById<VerticalSeekBar>(
                                R.id.zoom_seekbar
                            ).max - 10
                        ) {
                            findViewById<VerticalSeekBar>(R.id.zoom_seekbar).progress += 10
                        } else {
                            findViewById<VerticalSeekBar>(R.id.zoom_seekbar).progress = 100
                        }

                        findViewById<VerticalSeekBar>(R.id.zoom_seekbar).updateThumb(1.0f, false)
                    }
                    // Steps the progress down by 10 while it is above 0.
                    KeyEvent.KEYCODE_VOLUME_DOWN -> {
                        if (findViewById<VerticalSeekBar>(R.id.zoom_seekbar).progress > 0) {
                            findViewById<VerticalSeekBar>(R.id.zoom_seekbar).progress -= 10
                        } else {
                            findViewById<VerticalSeekBar>(R.id.zoom_seekbar).progress = 0
                        }

                        findViewById<VerticalSeekBar>(R.id.zoom_seekbar).updateThumb(1.0f, false)
                    }
                    KeyEvent.KEYCODE_ENTER -> {
                        if (cameraView!!.isVideoMode()) requestAudioPermission()
                        else startShutterDelay()
                    }
                }
            }
        }


        return super.dispatchKeyEvent(event)
    }

    /**
     * Releasing the camera key or a volume key clears isKeyHeld, and after a long press the
     * release is consumed. Back needs two presses within 2000 ms: the first only records the time
     * and the second finishes, so a press 2500 ms later counts as a first press again. Other keys
     * return false.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        Log.d(TAG, "onKeyUp: $keyCode")
        if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            isKeyHeld = false
            if (longPressHandled) {
                longPressHandled = false
                return true
            }
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val currentTime = System.currentTimeMillis()
            return if (currentTime - lastBackPressTime > 2000) {
                lastBackPressTime = currentTime
                true
            } else {
                finish()
                false
            }
        }
        return false
    }

    /**
     * The first camera key press is consumed and marks the key as held. With volume keys set as
     * the shutter, a volume press when no key is held is also consumed, and a first press starts
     * tracking so that onKeyLongPress can fire. While isKeyHeld stays true, further presses go to
     * super.onKeyDown.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Log.d(TAG, "onKeyDown: $keyCode")
        if (keyCode == KeyEvent.KEYCODE_CAMERA && !isKeyHeld) {
            isKeyHeld = true
            return true
        }

        if (!isKeyHeld && MediaFiles.getSettings(this)
                .isVolumeButtonsAsShutter() && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        ) {
            isKeyHeld = true
            if (event.repeatCount == 0) {
                event.startTracking()
                longPressHandled = false
            } else {
                longPressHandled = true
            }
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Consumes every long press it receives.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d(TAG, "onKeyLongPress: $keyCode ${event?.action}")
        return true
    }

    private fun hideSystemUi() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
    }


    /**
     * Keep-screen-on is dropped on every pause, but the fade, timer, orientation listener and
     * camera are paused only when permissions are held and no permission request is pending.
     */
    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (hasRequiredPermissions() && !isAskingPermissions()) {
            mFadeHandler.removeCallbacksAndMessages(null)
            resetRecordingTimer()
            mOrientationEventListener.disable()
            b.d.a.m.c.a {
                cameraView?.onActivityPaused()
            }
        }
    }

    /**
     * With permissions held, the camera resumes, the UI and thumbnail are refreshed for the
     * current mode, and the fade is rescheduled. A video capture request that finds photo mode set
     * goes through requestAudioPermission and updateCaptureMode, and the orientation listener is
     * enabled under the same permission check.
     */
    override fun onResume() {
        super.onResume()
        if (hasRequiredPermissions()) {
            cameraView?.onActivityResumed()
            refreshUi()
            loadLastMediaThumbnail(isPhotoMode)
            scheduleFadeOut()
            mFocusCircleView.setStrokeColor(e.f(this))
            if (isVideoCapture && isPhotoMode) {
                requestAudioPermission()
                updateCaptureMode()
            }
            // Brings the camera-switch button back after a capture hid it.
            setCameraButtonEnabled(false)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (hasRequiredPermissions()) {
            mOrientationEventListener.enable()
        }
    }

    /**
     * Video mode is only attempted, because trySwitchToVideoMode checks camera support first.
     */
    private fun updateCaptureMode() {
        if (isPhotoMode) {
            switchToPhotoMode()
        } else {
            trySwitchToVideoMode()
        }
    }

    /**
     * Photo mode needs nothing more here; video mode is applied again.
     */
    private fun refreshUi() {
        updateToggleButtons()
        hideSystemUi()

        if (!isPhotoMode) {
            switchToVideoMode()
        }
    }

    /**
     * Hides the mode switch and the thumbnail after FADE_DELAY_MS unless the keep-visible setting
     * is on; onPause cancels the pending hide.
     */
    private fun scheduleFadeOut() {
        if (!MediaFiles.getSettings(this).isKeepSettingsVisible()) {
            mFadeHandler.postDelayed({ hideModeButtons() }, FADE_DELAY_MS)
        }
    }

    private fun hideModeButtons() {
        setViewAlpha(findViewById(R.id.toggle_photo_video), 0f)
        setViewAlpha(findViewById(R.id.last_photo_video_preview), 0f)
    }

    /**
     * A view faded to 0 also stops taking clicks; any other alpha keeps it clickable.
     */
    private fun setViewAlpha(view: View, alpha: Float) {
        view.animate().alpha(alpha).start()
        view.isClickable = alpha != 0f
    }

    // 2: storage permission, 3: camera permission
    private fun hasRequiredPermissions() =
        e.E(this, 2) && e.E(this, 3)

    /**
     * Used for capture requests, where these buttons stay hidden.
     */
    private fun hideModeViews() {
        p.a(findViewById(R.id.toggle_photo_video))
        p.a(findViewById(R.id.last_photo_video_preview))
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraView = null
    }

    /**
     * Removing the key after super keeps the fragment state just saved out of the bundle, matching
     * what onCreate does.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.remove(BUNDLE_FRAGMENTS_KEY)
    }


    /**
     * Updates one circle menu icon by item name, using the index order from getMenuIconIds;
     * unknown names are ignored.
     */
    override fun setMenuIcon(item: String, resId: Int) {
        when (item) {
            "single" -> (findViewById<UpCircleMenuLayout>(R.id.circle_menu).getItemViews()[2] as ImageView).setImageResource(
                resId
            )
            "awb" -> (findViewById<UpCircleMenuLayout>(R.id.circle_menu).getItemViews()[4] as ImageView).setImageResource(
                resId
            )
            "delay" -> (findViewById<UpCircleMenuLayout>(R.id.circle_menu).getItemViews()[3] as ImageView).setImageResource(
                resId
            )
            "flash" -> (findViewById<UpCircleMenuLayout>(R.id.circle_menu).getItemViews()[0] as ImageView).setImageResource(
                resId
            )
            "ratio" -> (findViewById<UpCircleMenuLayout>(R.id.circle_menu).getItemViews()[1] as ImageView).setImageResource(
                resId
            )
        }
    }
}
