/*
 * toTexture uploads a bitmap as a new GL texture with linear filtering and wraps it as a Texture
 * covering the whole image; delete frees that texture id. Both call GL on a context that must be
 * current on the calling thread.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL11;

/**
 * Turns bitmaps, such as rendered text, into textures.
 */
public class Player {
    private final GL11 gl;

    public Player(GL11 gl) {
        this.gl = gl;
    }

    public Texture toTexture(Bitmap bitmap) {
        int[] id = new int[1];
        this.gl.glGenTextures(1, id, 0);
        this.gl.glBindTexture(GL11.GL_TEXTURE_2D, id[0]);
        this.gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        this.gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bitmap, 0);
        // The region 0,0 to 1,1 covers the whole bitmap, at its pixel size.
        return new Texture(id[0], bitmap.getWidth(), bitmap.getHeight(), 0, 0, 1, 1);
    }

    public void delete(Texture texture) {
        this.gl.glDeleteTextures(1, new int[] { texture.id }, 0);
    }
}
