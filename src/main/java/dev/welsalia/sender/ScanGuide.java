/*
 * Draws four L-shaped corner marks around a square centred in the view. onSizeChanged rebuilds the
 * shared path from the new size, and onDraw strokes that same path twice: first in stage_ink at 5
 * dp, then in surface at 2 dp on top. The result is a thin line with an outline around it.
 */
package dev.welsalia.sender;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** Corner guide strokes for the QR scanner viewfinder. */
public final class ScanGuide extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path corners = new Path();
    private final float density;

    public ScanGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The square is 68% of the shorter side, capped at 300 dp; for example, 1080x1920 px at
        // density 3 gives min(734.4, 900) = 734.4 px.
        float side = Math.min(Math.min(width, height) * 0.68f, 300f * density);
        float left = (width - side) / 2f;
        float top = (height - side) / 2f;
        float right = left + side;
        float bottom = top + side;
        // Each arm is 20 dp, but never more than a fifth of the side, so arms from adjacent
        // corners cannot meet in a small view.
        float arm = Math.min(20f * density, side / 5f);
        // The path must be cleared here because size changes can repeat, and old corners would
        // otherwise stay in the path.
        corners.reset();
        corner(left, top, arm, arm);
        corner(right, top, -arm, arm);
        corner(left, bottom, arm, -arm);
        corner(right, bottom, -arm, -arm);
    }

    /**
     * The signs of xs and ys point both arms inward from the corner vertex at (x, y).
     */
    private void corner(float x, float y, float xs, float ys) {
        corners.moveTo(x + xs, y);
        corners.lineTo(x, y);
        corners.lineTo(x, y + ys);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(getContext().getColor(R.color.stage_ink));
        paint.setStrokeWidth(5f * density);
        canvas.drawPath(corners, paint);
        paint.setColor(getContext().getColor(R.color.surface));
        paint.setStrokeWidth(2f * density);
        canvas.drawPath(corners, paint);
    }
}
