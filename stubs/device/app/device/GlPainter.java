/*
 * Only the modelview scale and offset are kept and the projection is ignored, so vertices land
 * straight on picture pixels, with y counting down from the top row.
 */
package app.device;

import android.graphics.Bitmap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the device's OpenGL ES 1.1: a GL11 proxy that keeps each texture's pixels and
 * paints every quad the game's sprite batch draws into a picture of the surface. It knows the
 * calls the game makes; the rest do nothing.
 */
public class GlPainter implements InvocationHandler {
    /** The painter whose GL is current, for the texImage2D shadow. */
    static GlPainter current;
    public final int width;
    public final int height;
    public final int[] picture;
    private final Map<Integer, int[]> pixels = new HashMap<>();
    private final Map<Integer, int[]> sizes = new HashMap<>();
    private final int[] viewport = new int[4];
    private final int[] scissor = new int[4];
    private int nextId = 1;
    private int bound;
    private int matrixMode = GL10.GL_MODELVIEW;
    private float scaleX = 1, scaleY = 1, moveX, moveY;
    private float[] colour = { 1, 1, 1, 1 };
    private float[] clearColour = { 0, 0, 0, 1 };
    private boolean texturing;
    private boolean scissoring;
    private FloatBuffer vertices;
    private FloatBuffer coords;
    public final GL11 gl;
    /** Whether quads are painted; without it only the state is kept. */
    public boolean painting = true;

