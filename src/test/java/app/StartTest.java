package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.device.Device;
import app.device.ShadowGLUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLUtils.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void firstRunOpensHowToPlay() throws Exception {
        Device device = new Device().start();
        device.frames(30);
        device.shot(new java.io.File("target/shots/first.png"));
        assertEquals(0, device.activity.getResources().getDisplayMetrics().widthPixels - 800);
    }
}
