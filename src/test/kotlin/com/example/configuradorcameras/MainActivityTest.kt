/*
 * Starts MainActivity through Robolectric with its real ViewModel and Compose screen, and feeds it
 * what the phone would: a GPS fix, rotation-vector compass events and the result of the camera
 * app's capture intent. setUp grants fine location and adds a rotation-vector sensor before the
 * activity is built, so both are present when it starts. HTTP is routed through a loopback proxy
 * for the start-up update check. The ViewModel comes from the activity's ViewModelProvider, so the
 * test reads the same instance the screen uses.
 */
package com.example.configuradorcameras

import android.Manifest
import android.app.Activity
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.math.sqrt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The app as it starts: MainActivity with its real classes, fed by the phone's sensors and camera app. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compass = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    private lateinit var activity: MainActivity
    private lateinit var vm: CameraConfigViewModel

    @Before
    fun setUp() {
        clearFileProviderCache()
        // Set before the activity is built, because its update check runs at start-up.
        keepHttpOnLoopback()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(compass)
        // setup() takes the activity through create, start and resume, so its listeners are
        // registered.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        vm = ViewModelProvider(activity)[CameraConfigViewModel::class.java]
    }

    @After
    fun tearDown() = keepHttpOnLoopback(false)

    @Test
    fun showsTheScreenWithThePhonePositionAndHeading() {
        // The screen has composed.
        rule.onNodeWithText("Endereço IP").assertExists()
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.55052
            longitude = -46.633308
        }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // A quarter turn about the vertical axis gives the azimuth -90°, kept as 270°.
        val half = (sqrt(2.0) / 2).toFloat()
        shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(compass).setValues(floatArrayOf(0f, 0f, half, half)).build()
        )
        // Idling delivers the location and sensor updates to the state and recomposes the screen.
        shadowOf(Looper.getMainLooper()).idle()

        val state = vm.uiState.value
        assertEquals(-23.55052 to -46.633308, state.latitude to state.longitude)
        // The tolerance absorbs float rounding in the quaternion-to-azimuth conversion.
        assertEquals(270f, state.compassAzimuth!!, 0.01f)
        // The screen shows six decimals and whole degrees.
        rule.onNodeWithText("Latitude: -23.550520").assertExists()
        rule.onNodeWithText("Bússola: 270°").assertExists()
    }

    /** Taps "Capturar foto", writes the photo as the camera app would and answers with [result]. */
    private fun capture(result: Int): File {
        // Scrolled first so the button is on screen before the click.
        rule.onNodeWithText("Capturar foto").performScrollTo().performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The app names the output file through EXTRA_OUTPUT; the photo is written where that
        // URI's last segment points under cacheDir/photos.
        val uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val photo = File(File(activity.cacheDir, "photos"), uri.lastPathSegment!!)
        photo.writeBytes(ByteArray(64))
        // Delivers the camera app's answer for that same intent.
        shadowOf(activity).receiveResult(request.intent, result, null)
        return photo
    }

    @Test
    fun takenPhotoIsStoredAndACancelledOneDeleted() {
        // A cancelled capture deletes the file it had prepared.
        assertFalse(capture(Activity.RESULT_CANCELED).exists())
        val taken = capture(Activity.RESULT_OK)
        val state = vm.awaitState { it.photoUploadState is PhotoUploadState.Success }
        assertEquals(1, state.storedNotificationCount)
        // A taken photo becomes one stored report, and the file in cacheDir is deleted.
        assertFalse(taken.exists())
    }
}
