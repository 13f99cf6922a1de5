/*
 * Loads images from the level's assets into OpenGL textures on first request and keeps them by
 * file path, so each image is decoded and uploaded only once. getTexture checks the map and
 * otherwise calls loadTexture, which both uploads and caches the result. All calls use the GL11
 * handle given at construction, so they must run where that context is current.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL11;

import app.graphics.Texture;
import app.world.Level;

public class TextureCache {
    private final Level level;
    private final GL11 gl;
    private final Map<String,Texture> textures;

    public TextureCache(Level level, GL11 gl){
        textures = new HashMap<>();
        this.level = level;
        this.gl = gl;
    }

    private Texture loadTexture(String file) throws IOException {
        InputStream stream = level.getAssetManager().open(file);
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        stream.close();
        int[] textureId = new int[1];
        gl.glGenTextures(1,textureId, 0);
        gl.glBindTexture(GL11.GL_TEXTURE_2D,textureId[0]);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
        // The pixels are copied into GL here, which is why the bitmap can be recycled below once
        // its width and height have been read.
        GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bitmap, 0);
        Texture texture = new Texture(textureId[0], bitmap.getWidth(), bitmap.getHeight(), 0, 0, 1, 1);
        textures.put(file,texture);
        bitmap.recycle();
        return texture;
    }

    public Texture getTexture(String file) {

        if(textures.containsKey(file)){
            return textures.get(file);
        }

        try {
            return loadTexture(file);
        } catch (IOException e) {
            // A missing or unreadable file becomes an unchecked exception and nothing is cached,
            // so the next request for it tries again.
            throw new RuntimeException(e);
        }
    }
}
