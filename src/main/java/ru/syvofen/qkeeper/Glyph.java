/*
 * Draws line icons in code, chosen by the name string at drawing time, on a 24 by 24 grid that
 * draw scales to the drawable's bounds. Every shape is stroked with one paint, so color, alpha and
 * color filter apply to the whole icon. Unknown names fall back to a plain circle instead of
 * failing.
 */
package ru.syvofen.qkeeper;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Минималистичные линейные иконки, отрисованные без растровых или векторных ресурсов. */
public final class Glyph extends Drawable {
    private final String name;
    /**
     * Stroke width 1.8 is in grid units, so it grows with the bounds: at 48x48 px it draws 3.6 px
     * wide.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Glyph(String name, int color) {
        this.name = name;
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.8f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Takes x,y pairs and joins them into one open polyline; closed shapes repeat the first pair
     * at the end, as in pin and play.
     */
    private void line(Canvas c, float... xy) {
        Path path = new Path(); path.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) path.lineTo(xy[i], xy[i + 1]);
        c.drawPath(path, p);
    }

    @Override public void draw(Canvas c) {
        // Saving first lets restore at the end undo the translate and scale, so the caller's
        // canvas is left as it was.
        c.save(); c.translate(getBounds().left, getBounds().top);
        // Each axis scales on its own, so non-square bounds stretch the icon; 24x24 bounds draw at
        // scale 1.
        c.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        switch (name) {
            case "menu": line(c, 4, 6, 20, 6); line(c, 4, 12, 20, 12); line(c, 4, 18, 20, 18); break;
            case "more":
                c.drawCircle(12, 5, 1, p);
                c.drawCircle(12, 12, 1, p);
                c.drawCircle(12, 19, 1, p);
                break;
            case "plus": line(c, 12, 4, 12, 20); line(c, 4, 12, 20, 12); break;
            case "grid":
                // Both loops run for 4 and 14 only, giving a two by two block of 6-unit squares.
                for (int y = 4; y < 18; y += 10)
                    for (int x = 4; x < 18; x += 10) c.drawRoundRect(x, y, x + 6, y + 6, 1, 1, p);
                break;
            case "list": c.drawRoundRect(4, 4, 20, 10, 1, 1, p); c.drawRoundRect(4, 14, 20, 20, 1, 1, p); break;
            case "pin":
                line(c, 8, 3, 16, 3, 15, 9, 19, 13, 19, 15, 5, 15, 5, 13, 9, 9, 8, 3);
                line(c, 12, 15, 12, 22); break;
            case "note":
                c.drawRoundRect(5, 3, 19, 21, 2, 2, p);
                line(c, 9, 8, 15, 8); line(c, 9, 12, 15, 12); line(c, 9, 16, 13, 16); break;
            case "upload":
                line(c, 12, 17, 12, 4, 7, 9); line(c, 12, 4, 17, 9); line(c, 4, 17, 4, 21, 20, 21, 20, 17); break;
            case "search": c.drawCircle(10.5f, 10.5f, 6.5f, p); line(c, 16, 16, 21, 21); break;
            case "text": line(c, 4, 5, 20, 5); line(c, 12, 5, 12, 21); break;
            case "bell":
                // Arc angles are degrees clockwise from the 3 o'clock direction; start 180 with
                // sweep 180 draws the top half of the bell.
                c.drawArc(6, 4, 18, 18, 180, 180, false, p);
                line(c, 6, 10, 6, 15, 3, 18, 21, 18, 18, 15, 18, 10);
                c.drawArc(9, 18, 15, 23, 0, 180, false, p); break;
            case "settings":
                c.drawCircle(12, 12, 4, p); c.drawCircle(12, 12, 9, p);
                // Each tick is drawn at the top and turned about the centre in 45 degree steps;
                // save and restore undo each rotation so the steps do not add up.
                for (int i = 0; i < 8; i++) {
                    c.save(); c.rotate(45 * i, 12, 12); line(c, 12, 1, 12, 3); c.restore();
                } break;
            case "play": line(c, 7, 4, 20, 12, 7, 20, 7, 4); break;
            case "image":
                c.drawRoundRect(3, 3, 21, 21, 2, 2, p); c.drawCircle(8, 8, 2, p);
                line(c, 3, 18, 10, 12, 14, 16, 17, 13, 21, 17); break;
            case "copy":
                c.drawRoundRect(8, 7, 21, 22, 2, 2, p); line(c, 16, 3, 3, 3, 3, 17); break;
            case "archive": c.drawRoundRect(3, 3, 21, 8, 1, 1, p); line(c, 5, 8, 5, 21, 19, 21, 19, 8); line(c, 10, 12, 14, 12); break;
            case "label":
                line(c, 3, 4, 13, 4, 22, 12, 13, 20, 3, 20, 3, 4); c.drawCircle(7, 9, 1, p); break;
            case "share":
                c.drawCircle(5, 12, 3, p); c.drawCircle(18, 5, 3, p); c.drawCircle(18, 19, 3, p);
                line(c, 8, 11, 15, 6); line(c, 8, 13, 15, 18); break;
            case "trash":
                line(c, 3, 6, 21, 6); line(c, 9, 6, 9, 3, 15, 3, 15, 6);
                line(c, 6, 6, 7, 21, 17, 21, 18, 6); line(c, 10, 10, 10, 17); line(c, 14, 10, 14, 17); break;
            case "undo":
                line(c, 3, 3, 3, 10, 10, 10); c.drawArc(3, 6, 21, 21, -150, 265, false, p); break;
            case "download":
                line(c, 12, 3, 12, 16, 7, 11); line(c, 12, 16, 17, 11); line(c, 4, 17, 4, 21, 20, 21, 20, 17); break;
            case "restore":
                c.drawArc(5, 5, 21, 21, -130, 310, false, p); line(c, 3, 4, 3, 10, 9, 10);
                line(c, 13, 8, 13, 13, 16, 15); break;
            case "palette":
                c.drawCircle(12, 12, 9, p); c.drawCircle(8, 9, 1, p); c.drawCircle(13, 7, 1, p);
                c.drawCircle(17, 11, 1, p); c.drawCircle(9, 16, 2, p); break;
            case "brush": line(c, 8, 15, 17, 3, 21, 6, 11, 18, 8, 15); c.drawArc(3, 15, 11, 23, 0, 290, false, p); break;
            case "mic":
                c.drawRoundRect(9, 2, 15, 15, 3, 3, p); c.drawArc(5, 6, 19, 19, 0, 180, false, p);
                line(c, 12, 19, 12, 23); break;
            case "stop": c.drawRect(5, 5, 19, 19, p); break;
            case "sync": c.drawArc(4, 4, 20, 20, 210, 155, false, p); c.drawArc(4, 4, 20, 20, 30, 155, false, p); line(c, 20, 3, 20, 9, 14, 9); line(c, 4, 21, 4, 15, 10, 15); break;
            case "wifi": c.drawArc(1, 2, 23, 22, 225, 90, false, p); c.drawArc(5, 7, 19, 21, 225, 90, false, p); c.drawArc(9, 12, 15, 18, 225, 90, false, p); c.drawCircle(12, 20, .8f, p); break;
            case "close": line(c, 6, 6, 18, 18); line(c, 18, 6, 6, 18); break;
            case "check": c.drawRoundRect(3, 4, 21, 21, 3, 3, p); line(c, 7, 12, 10, 15, 17, 8); break;
            case "back": line(c, 14, 5, 7, 12, 14, 19); line(c, 7, 12, 21, 12); break;
            // Any unmatched name, including an empty one, draws a plain circle.
            default: c.drawCircle(12, 12, 9, p); break;
        }
        c.restore();
    }
    /**
     * Changes the shared paint, so alpha or a filter applies to every later draw of this instance.
     */
    @Override public void setAlpha(int a) { p.setAlpha(a); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter f) { p.setColorFilter(f); invalidateSelf(); }
    /**
     * Reported translucent because only thin strokes are drawn and the rest of the bounds stays
     * transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
