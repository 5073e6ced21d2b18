/*
 * Builds a progress panel in code: a dark gradient header with a circular ring, a percentage and
 * caption over it, and the current file name beneath. Below sit two rows of two white metric cards
 * for speed, time remaining, bytes moved and total size. The constructor keeps references to the
 * ring and the six text views, and update pushes new values into all of them at once, clamping the
 * ring value and asking it to redraw.
 */
package com.bellanix.clonephone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class TransferDashboard extends LinearLayout {
    private final Ring ring;
    private final TextView percent, file, speed, remaining, moved, total;
    TransferDashboard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Layout direction comes from UiText, so in a right-to-left language the cells within each
        // row are laid out from the right.
        setLayoutDirection(UiText.direction());
        LinearLayout hero = new LinearLayout(context);
        hero.setOrientation(VERTICAL);
        hero.setGravity(Gravity.CENTER);
        hero.setPadding(dp(20), dp(18), dp(20), dp(20));
        hero.setBackground(CloneDesign.gradient(context, CloneDesign.NAVY, 0xFF243D79, 28));
        addView(hero, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        FrameLayout ringFrame = new FrameLayout(context);
        // The ring and the text column share one fixed 204dp square, stacked so the text sits in
        // the ring's centre.
        hero.addView(ringFrame, new LayoutParams(dp(204), dp(204)));
        ring = new Ring(context);
        ringFrame.addView(ring, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout ringText = new LinearLayout(context);
        ringText.setOrientation(VERTICAL);
        ringText.setGravity(Gravity.CENTER);
        ringFrame.addView(ringText, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        percent = CloneDesign.text(context, "0.0%", 40, Color.WHITE, true);
        // Forced left-to-right so the number and the percent sign keep their order inside a
        // right-to-left layout.
        percent.setTextDirection(TEXT_DIRECTION_LTR);
        percent.setGravity(Gravity.CENTER);
        ringText.addView(percent);
        TextView label = CloneDesign.text(context, CloneDesign.words("گواستراوەتەوە", "Transferred", "تم النقل"), 12, 0xFFB7C6E6, false);
        label.setGravity(Gravity.CENTER);
        ringText.addView(label);
        file = CloneDesign.text(context, UiText.t(119), 13, 0xFFD3DEF4, false);
        file.setGravity(Gravity.CENTER);
        file.setMaxLines(2);
        file.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        file.setPadding(0, dp(6), 0, 0);
        hero.addView(file, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Both rows are added to the dashboard itself, below the header, top first; metric fills
        // them in call order.
        LinearLayout top = row(context), bottom = row(context);
        speed = metric(context, top, CloneDesign.words("خێرایی", "Speed", "السرعة"));
        remaining = metric(context, top, CloneDesign.words("کاتی ماوە", "Time remaining", "الوقت المتبقي"));
        moved = metric(context, bottom, CloneDesign.words("گواستراوە", "Transferred", "المنقول"));
        total = metric(context, bottom, CloneDesign.words("کۆی داتا", "Total data", "إجمالي البيانات"));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private int dp(int value) { return CloneDesign.dp(getContext(), value); }
    private LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10);
        addView(row, params);
        return row;
    }
    private TextView metric(Context context, LinearLayout parent, String label) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(VERTICAL);
        cell.setPadding(dp(15), dp(15), dp(15), dp(15));
        cell.setBackground(CloneDesign.surface(context, Color.WHITE, CloneDesign.LINE, 20));
        // Zero width with weight 1 makes the two cells in a row split its width equally.
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(3), 0, dp(3), 0);
        parent.addView(cell, params);
        cell.addView(CloneDesign.text(context, label, 12, CloneDesign.MUTED, false));
        TextView value = CloneDesign.text(context, "—", 20, CloneDesign.INK, true);
        // Each value takes its direction from its own first strong character rather than from the
        // layout.
        value.setTextDirection(TEXT_DIRECTION_FIRST_STRONG);
        value.setPadding(0, dp(5), 0, 0);
        value.setMaxLines(2);
        cell.addView(value, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return value;
    }

    /**
     * Must run on the UI thread, since it changes views. The ring uses progress while the centre
     * label shows overall as given, so the caller keeps the two consistent.
     */
    void update(int progress, String overall, String currentFile, String speedText, String eta, String movedText, String totalText) {
        // Clamped to 0..1000 tenths of a percent, e.g. 1250 draws a full ring and -5 draws only
        // the track.
        ring.progress = Math.max(0, Math.min(1000, progress));
        ring.invalidate();
        percent.setText(overall);
        file.setText(currentFile);
        speed.setText(speedText);
        remaining.setText(eta);
        moved.setText(movedText);
        total.setText(totalText);
    }

    /** Circular progress indicator; progress is in tenths of a percent (0..1000). */
    private static final class Ring extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int progress;
        Ring(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            float inset = CloneDesign.dp(getContext(), 13);
            RectF rect = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(CloneDesign.dp(getContext(), 9));
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The paint is reused between frames, so the shader left from the previous arc must be
            // cleared or it would colour the track instead of the plain colour.
            paint.setShader(null);
            paint.setColor(0xFF3A507E);
            canvas.drawArc(rect, 0, 360, false, paint);
            if (progress > 0) {
                paint.setShader(new SweepGradient(getWidth() / 2f, getHeight() / 2f,
                        new int[]{CloneDesign.BLUE, CloneDesign.TEAL, CloneDesign.TEAL}, null));
                canvas.save();
                // Arcs start at the three o'clock position; rotating by -90 degrees about the
                // centre makes both the arc and the sweep gradient begin at the top.
                canvas.rotate(-90, getWidth() / 2f, getHeight() / 2f);
                // Sweep in degrees is progress times 0.36, e.g. 500 gives 180 degrees and 1000 a
                // full circle.
                canvas.drawArc(rect, 0, progress * 0.36f, false, paint);
                canvas.restore();
                paint.setShader(null);
            }
        }
    }
}