    public GlPainter(int width, int height) {
        this.width = width;
        this.height = height;
        this.picture = new int[width * height];
        this.gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class }, this);
        current = this;
    }

    void upload(Bitmap bitmap) {
        int[] data = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(data, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        this.pixels.put(this.bound, data);
        this.sizes.put(this.bound, new int[] { bitmap.getWidth(), bitmap.getHeight() });
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] a) {
        switch (method.getName()) {
            case "glGenTextures":
                int[] ids = (int[]) a[1];
                for (int i = 0; i < (int) a[0]; i++) {
                    ids[(int) a[2] + i] = this.nextId++;
                }
                break;
            case "glDeleteTextures":
                int[] gone = (int[]) a[1];
                for (int i = 0; i < (int) a[0]; i++) {
                    this.pixels.remove(gone[(int) a[2] + i]);
                    this.sizes.remove(gone[(int) a[2] + i]);
                }
                break;
            case "glBindTexture":
                this.bound = (int) a[1];
                break;
            case "glViewport":
                for (int i = 0; i < 4; i++) {
                    this.viewport[i] = (int) a[i];
                }
                break;
            case "glGetIntegerv":
                if ((int) a[0] == GL11.GL_VIEWPORT) {
                    System.arraycopy(this.viewport, 0, (int[]) a[1], (int) a[2], 4);
                }
                break;
            case "glScissor":
                for (int i = 0; i < 4; i++) {
                    this.scissor[i] = (int) a[i];
                }
                break;
            case "glMatrixMode":
                this.matrixMode = (int) a[0];
                break;
            case "glLoadIdentity":
                if (this.matrixMode == GL10.GL_MODELVIEW) {
                    this.scaleX = this.scaleY = 1;
                    this.moveX = this.moveY = 0;
                }
                break;
            case "glScalef":
                if (this.matrixMode == GL10.GL_MODELVIEW) {
                    this.scaleX *= (float) a[0];
                    this.scaleY *= (float) a[1];
                }
                break;
            case "glTranslatef":
                if (this.matrixMode == GL10.GL_MODELVIEW) {
                    this.moveX += (float) a[0] * this.scaleX;
                    this.moveY += (float) a[1] * this.scaleY;
                }
                break;
            case "glEnable":
            case "glDisable":
                boolean on = method.getName().equals("glEnable");
                if ((int) a[0] == GL10.GL_TEXTURE_2D) {
                    this.texturing = on;
                } else if ((int) a[0] == GL10.GL_SCISSOR_TEST) {
                    this.scissoring = on;
                }
                break;
            case "glColor4f":
                this.colour = new float[] { (float) a[0], (float) a[1], (float) a[2], (float) a[3] };
                break;
            case "glClearColor":
                // The clear alpha is set to 1, where GL keeps the one given.
                this.clearColour = new float[] { (float) a[0], (float) a[1], (float) a[2], 1 };
                break;
            case "glClear":
                if (this.painting) {
                    // The whole picture is filled whatever the mask, even with the scissor test
                    // on, where GL clears only the buffers named and only inside the scissor box.
                    java.util.Arrays.fill(this.picture, argb(this.clearColour));
                }
                break;
            case "glVertexPointer":
                this.vertices = (FloatBuffer) a[3];
                break;
            case "glTexCoordPointer":
                this.coords = (FloatBuffer) a[3];
                break;
            case "glDrawElements":
                if (!this.painting) {
                    break;
                }
                ShortBuffer indices = (ShortBuffer) a[3];
                // Each six indices become one axis-aligned quad from their first and third vertex,
                // where GL draws the triangles as given; mode and index type are ignored.
                for (int q = 0; q + 5 < (int) a[1]; q += 6) {
                    paintQuad(indices.get(q), indices.get(q + 2));
                }
                break;
            default:
                break;
        }
        // Boolean queries such as glIsEnabled always give false, and int ones give 0, whatever the
        // state.
        return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? 0 : null;
    }

    private static int argb(float[] c) {
        return (Math.round(c[3] * 255) << 24) | (Math.round(c[0] * 255) << 16) | (Math.round(c[1] * 255) << 8) | Math.round(c[2] * 255);
    }

    /** Paints the axis-aligned quad whose opposite corners are the two vertices. */
    private void paintQuad(int first, int third) {
        float x0 = this.vertices.get(first * 2) * this.scaleX + this.moveX;
        float y0 = this.vertices.get(first * 2 + 1) * this.scaleY + this.moveY;
        float x1 = this.vertices.get(third * 2) * this.scaleX + this.moveX;
        float y1 = this.vertices.get(third * 2 + 1) * this.scaleY + this.moveY;
        int[] texture = this.texturing ? this.pixels.get(this.bound) : null;
        int[] size = this.sizes.get(this.bound);
        if (this.texturing && texture == null) {
            return;
        }
        int left = (int) Math.max(Math.ceil(Math.min(x0, x1)), 0);
        int right = (int) Math.min(Math.max(x0, x1), this.width);
        int top = (int) Math.max(Math.ceil(Math.min(y0, y1)), 0);
        int bottom = (int) Math.min(Math.max(y0, y1), this.height);
        if (this.scissoring) {
            left = Math.max(left, this.scissor[0]);
            right = Math.min(right, this.scissor[0] + this.scissor[2]);
            top = Math.max(top, this.viewport[3] - this.scissor[1] - this.scissor[3]);
            bottom = Math.min(bottom, this.viewport[3] - this.scissor[1]);
        }
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                float r = this.colour[0], g = this.colour[1], b = this.colour[2], alpha = this.colour[3];
                if (texture != null) {
                    float u = this.coords.get(first * 2) + (x + 0.5f - x0) / (x1 - x0) * (this.coords.get(third * 2) - this.coords.get(first * 2));
                    float v = this.coords.get(first * 2 + 1) + (y + 0.5f - y0) / (y1 - y0) * (this.coords.get(third * 2 + 1) - this.coords.get(first * 2 + 1));
                    int tx = Math.min(size[0] - 1, Math.max(0, (int) (u * size[0])));
                    int ty = Math.min(size[1] - 1, Math.max(0, (int) (v * size[1])));
                    int texel = texture[ty * size[0] + tx];
                    r *= ((texel >> 16) & 255) / 255f;
                    g *= ((texel >> 8) & 255) / 255f;
                    b *= (texel & 255) / 255f;
                    alpha *= (texel >>> 24) / 255f;
                }
                int old = this.picture[y * this.width + x];
                // Pixels always blend by source alpha, whatever the blend state, and take the
                // nearest texel, clamped, whatever the texture's filter and wrap settings.
                int nr = Math.round(r * 255 * alpha + ((old >> 16) & 255) * (1 - alpha));
                int ng = Math.round(g * 255 * alpha + ((old >> 8) & 255) * (1 - alpha));
                int nb = Math.round(b * 255 * alpha + (old & 255) * (1 - alpha));
                this.picture[y * this.width + x] = 0xff000000 | (nr << 16) | (ng << 8) | nb;
            }
        }
    }
}
