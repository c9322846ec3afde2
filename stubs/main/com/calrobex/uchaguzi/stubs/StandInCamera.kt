// Stand-in for the camera device, which the Robolectric host lacks. CameraX finds this configuration
// through the manifest, where camera-camera2 would register its own. It has no camera to offer: the
// camera search never ends, so CameraX never hands the screen a provider, and the capture screen stays
// up with its own fallback ("Use another option", Cancel) instead of binding a camera that isn't there.
package com.calrobex.uchaguzi.stubs

import androidx.camera.core.CameraUnavailableException
import androidx.camera.core.CameraXConfig
import androidx.camera.core.InitializationException
import java.util.concurrent.CountDownLatch

class StandInCamera : CameraXConfig.Provider {
    // Waits on CameraX's own worker thread for a camera that never attaches. A failure instead would
    // reach the screen's provider listener, which has no error path.
    private fun noCamera(): Nothing {
        CountDownLatch(1).await()
        throw InitializationException(CameraUnavailableException(CameraUnavailableException.CAMERA_UNKNOWN_ERROR, "no camera"))
    }

    /**
     * None of the factory arguments are read, where camera-camera2 builds its factories from them.
     */
    override fun getCameraXConfig(): CameraXConfig = CameraXConfig.Builder()
        .setCameraFactoryProvider { _, _, _, _, _, _ -> noCamera() }
        .setDeviceSurfaceManagerProvider { _, _, _ -> noCamera() }
        .setUseCaseConfigFactoryProvider { noCamera() }
        .build()
}
