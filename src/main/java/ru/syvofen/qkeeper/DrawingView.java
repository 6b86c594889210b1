/*
 * Records freehand strokes as lists of points normalized to 0..1 of the view's width and height,
 * so the same drawing redraws at any size. Touch events build the current stroke, which is
 * appended to strokes on ACTION_DOWN and grows until ACTION_UP or ACTION_CANCEL. The points
 * counter must equal the total of all stroke point lists, since the limit checks read it instead
 * of recounting. serialize and load convert strokes to and from JSON, and renderBitmap draws them
 * off-screen with the same drawStrokes used by onDraw.
 */
package ru.syvofen.qkeeper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Лёгкий векторный холст; хранит нормализованные линии в JSON. */
public final class DrawingView extends View {
    /**
     * Cap on points across all strokes together, not per stroke; the stroke count has its own cap
     * of 1500 in onTouchEvent and load.
     */
    private static final int MAX_POINTS = 12000;
    private final List<Stroke> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke under the finger, already added to strokes, so it is drawn while being built; null
     * between gestures.
     */
    private Stroke current;
    private int ink = Color.rgb(44, 47, 49);
    /**
     * Width in thousandths of the view's shorter side, not pixels; drawStrokes converts it.
     */
    private float inkWidth = 4f;
    /**
     * Running total of points in strokes, updated by addPoint, undo, clear and load.
     */
    private int points;
    /**
     * Keeps the limit toast to one showing until undo or clear frees room.
     */
    private boolean limitReported;
    private boolean erasing;

    public DrawingView(Context c) {
        super(c);
        setBackgroundColor(Color.WHITE);
        setContentDescription("Холст для рисования");
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Choosing a colour also leaves eraser mode.
     */
    public void setInk(int color) { ink = color; erasing = false; }
    /**
     * Clamped to 1..30, so 0.5 becomes 1 and 50 becomes 30.
     */
    public void setInkWidth(float width) { inkWidth = Math.max(1f, Math.min(30f, width)); }
    public void setEraser(boolean enabled) { erasing = enabled; }

    public void undo() {
        if (!strokes.isEmpty()) {
            // Subtracting the removed stroke's size keeps points equal to the remaining total.
            points -= strokes.remove(strokes.size() - 1).pts.size();
        }
        // Dropping current means later ACTION_MOVE events of a gesture in progress add nothing.
        current = null; limitReported = false; invalidate();
    }

    public void clear() {
        strokes.clear(); points = 0; current = null; limitReported = false; invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas, getWidth(), getHeight());
    }

    private void drawStrokes(Canvas canvas, int width, int height) {
        // Stroke widths scale with the shorter side: on a 1080x1920 view scale is 1.08, so width 4
        // draws 4.32 px wide.
        float scale = Math.min(width, height) / 1000f;
        for (Stroke s : strokes) {
            paint.setColor(s.color);
            paint.setStrokeWidth(s.width * scale);
            // Empty strokes draw nothing; a one-point stroke is a tap and draws as a round dot.
            if (s.pts.isEmpty()) continue;
            float[] first = s.pts.get(0);
            if (s.pts.size() == 1) { canvas.drawPoint(first[0] * width, first[1] * height, paint); continue; }
            Path p = new Path();
            p.moveTo(first[0] * width, first[1] * height);
            for (int i = 1; i < s.pts.size(); i++) {
                float[] pt = s.pts.get(i);
                p.lineTo(pt[0] * width, pt[1] * height);
            }
            canvas.drawPath(p, paint);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int w = getWidth(), h = getHeight();
        // Normalization divides by width and height, so touches are ignored until the view has a
        // size.
        if (w == 0 || h == 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // At either limit no new stroke starts; the event is still consumed so the gesture
                // does not pass elsewhere.
                if (points >= MAX_POINTS || strokes.size() >= 1500) { reportLimit(); return true; }
                // Keeps ancestor views from taking over the gesture mid-stroke; released again on
                // ACTION_UP or ACTION_CANCEL.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The eraser paints white, the background colour, at five times the ink width, so
                // no stroke is removed and each erase adds points.
                current = new Stroke(); current.color = erasing ? Color.WHITE : ink;
                current.width = erasing ? inkWidth * 5f : inkWidth; strokes.add(current);
                addPoint(event.getX(), event.getY());
                invalidate(); return true;
            case MotionEvent.ACTION_MOVE:
                if (current == null) return true;
                // Historical samples are batched into one move event; adding them keeps fast
                // strokes from becoming coarse.
                for (int i = 0; i < event.getHistorySize(); i++) addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
                addPoint(event.getX(), event.getY()); invalidate(); return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current != null) addPoint(event.getX(), event.getY());
                current = null; getParent().requestDisallowInterceptTouchEvent(false);
                // Calls performClick when a gesture ends, so accessibility click handling runs for
                // the view.
                invalidate(); performClick(); return true;
            default: return true;
        }
    }

