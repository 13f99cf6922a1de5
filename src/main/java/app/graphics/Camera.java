/*
 * Renders text with an Android Paint into a bitmap, turns the bitmap into a texture through the
 * Player, and caches it under its colour, size and text. drawText only works out the aligned
 * position and queues the texture; flush draws the queue through Graphics, and reset also moves to
 * the next frame and deletes textures not drawn lately. load must run before the first drawText,
 * because building a texture needs the Player.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import app.world.Level;

/**
 * Draws text: each text is rendered once into a bitmap and kept as a texture while it is in use.
 * Texts are gathered and drawn through the sprite batch, over what is drawn before, at flush or
 * reset.
 */
public class Camera {
    /**
     * Indexed by colour modulo 2, so 0 is black, 1 is white and 2 is black again.
     */
    private static final int[] COLOURS = { Color.BLACK, Color.WHITE };
    private final Graphics graphics;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Textures by key; lastUsed holds, under the same keys, the frame each one was last requested.
     */
    private final Map<String, Texture> textures = new LinkedHashMap<>();
    private final Map<String, Integer> lastUsed = new LinkedHashMap<>();
    /**
     * Each entry is texture, x, y and the copied clip or null, in the order drawText was called.
     */
    private final List<Object[]> queue = new ArrayList<>();
    private Player player;
    private int frame;

    public Camera(Graphics graphics) {
        this.graphics = graphics;
    }

    public void load(Player player, Level level) {
        this.player = player;
        this.paint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Measures each line at the given size and returns the widest, rounded up: lines of 40.2 and
     * 55.1 pixels give 56.
     */
    public int measureWidth(int font, String text, int size) {
        this.paint.setTextSize(size);
        float width = 0;
        for (String line : text.split("\n")) {
            width = Math.max(width, this.paint.measureText(line));
        }
        return (int) Math.ceil(width);
    }

    public int getLineHeight(int font, int size) {
        this.paint.setTextSize(size);
        return (int) Math.ceil(this.paint.getFontSpacing());
    }

    /**
     * Breaks the text into lines that fit the rectangle's width; element 0 holds them all.
     */
    public String[] wrap(int font, String text, int size, Rect rect) {
        StringBuilder wrapped = new StringBuilder();
        String line = "";
        for (String word : text.split(" ")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && measureWidth(font, longer, size) > rect.width) {
                wrapped.append(line).append('\n');
                line = word;
            } else {
                line = longer;
            }
        }
        return new String[] { wrapped.append(line).toString() };
    }

    /**
     * Aligns the text in the rectangle: 0 left or top, 1 centre, 2 right or bottom. The clip
     * rectangle is in surface pixels.
     */
    public void drawText(int font, int colour, String text, int size, Rect rect, int hAlign, int vAlign, float rotation, Rect clip) {
        if (text == null || text.isEmpty()) {
            return;
        }
        Texture texture = textureFor(colour, text, size);
        // Example: rect x 400, width 300 and a 120-wide texture with hAlign 2 give 400 + 180 * 2 /
        // 2 = 580, so the text ends at 700.
        int x = rect.x + (rect.width - texture.width) * hAlign / 2;
        int y = rect.y + (rect.height - texture.height) * vAlign / 2;
        Rect limit = null;
        if (clip != null) {
            // The clip is copied, so later changes to the caller's rectangle do not move a text
            // already queued.
            limit = new Rect();
            limit.x = clip.x;
            limit.y = clip.y;
            limit.width = clip.width;
            limit.height = clip.height;
        }
        this.queue.add(new Object[] { texture, x, y, limit });
    }

    private Texture textureFor(int colour, String text, int size) {
        String key = colour + ":" + size + ":" + text;
        // Even a cache hit records the frame, so a text drawn every frame is never evicted.
        this.lastUsed.put(key, this.frame);
        Texture texture = this.textures.get(key);
        if (texture == null) {
            String[] lines = text.split("\n");
            int lineHeight = getLineHeight(0, size);
            // The bitmap is at least 1 pixel wide and one line height tall for each line.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, measureWidth(0, text, size)), lineHeight * lines.length, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            this.paint.setColor(COLOURS[colour % COLOURS.length]);
            for (int i = 0; i < lines.length; i++) {
                // Each line is centred in the bitmap; subtracting the negative ascent puts the top
                // of line i at i times the line height.
                float left = (bitmap.getWidth() - this.paint.measureText(lines[i])) / 2;
                canvas.drawText(lines[i], left, i * lineHeight - this.paint.ascent(), this.paint);
            }
            texture = this.player.toTexture(bitmap);
            // The bitmap is freed right after conversion and is not used again.
            bitmap.recycle();
            this.textures.put(key, texture);
        }
        return texture;
    }

    /**
     * Draws the gathered texts and gives back the textures that no recent frame drew.
     */
    public void reset() {
        flush();
        this.frame++;
        Iterator<Map.Entry<String, Integer>> it = this.lastUsed.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            // Evicts keys last used more than eight frames before the new frame: a text last used
            // in frame 10 is deleted by the reset that raises the frame to 19.
            if (entry.getValue() < this.frame - 8) {
                this.player.delete(this.textures.remove(entry.getKey()));
                it.remove();
            }
        }
    }

    public void flush() {
        for (Object[] text : this.queue) {
            Rect clip = (Rect) text[3];
            // Each clip applies only to its own text and is cleared right after it.
            if (clip != null) {
                this.graphics.clip(clip);
            }
            this.graphics.drawTexture((Texture) text[0], (Integer) text[1], (Integer) text[2]);
            if (clip != null) {
                this.graphics.clip(null);
            }
        }
        // The queue is emptied before Graphics flushes, so no text is drawn twice.
        this.queue.clear();
        this.graphics.flush();
    }
}
