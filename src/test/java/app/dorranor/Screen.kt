package app.dorranor

import android.accessibilityservice.AccessibilityService
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The device's screen for takeScreenshot: Robolectric's own answer is a 1x1 buffer that no Bitmap can
 * wrap, so this one answers a screen-sized buffer, and ScreenPixels wraps it as a plain white screen.
 */
@Implements(AccessibilityService::class)
class Screen : ShadowAccessibilityService() {
    @Implementation
    override fun takeScreenshot(displayId: Int, executor: Executor, callback: AccessibilityService.TakeScreenshotCallback) {
        val b = HardwareBuffer.create(320, 470, HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE)
        val shot = ReflectionHelpers.callConstructor(AccessibilityService.ScreenshotResult::class.java,
            ClassParameter.from(HardwareBuffer::class.java, b),
            ClassParameter.from(ColorSpace::class.java, ColorSpace.get(ColorSpace.Named.SRGB)),
            ClassParameter.from(Long::class.javaPrimitiveType, 0L))
        executor.execute { callback.onSuccess(shot) }
    }

}
