/*
 * Shows a live back-camera preview and, on a button press, takes a full-size JPEG and hands it to
 * UploadFilesVM. Camera work runs on a HandlerThread started in onResume and stopped in onPause.
 * The path runs from the ready surface to openCamera, which checks the permission, picks sizes,
 * creates the ImageReader and opens the device. From there it goes to stateCallback.onOpened, then
 * to createCameraPreviewSession, which starts the preview. takePicture sends one still request
 * whose image the reader listener saves and uploads. View-model states then drive toasts,
 * finishing the activity or logging out.
 */
package com.jalsatix.doki.ui.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.toast
import com.jalsatix.doki.helpers.toastLong
import com.jalsatix.doki.ui.activity.base.BaseActivity
import com.jalsatix.doki.ui.camera.AutoFitTextureView
import com.jalsatix.doki.ui.dialogs.ConfirmationDialog
import com.jalsatix.doki.ui.dialogs.ErrorDialog
import com.jalsatix.doki.ui.vm.UploadFilesVM
import com.jalsatix.doki.ui.vm.ViewModelState

import java.io.File

/**
 * Back camera preview with a capture button. A photo is saved and uploaded as a new document
 * through UploadFilesVM, the same way an imported image is; the activity closes on success.
 */
class Camera2Fragment : Fragment() {

    companion object {
        /**
         * Public so other code can request the permission with the code onRequestPermissionsResult
         * matches.
         */
        const val REQUEST_CAMERA_PERMISSION = 1
        private const val FRAGMENT_DIALOG = "dialog"
        /**
         * Preview sizes above these are skipped; photos still use the largest JPEG size.
         */
        private const val MAX_PREVIEW_WIDTH = 1920
        private const val MAX_PREVIEW_HEIGHT = 1080

        @JvmStatic
        fun newInstance() = Camera2Fragment()
    }

