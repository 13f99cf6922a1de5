/*
 * Holds a texture's id, pixel size and region as final values. Graphics maps u1,v1 to a quad's
 * top-left corner and u2,v2 to its bottom-right. Player makes textures whose region is the full 0
 * to 1 range.
 */
package app.graphics;

/**
 * A GL texture and the region of it that is drawn, in texture coordinates.
 */
public class Texture {
    public final int id;
    public final int width;
    public final int height;
    public final float u1;
    public final float v1;
    public final float u2;
    public final float v2;

    public Texture(int id, int width, int height, float u1, float v1, float u2, float v2) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.u1 = u1;
        this.v1 = v1;
        this.u2 = u2;
        this.v2 = v2;
    }
}
