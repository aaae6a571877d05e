/*
 * Builds the screen's view model from the repositories and feeds it the data only an activity can
 * collect: location, compass heading and photos from the camera app. While the activity is
 * resumed, location providers and the rotation-vector sensor push readings into the view model,
 * and onPause removes both listeners. A photo is written to a cache file that the camera app
 * reaches through FileProvider. That file is remembered in pendingPhoto, and in the saved state,
 * until the result callback uploads or deletes it. On a fresh start it checks for app updates and
 * asks for location permission if neither kind is held.
 */
package com.example.configuradorcameras

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.location.LocationListenerCompat
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.io.File

/**
 * The only screen of the app. Builds the view model from the real repositories and feeds it what only
 * an activity can get: the phone's position and compass heading (while resumed) and photos taken with
 * the phone's camera app.
 */
class MainActivity : ComponentActivity() {

    /**
     * The initializer runs only when the view model store has no instance yet, so the repositories
     * are built once and survive recreation; they get applicationContext so they do not hold the
     * activity.
     */
    private val viewModel: CameraConfigViewModel by viewModels {
        viewModelFactory {
            initializer {
                CameraConfigViewModel(
                    cameraRepository = CameraRepository(),
                    pushoverRepository = PushoverRepository(applicationContext),
                    apkUpdateRepository = ApkUpdateRepository(applicationContext),
                    firmwareVersionTarget = getString(R.string.firmware_version_target)
                )
            }
        }
    }

    /**
     * Lazy because system services need the attached context, and nullable because
     * getSystemService can return null; every use goes through ?.
     */
    private val locationManager: LocationManager? by lazy { getSystemService(LocationManager::class.java) }
    private val sensorManager: SensorManager? by lazy { getSystemService(SensorManager::class.java) }

    private val locationListener = LocationListenerCompat { publishLocation(it) }

    private val compassListener = object : SensorEventListener {
        private val rotationMatrix = FloatArray(9)
        private val orientation = FloatArray(3)

        override fun onSensorChanged(event: SensorEvent) {
            // Turns the rotation vector into a 3x3 matrix and then into azimuth, pitch and roll,
            // reusing both arrays across events.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            SensorManager.getOrientation(rotationMatrix, orientation)
            // orientation[0] is the azimuth in radians (-π..π); the state holds degrees 0..360.
            val degrees = Math.toDegrees(orientation[0].toDouble()).toFloat()
            // Example: an azimuth of -90° becomes (-90 + 360) % 360 = 270, and 45° becomes 405 %
            // 360 = 45.
            viewModel.updateCompass((degrees + 360f) % 360f)
        }

        // Accuracy changes are ignored; every reading is passed on as it comes.
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    /**
     * Either fine or coarse is enough; startLocationUpdates checks again which one was granted and
     * picks providers from that.
     */
    private val locationPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants.values.any { it }) startLocationUpdates()
        }

    /** The file the camera app is writing; saved with the instance, as the camera app may outlive us. */
    private var pendingPhoto: File? = null

    /**
     * A null pendingPhoto means no capture is known, so the result is dropped. It is cleared
     * before use so a later result cannot reuse the file, and a cancelled capture deletes the
     * empty file.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = pendingPhoto ?: return@registerForActivityResult
        pendingPhoto = null
        if (saved) viewModel.uploadPhoto(file) else file.delete()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored first, so that if the activity was recreated while the camera app ran, the
        // capture callback still finds the file.
        pendingPhoto = savedInstanceState?.getString(KEY_PENDING_PHOTO)?.let(::File)
        setContent {
            MaterialTheme {
                CameraConfigScreen(viewModel = viewModel, onCapturePhoto = { capturePhoto() })
            }
        }
        // Only on a fresh start, so recreation, such as a rotation, does not repeat the update
        // check or the permission prompt.
        if (savedInstanceState == null) {
            viewModel.checkForAppUpdates(false)
            if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION) &&
                !isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
            ) {
                locationPermissionRequest.launch(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the path is saved; onCreate rebuilds the File from it.
        pendingPhoto?.let { outState.putString(KEY_PENDING_PHOTO, it.path) }
    }

    override fun onResume() {
        super.onResume()
        // Listeners are added here and removed in onPause, so no updates arrive while the activity
        // is in the background.
        startLocationUpdates()
        // On a phone without a rotation-vector sensor the compass is never updated.
        sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let { sensor ->
            sensorManager?.registerListener(compassListener, sensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onPause() {
        super.onPause()
        locationManager?.removeUpdates(locationListener)
        sensorManager?.unregisterListener(compassListener)
    }

    private fun capturePhoto() {
        // The file name is unique per millisecond. getUriForFile throws if the photos folder lies
        // outside the paths configured for the provider.
        val file = File(File(cacheDir, "photos").apply { mkdirs() }, "foto_${System.currentTimeMillis()}.jpg")
        pendingPhoto = file
        // The view model is told before the camera app opens.
        viewModel.markPhotoCaptureRequested()
        takePicture.launch(FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
    }

    /**
     * Listens on the GPS (only with the fine permission) and network providers the phone has, and
     * shows the newest last known position at once. Without any location permission it does nothing.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        val manager = locationManager ?: return
        val fine = isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!fine && !isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) return
        // GPS is used only with the fine permission, and only providers the phone has are kept.
        // Example: coarse only on a phone with both gives [network].
        val providers = listOfNotNull(LocationManager.GPS_PROVIDER.takeIf { fine }, LocationManager.NETWORK_PROVIDER)
            .filter { it in manager.allProviders }
        // Shows the newest last-known position across the chosen providers at once; with none
        // cached, nothing is published until the first update.
        providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let(::publishLocation)
        providers.forEach {
            // Updates come at most every 5 s and only after a 5 m move.
            manager.requestLocationUpdates(it, LOCATION_INTERVAL_MS, LOCATION_MIN_DISTANCE_M, locationListener)
        }
    }

    private fun publishLocation(location: Location) {
        viewModel.updateLocation(location.latitude, location.longitude)
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private companion object {
        const val KEY_PENDING_PHOTO = "pendingPhoto"
        const val LOCATION_INTERVAL_MS = 5_000L
        const val LOCATION_MIN_DISTANCE_M = 5f
    }
}