    private lateinit var textureView: AutoFitTextureView
    private lateinit var viewModel: UploadFilesVM
    private lateinit var previewSize: Size
    /**
     * Clockwise turn the sensor image needs to be upright in the device's natural orientation. It
     * is set in openCamera and used on each photo.
     */
    private var sensorOrientation = 0
    /**
     * These five are null while paused; onPause closes and clears them.
     */
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        // The preview can start only once the TextureView has a surface.
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = openCamera()
        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = configureTransform()
        // Returning true lets the SurfaceTexture be released after this callback.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true
        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
    }

    private val stateCallback = object : CameraDevice.StateCallback() {
        // Runs on the background thread. The device is stored first because
        // createCameraPreviewSession reads the field.
        override fun onOpened(camera: CameraDevice) {
            cameraDevice = camera
            createCameraPreviewSession()
        }

        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
            cameraDevice = null
        }

        // Any error is handled like a disconnect, so the preview stays stopped until the next
        // onResume opens the camera again.
        override fun onError(camera: CameraDevice, error: Int) = onDisconnected(camera)
    }

    // Runs on the background thread: the JPEG is turned upright and handed over as a file uri.
    private val onImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        val image = reader.acquireNextImage()
        val buffer = image.planes[0].buffer
        // The JPEG plane holds the whole compressed file. Copying it out lets the Image close at
        // once, freeing one of the reader's two slots.
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        image.close()

        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Example: sensor 90 with the display at ROTATION_0 gives 90; at ROTATION_90 it gives (90
        // - 90 + 360) % 360 = 0.
        val rotation = (sensorOrientation - requireActivity().windowManager.defaultDisplay.rotation * 90 + 360) % 360
        val upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
        // Time-based names give each photo its own cache file, and quality 100 keeps the
        // re-encoding loss smallest.
        val file = File(requireContext().cacheDir, "camera_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { upright.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        viewModel.uploadImage(Uri.fromFile(file))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camera2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        textureView = view.findViewById(R.id.texture)
        view.findViewById<View>(R.id.picture).setOnClickListener { takePicture() }

        // Scoped to this fragment, so it outlives a configuration change but not the fragment's
        // removal. As a lifecycle observer it also follows the fragment's lifecycle.
        viewModel = ViewModelProvider(this).get(UploadFilesVM::class.java)
        lifecycle.addObserver(viewModel)
        // Observed with the view's lifecycle, so no state reaches a destroyed view. States not
        // listed are ignored.
        viewModel.vmState.observe(viewLifecycleOwner, Observer {
            when (it) {
                is ViewModelState.SuccessWithoutResult -> {
                    requireContext().toast(getString(R.string.document_recieved_and_saved))
                    activity?.finish()
                }
                is ViewModelState.ErrorState -> requireContext().toastLong(it.errorText)
                is ViewModelState.SmallImageError -> requireContext().toastLong(getString(R.string.image_size_to_small))
                is ViewModelState.BanState -> {
                    requireContext().toast(it.errorText)
                    (activity as BaseActivity).logOut()
                }
                else -> Unit
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The thread must exist before openCamera, because the reader listener and the device
        // callbacks are bound to its handler.
        backgroundThread = HandlerThread("CameraBackground").also { it.start() }
        backgroundHandler = Handler(backgroundThread!!.looper)
        // When the surface already exists no available event will come, so the camera is opened
        // directly.
        if (textureView.isAvailable) openCamera() else textureView.surfaceTextureListener = surfaceTextureListener
    }

    override fun onPause() {
        // The camera objects are released while their thread still runs, because posts to a quit
        // looper are dropped.
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
        imageReader?.close()
        imageReader = null
        // quitSafely lets messages already due run before the looper stops.
        backgroundThread?.quitSafely()
        backgroundThread = null
        backgroundHandler = null
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // One permission was asked for, so anything but one granted result counts as denied,
            // including the empty array of a cancelled request.
            if (grantResults.size != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ErrorDialog.newInstance(getString(R.string.request_permission)).show(childFragmentManager, FRAGMENT_DIALOG)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun openCamera() {
        // Without the permission the method only asks and returns. The camera opens on a later
        // call, such as the onResume after the permission dialog closes.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // ConfirmationDialog asks again through this fragment, so it is a child dialog.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                ConfirmationDialog().show(childFragmentManager, FRAGMENT_DIALOG)
            } else {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
            }
            return
        }

        val manager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // With no back camera (or none at all) the screen stays empty.
            val cameraId = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: return
            val characteristics = manager.getCameraCharacteristics(cameraId)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
            // The photo size is the JPEG size with the most pixels; the product is taken as Long
            // so it cannot overflow Int.
            val largest = map.getOutputSizes(ImageFormat.JPEG).maxByOrNull { it.width.toLong() * it.height } ?: return
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

            // The preview keeps the photo's aspect ratio, capped at full HD.
            val previewSizes = map.getOutputSizes(SurfaceTexture::class.java)
            // A size qualifies when it fits 1920x1080 and has exactly the photo's ratio, checked
            // by cross-multiplying. Example: a 4000x3000 photo accepts 1440x1080, since 1440*3000
            // = 1080*4000, and rejects 1920x1080. If none qualifies, the first listed size is
            // used.
            previewSize = previewSizes
                .filter { it.width <= MAX_PREVIEW_WIDTH && it.height <= MAX_PREVIEW_HEIGHT && it.width * largest.height == it.height * largest.width }
                .maxByOrNull { it.width * it.height } ?: previewSizes[0]

            // The reader takes photos at the chosen photo size and lets two images be held at
            // once; its listener runs on the background thread.
            imageReader = ImageReader.newInstance(largest.width, largest.height, ImageFormat.JPEG, 2).apply {
                setOnImageAvailableListener(onImageAvailableListener, backgroundHandler)
            }
            // Camera sizes are in landscape terms, so portrait swaps them. Example: preview
            // 1440x1080 gives a portrait view ratio of 1080:1440.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textureView.setAspectRatio(previewSize.width, previewSize.height)
            } else {
                textureView.setAspectRatio(previewSize.height, previewSize.width)
            }
            // previewSize is now set, so the transform can be computed for the current view size.
            configureTransform()
            // The outcome arrives in stateCallback on the background thread.
            manager.openCamera(cameraId, stateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    private fun createCameraPreviewSession() {
        try {
            val device = cameraDevice ?: return
            val reader = imageReader ?: return
            val texture = textureView.surfaceTexture ?: return
            // The buffer gets the chosen preview size, the one configureTransform computes with.
            texture.setDefaultBufferSize(previewSize.width, previewSize.height)
            val surface = Surface(texture)
            // Continuous-picture autofocus keeps the preview sharp without a focus trigger.
            val previewRequest = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            }.build()

            // Both outputs are given up front, since a capture can only target surfaces listed
            // here. The null handler sends these callbacks to the calling thread, here the
            // background thread.
            device.createCaptureSession(listOf(surface, reader.surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // The camera may have been closed while the session was being set up.
                    if (cameraDevice == null) return
                    captureSession = session
                    try {
                        // The repeating request keeps frames flowing to the preview until the
                        // session closes.
                        session.setRepeatingRequest(previewRequest, null, backgroundHandler)
                    } catch (e: CameraAccessException) {
                        e.printStackTrace()
                    }
                }

                // A failed setup leaves captureSession null, so a later capture call does nothing.
                override fun onConfigureFailed(session: CameraCaptureSession) = Unit
            }, null)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    private fun takePicture() {
        // Does nothing before the camera is open or after a pause.
        val device = cameraDevice ?: return
        val reader = imageReader ?: return
        try {
            // The still request targets only the reader, and its image arrives in
            // onImageAvailableListener.
            val captureRequest = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(reader.surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            }.build()
            // No capture callback is passed; the reader listener is the only result.
            captureSession?.capture(captureRequest, null, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * In landscape the preview buffer has to be turned to match the display; in portrait the
     * texture shows it as it is.
     */
    private fun configureTransform() {
        // The surface size can change before openCamera has chosen a preview size, and then there
        // is nothing to fit.
        if (!::previewSize.isInitialized) return
        val rotation = requireActivity().windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, textureView.width.toFloat(), textureView.height.toFloat())
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            // The buffer rect has its sides swapped and is centred on the view. The max scale then
            // fills the view at the preview's ratio and crops the overflow.
            val bufferRect = RectF(0f, 0f, previewSize.height.toFloat(), previewSize.width.toFloat())
            bufferRect.offset(viewRect.centerX() - bufferRect.centerX(), viewRect.centerY() - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            // Example: view 1920x1080 with preview 1440x1080 gives max(1080/1080, 1920/1440) =
            // 1.333.
            val scale = Math.max(textureView.height.toFloat() / previewSize.height, textureView.width.toFloat() / previewSize.width)
            matrix.postScale(scale, scale, viewRect.centerX(), viewRect.centerY())
            // ROTATION_90 gives rotation - 2 = -1, a turn of -90 degrees; ROTATION_270 gives +90.
            matrix.postRotate(90f * (rotation - 2), viewRect.centerX(), viewRect.centerY())
        } else if (rotation == Surface.ROTATION_180) {
            // An upside-down display needs a half turn.
            matrix.postRotate(180f, viewRect.centerX(), viewRect.centerY())
        }
        textureView.setTransform(matrix)
    }
}
