/*
 * Hands each image path to the texture cache and returns the cache's texture for it.
 */
package app.graphics;

import app.config.Font;
import app.core.TextureCache;
import app.world.Level;

/**
 * Loads the game's images as textures, each file once.
 */
public class AssetLoader {
    private final TextureCache textureCache;

    public AssetLoader(Level level, TextureCache textureCache, Player player, Font font) {
        this.textureCache = textureCache;
    }

    public Texture loadTexture(String path, boolean cached) {
        return this.textureCache.getTexture(path);
    }
}
