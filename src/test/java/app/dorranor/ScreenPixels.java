package app.dorranor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.HardwareBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeBitmap;

/** With Screen: wraps the screenshot's buffer as a plain white screen, which Robolectric's native Bitmap can't. */
@Implements(value = Bitmap.class, callNativeMethodsByDefault = true)
public class ScreenPixels extends ShadowNativeBitmap {
    @Implementation
    protected static Bitmap nativeWrapHardwareBufferBitmap(HardwareBuffer b, long colorSpace) {
        Bitmap shot = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.WHITE);
        return shot;
    }
}
