/*
 * A mutable rectangle; callers such as Hud reuse one and overwrite its fields.
 */
package app.graphics;

public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;
}
