/*
 * Robolectric tests of the camera screen: reaching it from the search screen's bottom bar, sizing
 * the preview to a fake back camera once permission is granted, and the path from a refused
 * permission to the screen closing. Each test starts from freshProcess and signedInUser, then
 * calls openCameraScreen, which launches CameraActivity, reports the preview surface ready and
 * drains the main looper. Dialogs are found as the fragment's child fragment tagged "dialog".
 */
package com.jalsatix.doki

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.View
import androidx.fragment.app.DialogFragment
import com.jalsatix.doki.ui.activity.main.CameraActivity
import com.jalsatix.doki.ui.activity.main.SearchActivity
import com.jalsatix.doki.ui.camera.AutoFitTextureView
import com.jalsatix.doki.ui.dialogs.ConfirmationDialog
import com.jalsatix.doki.ui.dialogs.ErrorDialog
import com.jalsatix.doki.ui.fragments.Camera2Fragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** How a camera's HAL lists its JPEG sizes. */
private const val HAL_PIXEL_FORMAT_BLOB = 0x21

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens the camera screen; TextureView has no surface under Robolectric, so it is reported ready as Android does. */
    private fun openCameraScreen(): Pair<CameraActivity, Camera2Fragment> {
        val activity = launch<CameraActivity>()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as Camera2Fragment
        val texture = fragment.requireView().findViewById<AutoFitTextureView>(R.id.texture)
        // Reported at the portrait size 1080x1920, the same box the preview test later measures
        // against.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 1080, 1920)
        // Runs the work posted to the main looper, so whatever the fragment does once the surface
        // is ready has happened before the test looks.
        shadowOf(Looper.getMainLooper()).idle()
        return activity to fragment
    }

    /**
     * Casts without a null check, so it is used only where a dialog is expected; checking that no
     * dialog exists uses findFragmentByTag directly.
     */
    private fun dialogOf(fragment: Camera2Fragment) =
        (fragment.childFragmentManager.findFragmentByTag("dialog") as DialogFragment)

    @Before
    fun setUp() = freshProcess()

    @Test
    fun theBottomBarsCameraButtonOpensTheCameraScreen() {
        signedInUser()
        launch<SearchActivity>().findViewById<View>(R.id.bottom_app_bar_fab).performClick()
        // The click is checked through the Intent it records, without running CameraActivity.
        assertEquals(CameraActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun withThePermissionThePreviewTakesTheBackCamerasShape() {
        signedInUser()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A single back-facing camera, id "0", mounted at 90 degrees, with one 4000x3000 JPEG size
        // and two other output sizes: 1920x1080, which is 16:9, and 1440x1080, which is 4:3.
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadowBack = Shadow.extract<ShadowCameraCharacteristics>(back)
        shadowBack.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowBack.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowBack.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(HAL_PIXEL_FORMAT_BLOB, Size(4000, 3000))
            .addOutputSize(Size(1920, 1080)).addOutputSize(Size(1440, 1080)).build())
        Shadow.extract<ShadowCameraManager>(app.getSystemService(CameraManager::class.java)).addCamera("0", back)

        val (activity, fragment) = openCameraScreen()
        // With the permission granted, no request is made and no explanation dialog appears.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertNull(fragment.childFragmentManager.findFragmentByTag("dialog"))
        val texture = fragment.requireView().findViewById<AutoFitTextureView>(R.id.texture)
        texture.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        // Measured inside an exact 1080x1920 box, the view keeps a 4:3 shape turned upright by the
        // 90-degree sensor: 1080 wide gives 1080 × 4 / 3 = 1440 tall. A 16:9 shape would have
        // filled all 1920.
        assertEquals(1080 to 1440, texture.measuredWidth to texture.measuredHeight)
    }

    @Test
    fun refusingThePermissionAfterTheReasonShowsTheErrorAndClosesTheScreen() {
        signedInUser()
        // Telling Android that a reason should be shown makes the fragment open a
        // ConfirmationDialog before asking.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val (activity, fragment) = openCameraScreen()

        val confirmation = dialogOf(fragment)
        assertTrue(confirmation is ConfirmationDialog)
        (confirmation.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // Robolectric records the request without answering it, so the denial is delivered by hand
        // with the recorded request code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()

        val error = dialogOf(fragment)
        assertTrue(error is ErrorDialog)
        // The error dialog carries the request_permission text, and its positive button then
        // closes the screen.
        assertEquals(activity.getString(R.string.request_permission), shadowOf(error.dialog as AlertDialog).message.toString())
        (error.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
