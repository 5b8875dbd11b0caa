/*
 * Turns touch gestures into floor-plan shapes kept in an ordered list. The current tool decides
 * how a press, drag and release is read. onTouchEvent records the press point and the latest
 * point, and onDraw previews the gesture from them. On release, commitShape either appends a shape
 * at once or opens a dialog whose confirm button appends it later. The first rectangle of at least
 * MIN_ROOM each way becomes the building outline held in outerShell. The outline, plain rectangles
 * and rooms supply the snap lines and wall segments that room edges and door or window ends latch
 * onto, and toBitmap renders the whole view onto white.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Interactive floor plan canvas with wall-aware snapping, room/door/window tools.
 * Rooms snap to the building outline and existing walls; openings latch onto walls.
 */
public class SketchView extends View {

    /**
     * A tool sets how commitShape reads a press-drag-release gesture. TEXT acts on the press alone
     * and never starts a drag.
     */
    public enum Tool { PEN, LINE, RECT, CIRCLE, DIMENSION, TEXT, ROOM, DOOR, WINDOW }

    /**
     * Snap radius in view pixels. A room edge within this distance of a candidate line jumps onto
     * it. Wall search for door and window ends uses 1.5 times it (42 px), and choosing the wall
     * uses 2 times it (56 px).
     */
    private static final float SNAP = 28f;
    /**
     * Minimum rectangle width and height in pixels. Smaller RECT drags are discarded, and snapped
     * room rectangles are grown to at least this size.
     */
    private static final float MIN_ROOM = 36f;

    /**
     * Committed shapes in draw order. undo removes from the end, and the snap helpers scan this
     * list for wall edges.
     */
    private final List<Shape> shapes = new ArrayList<>();

    /**
     * Path being built by the PEN tool between press and release; null otherwise.
     */
    private Path currentPath;
    /**
     * Press point and latest pointer point in view coordinates. onTouchEvent writes them, and the
     * preview and commit code read them.
     */
    private float startX, startY, curX, curY;
    /**
     * Set only when the press starts a gesture that should commit on release. It stays false for
     * TEXT presses and for ROOM presses made before an outline exists.
     */
    private boolean dragging;

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint doorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Tool tool = Tool.PEN;
    /**
     * Building outline; null until a large enough RECT is committed. It gates the ROOM tool and
     * addQuickRoom, clamps room rectangles, and is the first source of snap lines.
     */
    private RectF outerShell = null;