    private void addPoint(float x, float y) {
        if (current == null) return;
        if (points >= MAX_POINTS) { reportLimit(); return; }
        // Touches outside the view are clamped to its edge, keeping every stored coordinate in
        // 0..1 as load requires.
        float nx = Math.max(0, Math.min(1, x / getWidth()));
        float ny = Math.max(0, Math.min(1, y / getHeight()));
        if (!current.pts.isEmpty()) {
            float[] last = current.pts.get(current.pts.size() - 1);
            // Skips a point whose summed x and y distance from the last is under 0.001: on a 1000
            // px square view, a move of under about one pixel.
            if (Math.abs(last[0] - nx) + Math.abs(last[1] - ny) < .001f) return;
        }
        current.pts.add(new float[]{nx, ny}); points++;
    }

    private void reportLimit() {
        if (limitReported) return;
        limitReported = true;
        Toast.makeText(getContext(), "Рисунок заполнен. Сохраните его и добавьте ещё один.",
                Toast.LENGTH_LONG).show();
    }

    @Override public boolean performClick() {
        super.performClick(); return true;
    }

    public String serialize() throws JSONException {
        JSONArray all = new JSONArray();
        for (Stroke s : strokes) {
            JSONArray pts = new JSONArray();
            // Rounds to four decimals to shorten the JSON: 0.123456 becomes 1235 and then 0.1235.
            for (float[] p : s.pts) pts.put(new JSONArray()
                    .put(Math.round(p[0] * 10000f) / 10000d)
                    .put(Math.round(p[1] * 10000f) / 10000d));
            all.put(new JSONObject().put("color", s.color).put("width", s.width)
                    .put("points", pts));
        }
        // load rejects any other format tag, so this string must match the one load checks.
        return new JSONObject().put("format", "qkeeper-drawing-v1").put("strokes", all).toString();
    }

    public void load(String json) throws JSONException {
        // Null or empty input leaves the current drawing unchanged.
        if (json == null || json.isEmpty()) return;
        if (json.length() > 800000) throw new JSONException("Рисунок слишком большой");
        JSONObject o = new JSONObject(json);
        if (!"qkeeper-drawing-v1".equals(o.optString("format"))) throw new JSONException("Неизвестный формат рисунка");
        JSONArray all = o.getJSONArray("strokes");
        if (all.length() > 1500) throw new JSONException("Слишком много линий");
        // Strokes are parsed into a separate list, so any thrown error leaves the current drawing
        // untouched.
        List<Stroke> loaded = new ArrayList<>(); int loadedPoints = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            Stroke s = new Stroke(); s.color = item.getInt("color");
            double width = item.getDouble("width");
            if (!Double.isFinite(width)) throw new JSONException("Повреждённая толщина линии");
            // Clamped to 1..150, which covers an eraser stroke at the top ink width: 30 times 5 is
            // 150.
            s.width = (float) Math.max(1, Math.min(150, width));
            JSONArray pts = item.getJSONArray("points");
            for (int j = 0; j < pts.length(); j++) {
                // Counts points across all strokes, mirroring the MAX_POINTS limit used while
                // drawing.
                if (++loadedPoints > MAX_POINTS) throw new JSONException("Слишком много точек");
                JSONArray p = pts.getJSONArray(j); float x = (float)p.getDouble(0), y = (float)p.getDouble(1);
                if (!Float.isFinite(x) || !Float.isFinite(y) || x < 0f || x > 1f || y < 0f || y > 1f)
                    throw new JSONException("Повреждённый рисунок");
                s.pts.add(new float[]{x, y});
            }
            loaded.add(s);
        }
        // Only reached when every stroke passed, so strokes and points are replaced together and
        // stay consistent.
        strokes.clear(); strokes.addAll(loaded); points = loadedPoints;
        invalidate();
    }

    public Bitmap renderBitmap() {
        // Width is fixed at 1000 and height follows the view's aspect: 1080x1920 gives 1778, a
        // taller view clamps to 1800, and an unmeasured view gets 1400.
        int width = 1000, height = getWidth() > 0
                ? Math.max(600, Math.min(1800, Math.round(width * getHeight() / (float) getWidth()))) : 1400;
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b); c.drawColor(Color.WHITE); drawStrokes(c, width, height); return b;
    }

    /**
     * pts holds two-element arrays of normalized x and y.
     */
    private static final class Stroke { int color; float width; final List<float[]> pts = new ArrayList<>(); }
}
