/*
 * Holds the asset manager and a fixed feature list given at construction. hasFeature is an exact,
 * case-sensitive match.
 */
package app.world;

import android.content.res.AssetManager;

import java.util.Arrays;
import java.util.List;

/**
 * The game's packaged files and the features of this build, such as "apk" for a build that is
 * not sold through the app store.
 */
public class Level {
    private final AssetManager assetManager;
    private final List<String> features;

    public Level(AssetManager assetManager, String... features) {
        this.assetManager = assetManager;
        // Arrays.asList gives a fixed-size list backed by the varargs array; with no features it
        // is empty, so hasFeature is always false.
        this.features = Arrays.asList(features);
    }

    public AssetManager getAssetManager() {
        return this.assetManager;
    }

    public boolean hasFeature(String name) {
        return this.features.contains(name);
    }
}
