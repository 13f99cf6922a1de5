/*
 * begin sets the blend and array state and empties the batch. drawTexture then appends quads to
 * direct buffers and flushes when the texture changes or the batch is full. fill and clip flush
 * first, so queued quads draw under the state they were queued with. end flushes the rest and
 * turns the arrays off. The index buffer is built once and serves every draw.
 */
package app.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * A sprite batch: textured quads of one texture are gathered and drawn together, in layout
 * coordinates moved by the translation.
 */
public class Graphics {
    private final GL11 gl;
    /**
     * The most quads one batch holds before drawTexture must flush.
     */
    private final int capacity;
    private final FloatBuffer vertices;
    private final FloatBuffer coords;
    private final ShortBuffer indices;
    private final int[] viewport = new int[4];
    private int count;
    private int textureId = -1;
    private int offsetX;
    private int offsetY;
    private float angle;

    public Graphics(int quads, GL11 gl) {
        this.gl = gl;
        this.capacity = quads;
        // Each quad needs 4 vertices of 2 floats of 4 bytes, which is 32 bytes, and 6 short
        // indices, which is 12 bytes; native order lets GL read the buffers directly.
        this.vertices = ByteBuffer.allocateDirect(quads * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.coords = ByteBuffer.allocateDirect(quads * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.indices = ByteBuffer.allocateDirect(quads * 6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        // Each quad is two triangles, v,v+1,v+2 and v,v+2,v+3, so quad 1 gives 4,5,6,4,6,7. The
        // short cast keeps this right only while quads * 4 stays below 32768.
        for (int i = 0; i < quads; i++) {
            int v = i * 4;
            this.indices.put(new short[] { (short) v, (short) (v + 1), (short) (v + 2), (short) v, (short) (v + 2), (short) (v + 3) });
        }
        // Flipped once and never cleared, so every draw reads the same indices from position 0.
        this.indices.flip();
    }

    public void begin() {
        this.gl.glEnable(GL11.GL_TEXTURE_2D);
        this.gl.glEnable(GL11.GL_BLEND);
        this.gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        this.gl.glColor4f(1, 1, 1, 1);
        this.gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        this.gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        // The batch is emptied, the texture reset to -1 so the first drawTexture records its
        // texture, and the offset and turn cleared.
        this.count = 0;
        this.textureId = -1;
        this.offsetX = 0;
        this.offsetY = 0;
        this.angle = 0;
    }

    public void translate(int x, int y) {
        // Replaces the offset rather than adding to it.
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * Turns the next quad drawn about its vertical centre line, as a card flips over.
     */
    public void rotate(float degrees) {
        // Only the next drawTexture reads this, and that call sets it back to 0.
        this.angle = degrees;
    }

    public void drawTexture(Texture texture, int x, int y) {
        // A quad of another texture, or a full batch, draws what is queued first.
        if (texture.id != this.textureId || this.count == this.capacity) {
            flush();
            this.textureId = texture.id;
        }
        // Half the drawn width shrinks with the cosine: a 100-wide texture at 60 degrees gives
        // half = 25. Past 90 degrees half is negative, so the left and right edges swap and the
        // image shows mirrored.
        float half = texture.width / 2.0f * (float) Math.cos(Math.toRadians(this.angle));
        // The centre stays put, so the quad narrows about its middle.
        float centre = x + this.offsetX + texture.width / 2.0f;
        float top = y + this.offsetY;
        float bottom = top + texture.height;
        // Corners run top-left, bottom-left, bottom-right, top-right, matching the index pattern
        // and the texture coordinates below.
        this.vertices.put(new float[] { centre - half, top, centre - half, bottom, centre + half, bottom, centre + half, top });
        this.coords.put(new float[] { texture.u1, texture.v1, texture.u1, texture.v2, texture.u2, texture.v2, texture.u2, texture.v1 });
        this.count++;
        this.angle = 0;
    }

    /**
     * Draws an untextured quad in one colour.
     */
    public void fill(int x, int y, int width, int height, float red, float green, float blue, float alpha) {
        // Queued textured quads must draw first, because this reuses the vertex buffer and changes
        // colour and texture state.
        flush();
        float left = x + this.offsetX;
        float top = y + this.offsetY;
        this.vertices.put(new float[] { left, top, left, top + height, left + width, top + height, left + width, top });
        this.vertices.flip();
        this.gl.glDisable(GL11.GL_TEXTURE_2D);
        this.gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        this.gl.glColor4f(red, green, blue, alpha);
        this.gl.glVertexPointer(2, GL11.GL_FLOAT, 0, this.vertices);
        // Six indices draw just this one quad.
        this.gl.glDrawElements(GL11.GL_TRIANGLES, 6, GL11.GL_UNSIGNED_SHORT, this.indices);
        // Restores the white colour and texturing that begin set, so later batches draw untinted.
        this.gl.glColor4f(1, 1, 1, 1);
        this.gl.glEnable(GL11.GL_TEXTURE_2D);
        this.gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        this.vertices.clear();
    }

    /**
     * Limits drawing to a rectangle in surface pixels, top-left origin; null lifts the limit.
     */
    public void clip(Rect rect) {
        flush();
        if (rect == null) {
            this.gl.glDisable(GL11.GL_SCISSOR_TEST);
            return;
        }
        // GL puts the scissor origin at the bottom left, so the viewport height flips y: with
        // height 480 and a rect at y 100, 50 high, the scissor starts at 330.
        this.gl.glGetIntegerv(GL11.GL_VIEWPORT, this.viewport, 0);
        this.gl.glEnable(GL11.GL_SCISSOR_TEST);
        this.gl.glScissor(rect.x, this.viewport[3] - rect.y - rect.height, rect.width, rect.height);
    }

    public void flush() {
        if (this.count > 0) {
            // Flipping limits GL's read to the count * 8 floats written.
            this.vertices.flip();
            this.coords.flip();
            this.gl.glBindTexture(GL11.GL_TEXTURE_2D, this.textureId);
            this.gl.glVertexPointer(2, GL11.GL_FLOAT, 0, this.vertices);
            this.gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, this.coords);
            // Six indices per quad queued.
            this.gl.glDrawElements(GL11.GL_TRIANGLES, this.count * 6, GL11.GL_UNSIGNED_SHORT, this.indices);
            this.vertices.clear();
            this.coords.clear();
            this.count = 0;
        }
    }

    public void end() {
        // Draws what is still queued before the arrays are turned off.
        flush();
        this.gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        this.gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
    }
}
