/*
 * Holds a texture loaded through the given loader together with its size, and optionally a second
 * texture; the size always comes from the first texture.
 */
package app.ui;

import app.graphics.AssetLoader;
import app.graphics.Texture;

public class Sprite {
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public Texture texture;
    public Texture altTexture;
    public boolean loaded;
    public boolean disabled;

    /**
     * The offsets and the disabled flag start at their defaults of 0 and false, and callers set
     * them.
     */
    public Sprite(String path, AssetLoader loader) {
        this.texture = loader.loadTexture(path, true);
        this.width = this.texture.width;
        this.height = this.texture.height;
        this.loaded = true;
    }

    public Sprite(String primaryPath, String altPath, AssetLoader loader) {
        this.texture = loader.loadTexture(primaryPath, true);
        this.altTexture = loader.loadTexture(altPath, true);
        this.width = this.texture.width;
        this.height = this.texture.height;
        this.loaded = true;
    }
}
