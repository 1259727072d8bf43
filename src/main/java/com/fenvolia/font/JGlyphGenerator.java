/*
 * Rasterizes one codepoint at a time into a vertically flipped RGBA bitmap with Android Paint and
 * Canvas, storing its advance, size, offsets and pixels in a JGlyph. Callers set the typeface and
 * the size and scale first; each setter recomputes the text size as size times scale.
 */
package com.fenvolia.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.fenvolia.fenvolia.Native;

import java.nio.ByteBuffer;

public class JGlyphGenerator {

    /**
     * Base text size; until setSize or setScale runs, the paints keep their default text size.
     */
    private float size_ = 8.0F;
    private float scale_ = 1.0F;

    private Paint paint_ = new Paint();
    private Paint fallback_ = new Paint();

    public JGlyphGenerator()
    {
        paint_.setAntiAlias(true);
        paint_.setARGB(255, 255, 255, 255);

        fallback_.setAntiAlias(true);
        fallback_.setARGB(255, 255, 255, 255);
    }

    /**
     * Returns paint_ for any input.
     */
    private Paint paintForChars(char[] chars)
    {
        return (paint_);
    }

    public JGlyph generate(int codepoint)
    {
        JGlyph glyph = new JGlyph();
        char[] chars = Character.toChars(codepoint);
        Paint paint = paintForChars(chars);

        // A codepoint outside the basic plane takes two chars; the pair's advance is on the first.
        float[] widths = new float[chars.length];
        paint.getTextWidths(chars, 0, chars.length, widths);
        glyph.advance_ = widths[0];

        Rect bounds = new Rect();
        paint.getTextBounds(chars, 0, chars.length, bounds);

        // The bounds are relative to the baseline origin, so top is negative; for example left 1,
        // top -10, right 7, bottom 2 gives a 6 by 12 bitmap.
        int w = bounds.right - bounds.left;
        int h = bounds.bottom - bounds.top;

        // Inkless glyphs such as a space get only an advance.
        if(w > 0 && h > 0) {
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(bmp);
            // Draw the glyph flipped vertically
            canvas.scale(1.0f, -1.0f);
            // Under the flip, canvas y maps to -y; with bottom 2 the ink spans canvas y -12 to 0,
            // which lands on bitmap rows 0 to 12.
            int baseline = -bounds.bottom;
            canvas.drawText(chars, 0, chars.length, -bounds.left, baseline, paint);

            glyph.width_ = w;
            glyph.height_ = h;
            glyph.offsetX_ = bounds.left;
            glyph.offsetY_ = baseline;
            // ARGB_8888 uses four bytes per pixel, matching the buffer size copyPixelsToBuffer
            // needs.
            glyph.pixels_ = new byte[w*h*4];
            bmp.copyPixelsToBuffer(ByteBuffer.wrap(glyph.pixels_));
            bmp.recycle();
        }

        return (glyph);
    }

    public void setCustomFont(String path)
    {
        Typeface font = Typeface.createFromFile(path);
        // On failure only a log line is written and the previous typeface stays.
        if(font != null) {
            paint_.setTypeface(font);
        } else Native.log("Error: Failed to load font " + path);
    }

    public void setMonoFont()
    {
        paint_.setTypeface(Typeface.MONOSPACE);
    }

    public void setOSFont(String name)
    {
        Typeface font = Typeface.create(name, Typeface.NORMAL);
        if(font != null) {
            paint_.setTypeface(font);
        } else Native.log("Error: Failed to load font " + name);
    }

    public void setScale(float scale)
    {
        scale_ = scale;
        // Both paints are recomputed, so the order of the setSize and setScale calls does not
        // matter; size 8 and scale 2 give 16.
        paint_.setTextSize(size_ * scale_);
        fallback_.setTextSize(size_ * scale_);
    }

    public void setSize(float size)
    {
        size_ = size;
        paint_.setTextSize(size_ * scale_);
        fallback_.setTextSize(size_ * scale_);
    }
}
