package app.device;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the device stand-in: hands each uploaded bitmap to the current GL painter.
 */
@Implements(GLUtils.class)
public class ShadowGLUtils {
    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        // Target, level and border are ignored, so every mipmap level overwrites the bound
        // texture's pixels, unlike GLUtils.
        GlPainter.current.upload(bitmap);
    }
}
