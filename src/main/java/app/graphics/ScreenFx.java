/*
 * dim calls Graphics.fill directly, so it also flushes any queued textured quads before its
 * rectangle.
 */
package app.graphics;

/**
 * Coloured quads over the layout, such as the black veil behind a panel.
 */
public class ScreenFx {
    public static void dim(int x, int y, int width, int height, float red, float green, float blue, float alpha, Graphics graphics) {
        graphics.fill(x, y, width, height, red, green, blue, alpha);
    }
}