    public SketchView(Context context) { super(context); init(); }
    public SketchView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    /**
     * Every committed shape copies the paint it is given, so changing these paints later affects
     * only previews, the outline drawn in onDraw, and shapes committed afterwards.
     */
    private void init() {
        setFocusable(true);
        setClickable(true);

        strokePaint.setColor(Color.parseColor("#1F4E79"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(5f);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        previewPaint.setColor(0xFF64748B);
        previewPaint.setStyle(Paint.Style.STROKE);
        previewPaint.setStrokeWidth(4f);
        // Dashes of 12 px on and 10 px off mark previews as not yet committed.
        previewPaint.setPathEffect(new DashPathEffect(new float[]{12, 10}, 0));

        textPaint.setColor(Color.parseColor("#0F2744"));
        textPaint.setTextSize(28f);
        textPaint.setFakeBoldText(true);

        dimPaint.setColor(Color.parseColor("#0D9488"));
        dimPaint.setStyle(Paint.Style.STROKE);
        dimPaint.setStrokeWidth(3f);

        outerPaint.setColor(Color.parseColor("#0F2744"));
        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setStrokeWidth(7f);

        outerFill.setColor(Color.parseColor("#14E2E8F0"));
        outerFill.setStyle(Paint.Style.FILL);

        gridPaint.setColor(Color.parseColor("#E8EEF5"));
        gridPaint.setStrokeWidth(1f);

        doorPaint.setColor(Color.parseColor("#B45309"));
        doorPaint.setStyle(Paint.Style.STROKE);
        doorPaint.setStrokeWidth(4f);
        doorPaint.setStrokeCap(Paint.Cap.ROUND);

        windowPaint.setColor(Color.parseColor("#0284C7"));
        windowPaint.setStyle(Paint.Style.STROKE);
        windowPaint.setStrokeWidth(3.5f);
        windowPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    /**
     * A null tool falls back to PEN. Switching tools during a drag changes which branch commits on
     * release.
     */
    public void setTool(Tool t) {
        tool = t != null ? t : Tool.PEN;
        invalidate();
    }

    public Tool getTool() { return tool; }

    /**
     * A removed outline entry clears outerShell, which is then restored from the newest remaining
     * outer rectangle if there is one. This keeps snapping and ROOM gating in step with the list.
     * Rooms added from dialogs are ordinary entries, so undo removes them too.
     */
    public void undo() {
        if (shapes.isEmpty()) return;
        Shape last = shapes.remove(shapes.size() - 1);
        if (last instanceof RectShape && ((RectShape) last).isOuter) {
            outerShell = null;
            for (int i = shapes.size() - 1; i >= 0; i--) {
                if (shapes.get(i) instanceof RectShape && ((RectShape) shapes.get(i)).isOuter) {
                    outerShell = new RectF(((RectShape) shapes.get(i)).rect);
                    break;
                }
            }
        }
        invalidate();
    }

    /**
     * Drops the shapes, the outline and any PEN path in progress. The dragging flag is left as it
     * is, so a drag already under way still reaches commitShape on release.
     */
    public void clear() {
        shapes.clear();
        outerShell = null;
        currentPath = null;
        invalidate();
    }

    public boolean isEmpty() { return shapes.isEmpty(); }

    /**
     * Fills xs with vertical edge positions and ys with horizontal ones from the outline, rooms
     * and rectangles. The outline's own list entry adds its edges a second time, which has no
     * effect on the nearest-line search.
     */
    private void collectSnapLines(List<Float> xs, List<Float> ys) {
        xs.clear();
        ys.clear();
        if (outerShell != null) {
            xs.add(outerShell.left);
            xs.add(outerShell.right);
            ys.add(outerShell.top);
            ys.add(outerShell.bottom);
        }
        for (Shape s : shapes) {
            if (s instanceof RoomShape) {
                RectF r = ((RoomShape) s).rect;
                xs.add(r.left);
                xs.add(r.right);
                ys.add(r.top);
                ys.add(r.bottom);
            } else if (s instanceof RectShape) {
                RectF r = ((RectShape) s).rect;
                xs.add(r.left);
                xs.add(r.right);
                ys.add(r.top);
                ys.add(r.bottom);
            }
        }
    }

    /**
     * Returns the nearest line within SNAP, or v unchanged. bestD starts just above SNAP, so an
     * empty list returns v. Example: v=105 with lines {80,120} gives distances 25 and 15, so the
     * result is 120; v=150 is 30 from 120, beyond 28, so 150 stays.
     */
    private float snapVal(float v, List<Float> lines) {
        float best = v;
        float bestD = SNAP + 1;
        for (float line : lines) {
            float d = Math.abs(v - line);
            if (d < bestD) {
                bestD = d;
                best = line;
            }
        }
        return bestD <= SNAP ? best : v;
    }

    /** Snap room rectangle to building outline and nearby walls */
    private RectF snapRoomRect(float x1, float y1, float x2, float y2) {
        // Normalising first means the drag direction does not matter: dragging up-left gives the
        // same rectangle as dragging down-right.
        float l = Math.min(x1, x2);
        float t = Math.min(y1, y2);
        float r = Math.max(x1, x2);
        float b = Math.max(y1, y2);

        List<Float> xs = new ArrayList<>();
        List<Float> ys = new ArrayList<>();
        collectSnapLines(xs, ys);

        // Each edge snaps on its own, so a room can share one wall with a neighbour and keep the
        // other edges free.
        l = snapVal(l, xs);
        r = snapVal(r, xs);
        t = snapVal(t, ys);
        b = snapVal(b, ys);

        // Clamps into the outline, then pulls edges within SNAP onto the outline. Example: outline
        // left 100 and l=60 clamps to 100; l=120 is 20 away, so it also becomes 100.
        if (outerShell != null) {
            l = Math.max(l, outerShell.left);
            r = Math.min(r, outerShell.right);
            t = Math.max(t, outerShell.top);
            b = Math.min(b, outerShell.bottom);
            if (Math.abs(l - outerShell.left) <= SNAP) l = outerShell.left;
            if (Math.abs(r - outerShell.right) <= SNAP) r = outerShell.right;
            if (Math.abs(t - outerShell.top) <= SNAP) t = outerShell.top;
            if (Math.abs(b - outerShell.bottom) <= SNAP) b = outerShell.bottom;
        }

        // Minimum size is enforced by pushing the right and bottom edges out. Example: l=100 and
        // r=120 makes r=136.
        if (r - l < MIN_ROOM) r = l + MIN_ROOM;
        if (b - t < MIN_ROOM) b = t + MIN_ROOM;

        // Growing may cross the outline, so the edge is pulled back and the opposite edge moved to
        // keep MIN_ROOM. Example: outline right 400, l=380, r=416 gives r=400 and l=min(380,
        // 364)=364.
        if (outerShell != null) {
            if (r > outerShell.right) {
                r = outerShell.right;
                l = Math.min(l, r - MIN_ROOM);
            }
            if (b > outerShell.bottom) {
                b = outerShell.bottom;
                t = Math.min(t, b - MIN_ROOM);
            }
        }

        return new RectF(l, t, r, b);
    }

    /** Snap a point to the nearest wall segment. Returns null if no wall nearby. */
    private float[] snapPointToWalls(float x, float y) {
        // Projects the point onto every wall edge and keeps the closest projection strictly under
        // 42 px away. It returns that point on the wall, or null when none is that close.
        List<float[]> segs = wallSegments();
        float bestD = SNAP * 1.5f;
        float[] best = null;
        for (float[] s : segs) {
            float[] p = projectPointToSegment(x, y, s[0], s[1], s[2], s[3]);
            float d = (float) Math.hypot(p[0] - x, p[1] - y);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Each outline, room and rectangle gives four edges. Lines, paths, ovals, text and existing
     * openings never count as walls.
     */
    private List<float[]> wallSegments() {
        List<float[]> segs = new ArrayList<>();
        if (outerShell != null) addRectEdges(segs, outerShell);
        for (Shape sh : shapes) {
            if (sh instanceof RoomShape) addRectEdges(segs, ((RoomShape) sh).rect);
            else if (sh instanceof RectShape) addRectEdges(segs, ((RectShape) sh).rect);
        }
        return segs;
    }

    /**
     * Edges are added as {x1,y1,x2,y2} in order top, right, bottom, left. At equal distance,
     * earlier edges win in the nearest-segment searches.
     */
    private void addRectEdges(List<float[]> segs, RectF r) {
        segs.add(new float[]{r.left, r.top, r.right, r.top});
        segs.add(new float[]{r.right, r.top, r.right, r.bottom});
        segs.add(new float[]{r.right, r.bottom, r.left, r.bottom});
        segs.add(new float[]{r.left, r.bottom, r.left, r.top});
    }

    /**
     * Closest point on a segment, found by clamping the projection parameter t to 0..1. Segments
     * whose squared length is under 1 return their start, which avoids dividing by near zero.
     * Example: segment (0,0)-(100,0) and point (30,20) give t=0.3, so (30,0); point (-10,5) clamps
     * to t=0 and gives (0,0).
     */
    private float[] projectPointToSegment(float px, float py, float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float len2 = dx * dx + dy * dy;
        if (len2 < 1f) return new float[]{x1, y1};
        float t = ((px - x1) * dx + (py - y1) * dy) / len2;
        if (t < 0) t = 0;
        if (t > 1) t = 1;
        return new float[]{x1 + t * dx, y1 + t * dy};
    }

    /** Snap opening line to a wall; returns {x1,y1,x2,y2} on the wall */
    private float[] snapOpeningSegment(float x1, float y1, float x2, float y2) {
        // A wall-based result needs both ends within 42 px of some wall. Otherwise the
        // axis-aligned fallback below is used.
        float[] a = snapPointToWalls(x1, y1);
        float[] b = snapPointToWalls(x2, y2);
        if (a != null && b != null) {
            // Both ends near walls — project onto the wall nearest the midpoint
            float[] mid = snapPointToWalls((x1 + x2) / 2f, (y1 + y2) / 2f);
            if (mid != null) {
                List<float[]> segs = wallSegments();
                float[] wall = null;
                float best = SNAP * 2f;
                for (float[] s : segs) {
                    float[] p = projectPointToSegment(mid[0], mid[1], s[0], s[1], s[2], s[3]);
                    float d = (float) Math.hypot(p[0] - mid[0], p[1] - mid[1]);
                    if (d < best) {
                        best = d;
                        wall = s;
                    }
                }
                if (wall != null) {
                    // Both raw ends are projected onto the one chosen wall, even if each end's own
                    // nearest wall was a different edge.
                    float[] p1 = projectPointToSegment(x1, y1, wall[0], wall[1], wall[2], wall[3]);
                    float[] p2 = projectPointToSegment(x2, y2, wall[0], wall[1], wall[2], wall[3]);
                    // ensure opening length
                    float len = (float) Math.hypot(p2[0] - p1[0], p2[1] - p1[1]);
                    // Openings shorter than 24 px become 40 px centred on their midpoint along the
                    // wall, then are clamped to the wall ends, so near a corner they can stay
                    // shorter. Example: wall (0,100)-(300,100) with ends x=150 and x=160 gives
                    // centre 155 and ends at 135 and 175.
                    if (len < 24f) {
                        float dx = wall[2] - wall[0];
                        float dy = wall[3] - wall[1];
                        float wlen = (float) Math.hypot(dx, dy);
                        if (wlen > 1) {
                            dx /= wlen;
                            dy /= wlen;
                            float cx = (p1[0] + p2[0]) / 2f;
                            float cy = (p1[1] + p2[1]) / 2f;
                            p1 = new float[]{cx - dx * 20, cy - dy * 20};
                            p2 = new float[]{cx + dx * 20, cy + dy * 20};
                            p1 = projectPointToSegment(p1[0], p1[1], wall[0], wall[1], wall[2], wall[3]);
                            p2 = projectPointToSegment(p2[0], p2[1], wall[0], wall[1], wall[2], wall[3]);
                        }
                    }
                    return new float[]{p1[0], p1[1], p2[0], p2[1]};
                }
            }
            // The midpoint is not near a wall, so the separately snapped ends are used, and they
            // may sit on different walls.
            return new float[]{a[0], a[1], b[0], b[1]};
        }
        // Fallback: axis-align to dominant direction
        if (Math.abs(x2 - x1) >= Math.abs(y2 - y1)) {
            float y = (y1 + y2) / 2f;
            return new float[]{Math.min(x1, x2), y, Math.max(x1, x2), y};
        }
        float x = (x1 + x2) / 2f;
        return new float[]{x, Math.min(y1, y2), x, Math.max(y1, y2)};
    }

    /**
     * The preview runs the same snapping as the commit, so the dashed rectangle matches what ROOM
     * would produce against the current shapes.
     */
    private RectF previewRoomRect() {
        return snapRoomRect(startX, startY, curX, curY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The grid step is 40 px, the same figure promptDimension divides by for its default metre
        // value.
        float step = 40f;
        for (float x = 0; x < getWidth(); x += step) {
            canvas.drawLine(x, 0, x, getHeight(), gridPaint);
        }
        for (float y = 0; y < getHeight(); y += step) {
            canvas.drawLine(0, y, getWidth(), y, gridPaint);
        }

        // The outline is drawn from outerShell with its fill, and the loop below skips outer
        // rectangle entries so it is not drawn twice.
        if (outerShell != null) {
            canvas.drawRect(outerShell, outerFill);
            canvas.drawRect(outerShell, outerPaint);
        }

        for (Shape s : shapes) {
            if (s instanceof RectShape && ((RectShape) s).isOuter) continue;
            s.draw(canvas);
        }

        // Previews appear only during a drag, and only for tools with a branch here.
        if (dragging) {
            if (tool == Tool.PEN && currentPath != null) {
                canvas.drawPath(currentPath, strokePaint);
            } else if (tool == Tool.LINE || tool == Tool.DIMENSION) {
                canvas.drawLine(startX, startY, curX, curY, previewPaint);
            } else if (tool == Tool.RECT) {
                canvas.drawRect(
                        Math.min(startX, curX), Math.min(startY, curY),
                        Math.max(startX, curX), Math.max(startY, curY), previewPaint);
            } else if (tool == Tool.ROOM) {
                RectF pr = previewRoomRect();
                canvas.drawRect(pr, previewPaint);
                // A fresh Paint is built each frame from the dashed preview style with another
                // colour and a thinner stroke, then drawn over the first rectangle.
                Paint guide = new Paint(previewPaint);
                guide.setColor(Color.parseColor("#0D9488"));
                guide.setStrokeWidth(2f);
                canvas.drawRect(pr, guide);
            } else if (tool == Tool.DOOR || tool == Tool.WINDOW) {
                // Door and window previews run the full wall snapping on every move, so the drawn
                // line is exactly what release would commit.
                float[] seg = snapOpeningSegment(startX, startY, curX, curY);
                Paint p = (tool == Tool.DOOR) ? doorPaint : windowPaint;
                canvas.drawLine(seg[0], seg[1], seg[2], seg[3], p);
            } else if (tool == Tool.CIRCLE) {
                float cx = (startX + curX) / 2f;
                float cy = (startY + curY) / 2f;
                float rx = Math.abs(curX - startX) / 2f;
                float ry = Math.abs(curY - startY) / 2f;
                canvas.drawOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), previewPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // getAction is compared unmasked, so secondary-pointer actions match no case and go to the
        // superclass.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start and current both reset to the press point, so a tap without a move commits
                // from a zero-length gesture.
                curX = x;
                startX = x;
                curY = y;
                startY = y;
                if (tool == Tool.PEN) {
                    currentPath = new Path();
                    currentPath.moveTo(x, y);
                    dragging = true;
                } else if (tool == Tool.TEXT) {
                    // Text is anchored at the press point through a dialog. dragging stays false,
                    // so the release commits nothing.
                    promptText(x, y);
                    return true;
                } else if (tool == Tool.ROOM && outerShell == null) {
                    Toast.makeText(getContext(),
                            "Draw the building outline first (Rectangle tool).",
                            Toast.LENGTH_LONG).show();
                    return true;
                } else {
                    dragging = true;
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                curX = x;
                curY = y;
                // Only PEN extends its path; the other tools just track the latest point for
                // preview and commit.
                if (tool == Tool.PEN && currentPath != null) {
                    currentPath.lineTo(x, y);
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                // The release point is recorded before committing. currentPath is cleared only
                // after commitShape has copied it. A press that started no drag commits nothing.
                curX = x;
                curY = y;
                if (dragging) commitShape();
                dragging = false;
                currentPath = null;
                invalidate();
                return true;
        }
        // Actions other than press, move and release are left to the View default handling.
        return super.onTouchEvent(event);
    }

    /**
     * Reads the tool at release time along with the start and current points. PEN, LINE, RECT,
     * DOOR, WINDOW and CIRCLE append directly. ROOM and DIMENSION open dialogs that append only if
     * confirmed, after this method has returned.
     */
    private void commitShape() {
        switch (tool) {
            case PEN:
                // A tap leaves the path with only a moveTo, which Path.isEmpty reports as empty,
                // so nothing is added.
                if (currentPath != null && !currentPath.isEmpty()) {
                    shapes.add(new PathShape(currentPath, strokePaint));
                }
                break;
            case LINE:
                // Added even for a tap, giving a zero-length line.
                shapes.add(new LineShape(startX, startY, curX, curY, strokePaint));
                break;
            case RECT: {
                RectF rr = new RectF(
                        Math.min(startX, curX), Math.min(startY, curY),
                        Math.max(startX, curX), Math.max(startY, curY));
                // Drags under MIN_ROOM in either direction are discarded, which also stops a stray
                // tap from setting the outline.
                if (rr.width() < MIN_ROOM || rr.height() < MIN_ROOM) break;
                // The first qualifying rectangle becomes the outline and is flagged so undo and
                // onDraw recognise it. Later rectangles become ordinary walls that rooms and
                // openings snap to.
                if (outerShell == null) {
                    outerShell = new RectF(rr);
                    shapes.add(new RectShape(rr, outerPaint, true));
                    Toast.makeText(getContext(),
                            "Building outline set. Use Room tool — edges snap to walls.",
                            Toast.LENGTH_LONG).show();
                } else {
                    shapes.add(new RectShape(rr, strokePaint));
                }
                break;
            }
            case ROOM: {
                // The room is snapped now, but it is added only when the name dialog is confirmed.
                RectF rr = snapRoomRect(startX, startY, curX, curY);
                if (rr.width() < MIN_ROOM || rr.height() < MIN_ROOM) break;
                if (outerShell == null) {
                    Toast.makeText(getContext(),
                            "Draw the building outline first (Rectangle tool).",
                            Toast.LENGTH_LONG).show();
                    break;
                }
                promptRoomLabel(rr);
                break;
            }
            case DOOR: {
                // Doors and windows commit even for taps; snapOpeningSegment then returns a
                // zero-length or widened segment.
                float[] seg = snapOpeningSegment(startX, startY, curX, curY);
                shapes.add(new DoorShape(seg[0], seg[1], seg[2], seg[3], doorPaint));
                break;
            }
            case WINDOW: {
                float[] seg = snapOpeningSegment(startX, startY, curX, curY);
                shapes.add(new WindowShape(seg[0], seg[1], seg[2], seg[3], windowPaint));
                break;
            }
            case CIRCLE: {
                // The oval fills the drag's bounding box, as in the preview.
                float cx = (startX + curX) / 2f;
                float cy = (startY + curY) / 2f;
                float rx = Math.abs(curX - startX) / 2f;
                float ry = Math.abs(curY - startY) / 2f;
                shapes.add(new OvalShape(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), strokePaint));
                break;
            }
            case DIMENSION: {
                // The straight pixel length feeds the dialog's default metre text and its fallback
                // label.
                float lenPx = (float) Math.hypot(curX - startX, curY - startY);
                promptDimension(startX, startY, curX, curY, lenPx);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The rectangle was snapped at release and is not re-snapped against shapes added while the
     * dialog is open. Blank input is named "Room", and Cancel discards the rectangle.
     */
    private void promptRoomLabel(final RectF rr) {
        final EditText input = new EditText(getContext());
        input.setHint("e.g. Bedroom, Lounge, Kitchen");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(getContext())
                .setTitle("Room name")
                .setMessage("This room snaps to the outline and shared walls.")
                .setView(input)
                .setPositiveButton("Add room", (dialog, which) -> {
                    String label = input.getText() != null ? input.getText().toString().trim() : "";
                    if (label.isEmpty()) label = "Room";
                    addRoomRect(rr, label);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Add a named room laid out in a grid inside the building outline */
    public void addQuickRoom(String name) {
        // A blank name becomes "Room". Without an outline nothing is added.
        if (name == null || name.trim().isEmpty()) name = "Room";
        if (outerShell == null) {
            Toast.makeText(getContext(),
                    "Draw the building outline first (Rectangle tool), then add rooms.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        float w = outerShell.width();
        float h = outerShell.height();

        // Counts existing rooms, including ones drawn by hand, to choose this room's grid slot.
        int n = 0;
        for (Shape s : shapes) if (s instanceof RoomShape) n++;
        // One column per 120 px of outline width, limited to 1..3. Example: width 300 gives 2
        // columns of 150; height 400 gives boxH=min(200, 140)=140.
        int cols = Math.max(1, Math.min(3, (int) (w / 120f)));
        float boxW = w / cols;
        float boxH = Math.min(h / 2f, 140f);
        // Very short outlines instead split the height by the number of rows needed. Example:
        // height 60 gives h/2=30, under MIN_ROOM, so with n=0 and 1 column boxH=60.
        if (boxH < MIN_ROOM) boxH = h / Math.max(1, (n / cols) + 1);

        // Slots fill row by row. The last column stretches to the outline's right edge to take up
        // any leftover width.
        int col = n % cols;
        int row = n / cols;
        float left = outerShell.left + col * boxW;
        float top = outerShell.top + row * boxH;
        float right = (col == cols - 1) ? outerShell.right : left + boxW;
        float bottom = Math.min(outerShell.bottom, top + boxH);

        // A slot starting within MIN_ROOM of the outline bottom is moved into a band of height
        // boxH along the bottom, keeping its column. Example: height 400, boxH 140, 2 columns, n=6
        // gives top 420, at or past 364, so the box becomes 260..400.
        if (top >= outerShell.bottom - MIN_ROOM) {
            top = outerShell.bottom - boxH;
            bottom = outerShell.bottom;
            left = outerShell.left + (n % cols) * boxW;
            right = (n % cols == cols - 1) ? outerShell.right : left + boxW;
        }

        // Passing through snapRoomRect aligns quick rooms to existing walls just like drawn rooms.
        RectF rr = snapRoomRect(left, top, right, bottom);
        addRoomRect(rr, name.trim());
    }

    /**
     * Appends a room without checking the outline. Its fill cycles through four translucent
     * colours by the number of existing rooms, so the third room (n=2) gets the third colour.
     */
    public void addRoomRect(RectF rr, String name) {
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(4f);
        border.setColor(Color.parseColor("#1F4E79"));

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        int n = 0;
        for (Shape s : shapes) if (s instanceof RoomShape) n++;
        int[] fills = {0x334B83B8, 0x330D9488, 0x33F59E0B, 0x33A855F7};
        fill.setColor(fills[n % fills.length]);

        shapes.add(new RoomShape(rr, name, border, fill, new Paint(textPaint)));
        invalidate();
    }

    /**
     * Blank input adds nothing. The press point is the left end of the text baseline.
     */
    private void promptText(final float x, final float y) {
        final EditText input = new EditText(getContext());
        input.setHint("Label text");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(getContext())
                .setTitle("Add text")
                .setView(input)
                .setPositiveButton("OK", (dialog, which) -> {
                    String t = input.getText() != null ? input.getText().toString().trim() : "";
                    if (!t.isEmpty()) {
                        shapes.add(new TextShape(x, y, t, textPaint));
                        invalidate();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void promptDimension(final float x1, final float y1,
                                 final float x2, final float y2, float lenPx) {
        final EditText input = new EditText(getContext());
        input.setHint("e.g. 12.5 m");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Default value assumes 40 px per metre: a 200 px drag shows "5.0 m". All of it is
        // selected so typing replaces it.
        float approx = lenPx / 40f;
        input.setText(String.format(Locale.US, "%.1f m", approx));
        input.setSelection(0, input.getText().length());
        new AlertDialog.Builder(getContext())
                .setTitle("Dimension length")
                .setView(input)
                .setPositiveButton("OK", (dialog, which) -> {
                    String label = input.getText() != null ? input.getText().toString().trim() : "";
                    // A blank entry falls back to the pixel length, such as "200 px". Cancel adds
                    // no dimension.
                    if (label.isEmpty()) {
                        label = String.format(Locale.US, "%.0f px", lenPx);
                    }
                    shapes.add(new DimShape(x1, y1, x2, y2, label, dimPaint, textPaint));
                    invalidate();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Sizes are at least 1 so createBitmap works before layout. draw paints white first, then the
     * grid, shapes and any active preview.
     */
    public Bitmap toBitmap() {
        Bitmap bmp = Bitmap.createBitmap(
                Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(0xFFFFFFFF);
        draw(c);
        return bmp;
    }

    /**
     * Each subclass copies its Paint, and where it has one its RectF or Path, in the constructor.
     * Later changes to the view's paints or the caller's objects therefore do not alter committed
     * shapes.
     */
    private static abstract class Shape {
        abstract void draw(Canvas c);
    }

    private static class LineShape extends Shape {
        final float x1, y1, x2, y2;
        final Paint paint;
        LineShape(float x1, float y1, float x2, float y2, Paint paint) {
            this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
            this.paint = new Paint(paint);
        }
        @Override void draw(Canvas c) { c.drawLine(x1, y1, x2, y2, paint); }
    }

    private static class DoorShape extends Shape {
        final float x1, y1, x2, y2;
        final boolean horizontal;
        final Paint paint;
        DoorShape(float x1, float y1, float x2, float y2, Paint paint) {
            this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
            // Orientation is fixed once from the endpoints and picks which arc form draw uses.
            // Ties count as horizontal.
            this.horizontal = Math.abs(x2 - x1) >= Math.abs(y2 - y1);
            this.paint = new Paint(paint);
        }
        @Override
        void draw(Canvas c) {
            c.drawLine(x1, y1, x2, y2, paint);
            float mx = (x1 + x2) / 2f;
            float my = (y1 + y2) / 2f;
            float len = (float) Math.hypot(x2 - x1, y2 - y1);
            // The arc radius is 85% of the opening length, at least 18 px. Example: length 40
            // gives r=34; length 10 gives 18.
            float r = Math.max(18f, len * 0.85f);
            Paint arc = new Paint(paint);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(2.5f);
            if (horizontal) {
                // A quarter arc from 180° to 270°, from the oval's left point up to its top, which
                // sits just above the opening midpoint. The vertical form mirrors this with the
                // oval's left edge just left of the midpoint.
                c.drawArc(mx - r, my - 2, mx + r, my + 2 * r, 180, 90, false, arc);
            } else {
                c.drawArc(mx - 2, my - r, mx + 2 * r, my + r, 180, 90, false, arc);
            }
            // A small dot marks the first endpoint.
            c.drawCircle(x1, y1, 4f, paint);
        }
    }

    private static class WindowShape extends Shape {
        final float x1, y1, x2, y2;
        final Paint paint;
        WindowShape(float x1, float y1, float x2, float y2, Paint paint) {
            this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
            this.paint = new Paint(paint);
        }
        @Override
        void draw(Canvas c) {
            float dx = x2 - x1;
            float dy = y2 - y1;
            float len = (float) Math.hypot(dx, dy);
            if (len < 1) return;
            float nx = -dy / len * 4f;
            float ny = dx / len * 4f;
            c.drawLine(x1, y1, x2, y2, paint);
            c.drawLine(x1 + nx, y1 + ny, x2 + nx, y2 + ny, paint);
            c.drawLine(x1, y1, x1 + nx, y1 + ny, paint);
            c.drawLine(x2, y2, x2 + nx, y2 + ny, paint);
        }
    }

    private static class PathShape extends Shape {
        final Path path;
        final Paint paint;
        PathShape(Path path, Paint paint) {
            this.path = new Path(path);
            this.paint = new Paint(paint);
        }
        @Override void draw(Canvas c) { c.drawPath(path, paint); }
    }

    private static class RectShape extends Shape {
        final RectF rect;
        final Paint paint;
        final boolean isOuter;
        RectShape(RectF r, Paint paint) { this(r, paint, false); }
        RectShape(RectF r, Paint paint, boolean isOuter) {
            this.rect = new RectF(r);
            this.paint = new Paint(paint);
            this.isOuter = isOuter;
        }
        @Override void draw(Canvas c) { c.drawRect(rect, paint); }
    }

    private static class RoomShape extends Shape {
        final RectF rect;
        final String label;
        final Paint borderPaint;
        final Paint fillPaint;
        final Paint textPaint;
        RoomShape(RectF r, String label, Paint border, Paint fill, Paint text) {
            this.rect = new RectF(r);
            // A null label falls back to "Room".
            this.label = label != null ? label : "Room";
            this.borderPaint = new Paint(border);
            this.fillPaint = new Paint(fill);
            this.textPaint = new Paint(text);
        }
        @Override
        void draw(Canvas c) {
            c.drawRect(rect, fillPaint);
            c.drawRect(rect, borderPaint);
            float cx = rect.centerX();
            float cy = rect.centerY();
            float tw = textPaint.measureText(label);
            // Centred horizontally by measured width. The baseline is placed one third of the text
            // size below the centre so the glyphs sit roughly centred.
            c.drawText(label, cx - tw / 2f, cy + textPaint.getTextSize() / 3f, textPaint);
        }
    }

    private static class OvalShape extends Shape {
        final RectF rect;
        final Paint paint;
        OvalShape(RectF r, Paint paint) {
            this.rect = new RectF(r);
            this.paint = new Paint(paint);
        }
        @Override void draw(Canvas c) { c.drawOval(rect, paint); }
    }

    private static class TextShape extends Shape {
        final float x, y;
        final String text;
        final Paint paint;
        TextShape(float x, float y, String text, Paint paint) {
            this.x = x; this.y = y; this.text = text;
            this.paint = new Paint(paint);
        }
        @Override void draw(Canvas c) { c.drawText(text, x, y, paint); }
    }

    private static class DimShape extends Shape {
        final float x1, y1, x2, y2;
        final String label;
        final Paint linePaint;
        final Paint textPaint;
        DimShape(float x1, float y1, float x2, float y2, String label,
                 Paint linePaint, Paint textPaint) {
            this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
            this.label = label;
            this.linePaint = new Paint(linePaint);
            this.textPaint = new Paint(textPaint);
        }
        @Override
        void draw(Canvas c) {
            c.drawLine(x1, y1, x2, y2, linePaint);
            float mx = (x1 + x2) / 2f;
            float my = (y1 + y2) / 2f;
            // The label sits 6 px right of and above the line's midpoint.
            c.drawText(label, mx + 6, my - 6, textPaint);
        }
    }
}
