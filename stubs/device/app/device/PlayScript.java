/*
 * Unlike a phone, only plain files directly in DIR/files are carried between runs, copied in
 * before the start and out after the stop; folders inside them are lost.
 */
package app.device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app on the device stand-in from a script (-Dscript=FILE, -Dout=DIR), one command a
 * line: frames N, tap X Y, back, type TEXT, shot NAME, restart. Pictures go to DIR as NAME.png;
 * the app's files are kept in DIR/files from one run to the next, as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLUtils.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayScript {
    @Test
    public void play() throws Exception {
        List<String> lines = Files.readAllLines(new File(System.getProperty("script")).toPath());
        File out = new File(System.getProperty("out"));
        File kept = new File(out, "files");
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        copy(kept, files);
        Device device = new Device().start();
        boolean ended = false;
        for (String line : lines) {
            String[] words = line.trim().split(" ", 2);
            System.out.println("> " + line);
            switch (words[0]) {
                case "frames":
                    device.frames(Integer.parseInt(words[1].trim()));
                    break;
                case "tap":
                    String[] xy = words[1].trim().split("\\s+");
                    device.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                    break;
                case "back":
                    device.back();
                    break;
                case "type":
                    device.type(words.length > 1 ? words[1] : "");
                    break;
                case "shot":
                    device.shot(new File(out, words[1].trim() + ".png"));
                    break;
                case "restart":
                    device.restart();
                    break;
                default:
                    break;
            }
            if (device.activity.isFinishing() != ended) {
                ended = !ended;
                System.out.println(ended ? "The app has ended." : "The app runs.");
            }
        }
        device.stop();
        copy(files, kept);
    }

    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        File[] children = from.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    Files.copy(child.toPath(), new File(to, child.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
