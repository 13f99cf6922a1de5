/*
 * Keeps the asset loader given at construction, for the display the screens draw on.
 */
package app.core;

import app.graphics.AssetLoader;

/**
 * The display the screens draw on, with the loader of its images.
 */
public class Screen {
    private final AssetLoader assetLoader;

    public Screen(AssetLoader assetLoader) {
        this.assetLoader = assetLoader;
    }
}
