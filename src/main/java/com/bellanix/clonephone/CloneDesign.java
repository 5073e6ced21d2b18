/*
 * Holds the app's colors, size helpers, drawable factories and code-built views used to assemble
 * screens without layout XML. Text choices go through UiText: words picks one of three strings by
 * the current language, and ltr, steps and appBar read UiText.direction so marks, arrows and row
 * order follow right-to-left layouts. The drawable helpers turn dp radii into pixels with dp, and
 * press wraps them in a ripple. button, steps and appBar combine these with text into styled
 * widgets. Devices is a separate illustration drawn on a 340 by 190 grid and scaled to fit its
 * view.
 */
package com.bellanix.clonephone;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared colors, drawables and view builders. */
final class CloneDesign {
    /**
     * Colors are ARGB ints with full alpha in the top byte.
     */
    static final int BG = 0xFFF4F6FC;
    static final int INK = 0xFF142440;
    static final int MUTED = 0xFF66758D;
    static final int LINE = 0xFFE2E8F3;
    static final int BLUE = 0xFF4559ED;
    static final int NAVY = 0xFF101F40;
    static final int PALE = 0xFFEDF1FF;
    static final int TEAL = 0xFF47D6BD;

    /**
     * Any language other than "en" or "ar", including null, returns the first argument, because
     * the equals calls are made on the literals.
     */
    static String words(String kurdish, String english, String arabic) {
        String lang = UiText.language();
        return "en".equals(lang) ? english : ("ar".equals(lang) ? arabic : kurdish);
    }

    /**
     * Wraps value in directional marks so a left-to-right run keeps its order inside right-to-left
     * text. The formatter's context direction follows UiText.direction.
     */
    static String ltr(String value) {
        return bidi().unicodeWrap(value, TextDirectionHeuristics.LTR);
    }

    private static BidiFormatter bidi() {
        return BidiFormatter.getInstance(UiText.direction() == View.LAYOUT_DIRECTION_RTL);
    }

    /**
     * Converts dp to whole pixels by display density, rounding to the nearest pixel. For example,
     * 18dp at density 2.75 is 49.5, which rounds to 50.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A stroke of 0 means no border, so fully transparent black can never be used as a border
     * color. Borders are always 1dp wide, and a fill of 0 gives a transparent surface.
     */
    static GradientDrawable surface(Context context, int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        if (stroke != 0) drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    static GradientDrawable gradient(Context context, int from, int to, int radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{from, to});
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    /**
     * The ripple tint is BLUE's RGB at a low alpha. context is not read.
     */
    static Drawable press(Context context, Drawable content) {
        return new RippleDrawable(ColorStateList.valueOf(0x164559ED), content, null);
    }

    /**
     * sp goes to setTextSize(float), so it is in scaled pixels. First-strong direction lets
     * mixed-script strings align by their own script, while START gravity follows the layout
     * direction.
     */
    static TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        view.setGravity(Gravity.START);
        view.setLineSpacing(dp(context, 2), 1.0f);
        view.setTypeface(Typeface.create("sans-serif", bold
                ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /**
     * TextView and View keep separate minimum heights, so both are set to hold the 56dp floor.
     * Removing the state list animator keeps the elevation set below from being changed on press.
     */
    static void button(Button button, boolean primary) {
        Context context = button.getContext();
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        button.setTextColor(primary ? 0xFFFFFFFF : BLUE);
        button.setMinHeight(dp(context, 56));
        button.setMinimumHeight(dp(context, 56));
        button.setPadding(dp(context, 18), dp(context, 12), dp(context, 18), dp(context, 12));
        button.setStateListAnimator(null);
        button.setBackground(press(context, primary
                ? gradient(context, BLUE, 0xFF6272F3, 18)
                : surface(context, 0xFFFFFFFF, LINE, 18)));
        button.setElevation(primary ? dp(context, 2) : 0);
    }

    /**
     * Resets the view to transparent and 8dp lower, then animates it into place over 220 ms. Any
     * alpha or translation set earlier is overwritten.
     */
    static void enter(View view) {
        view.setAlpha(0f);
        view.setTranslationY(dp(view.getContext(), 8));
        view.animate().alpha(1f).translationY(0)
                .setDuration(220).start();
    }

    /**
     * current is 1-based. Earlier steps show a check on green, the current step is blue on a PALE
     * pill, and later steps are grey. For current=2: step 1 shows ✓ on green, step 2 shows "2" on
     * blue with the pill, and step 3 shows a muted "3". With 0, every step is grey; with 4, every
     * step is checked and none is highlighted.
     */
    static LinearLayout steps(Context context, int current) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutDirection(UiText.direction());
        for (int i = 1; i <= 3; i++) {
            LinearLayout item = new LinearLayout(context);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(context, 9), dp(context, 10),
                    dp(context, 7), dp(context, 10));
            // For steps other than current, fill and stroke are both 0, which gives a transparent
            // background with no border.
            item.setBackground(surface(context, i == current ? PALE : 0,
                    i == current ? 0xFFCCD4FF : 0, 16));
            TextView number = text(context, i < current ? "✓" : String.valueOf(i), 11,
                    i <= current ? 0xFFFFFFFF : MUTED, true);
            number.setGravity(Gravity.CENTER);
            number.setBackground(surface(context, i < current ? 0xFF1D9A83
                    : i == current ? BLUE : 0xFFE5EAF3, 0, 20));
            item.addView(number, new LinearLayout.LayoutParams(dp(context, 25), dp(context, 25)));
            // Steps 1, 2 and 3 take UiText entries 270, 269 and 271 in that order.
            TextView label = text(context, UiText.t(i == 1 ? 270 : i == 2 ? 269 : 271), 11,
                    i == current ? BLUE : MUTED, i == current);
            label.setPadding(dp(context, 5), 0, dp(context, 2), 0);
            // A zero width with weight 1 gives the label the space left after the 25dp badge. The
            // items use the same weights, so they share the row equally.
            item.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(context, 1), 0, dp(context, 1), 0);
            row.addView(item, params);
        }
        return row;
    }

    /**
     * title is shown with a "v" prefix under a fixed heading. A null back or menu leaves out that
     * button. The row's direction is not set here, so it is inherited.
     */
    static LinearLayout appBar(Context context, String title, Runnable back, View.OnClickListener menu) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(context, 6), 0, dp(context, 10));
        if (back != null) {
            // In right-to-left layouts "›" is used, so the chevron points toward the start edge.
            TextView backView = text(context, UiText.direction()
                    == View.LAYOUT_DIRECTION_RTL ? "›" : "‹", 30, INK, false);
            // Re-sizing in dip overrides the sp size from text, so the icon does not grow with the
            // user's font scale.
            backView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            backView.setGravity(Gravity.CENTER);
            backView.setBackground(press(context, surface(context, 0xFFFFFFFF, LINE, 15)));
            backView.setContentDescription(words("گەڕانەوە", "Back", "رجوع"));
            row.addView(backView, new LinearLayout.LayoutParams(dp(context, 44), dp(context, 44)));
            backView.setOnClickListener(v -> back.run());
        }
        LinearLayout names = new LinearLayout(context);
        names.setOrientation(LinearLayout.VERTICAL);
        names.setPadding(dp(context, 12), 0, dp(context, 8), 0);
        row.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView heading = text(context, "REBARIT CLONE", 16, INK, true);
        // Forced left-to-right so the Latin heading is not mirrored in right-to-left layouts.
        heading.setTextDirection(View.TEXT_DIRECTION_LTR);
        names.addView(heading);
        TextView version = text(context, "v" + title, 11, MUTED, false);
        version.setTextDirection(View.TEXT_DIRECTION_LTR);
        names.addView(version);
        if (menu != null) {
            TextView dots = text(context, "⋮", 26, INK, true);
            dots.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
            dots.setGravity(Gravity.CENTER);
            dots.setContentDescription(UiText.t(262));
            dots.setBackground(press(context, surface(context, 0xFFFFFFFF, LINE, 15)));
            row.addView(dots, new LinearLayout.LayoutParams(dp(context, 44), dp(context, 44)));
            dots.setOnClickListener(menu);
        }
        return row;
    }

    /**
     * A decorative drawing that is hidden from accessibility services.
     */
    static final class Devices extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean dark;

        Devices(Context context, boolean dark) {
            super(context);
            this.dark = dark;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas c) {
            // One uniform scale fits the 340x190 grid, and the translate centres any leftover
            // space. For a 680x190 view, the scale is min(2, 1) = 1 and the drawing shifts right
            // by (680-340)/2 = 170.
            float scale = Math.min(getWidth() / 340f, getHeight() / 190f);
            c.save();
            c.translate((getWidth() - 340f * scale) / 2f,
                    (getHeight() - 190f * scale) / 2f);
            c.scale(scale, scale);
            p.setColor(dark ? 0x1247D6BD : 0xFFE8EDFF);
            c.drawCircle(173, 96, 86, p);
            // The one Paint is mutated in place, so style must go back to FILL before filled
            // shapes. Stroke width and cap carry over between draws until they are set again.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1f);
            p.setColor(dark ? 0x2647D6BD : 0xFFD7DEF9);
            c.drawCircle(173, 96, 73, p);
            p.setStyle(Paint.Style.FILL);
            c.save();
            // Each rotation pivots near its phone's centre. Negative degrees tilt the left phone
            // counter-clockwise and positive degrees tilt the right one clockwise. The save and
            // restore pair keeps each tilt from affecting the rest.
            c.rotate(-9, 108, 94);
            phone(c, 61, 22, 0xFF7D90C7, false);
            c.restore();
            c.save();
            c.rotate(9, 230, 96);
            phone(c, 194, 12, 0xFF77E8D1, true);
            c.restore();
            p.setColor(dark ? 0xFF203D6F : 0xFFFFFFFF);
            c.drawCircle(174, 97, 27, p);
            p.setColor(dark ? TEAL : BLUE);
            p.setStrokeWidth(3f);
            p.setStrokeCap(Paint.Cap.ROUND);
            // Two arrow shapes inside the centre circle: the upper one points right and the lower
            // one points left.
            c.drawLine(159, 91, 185, 91, p);
            c.drawLine(179, 85, 185, 91, p);
            c.drawLine(179, 97, 185, 91, p);
            c.drawLine(185, 104, 159, 104, p);
            c.drawLine(165, 98, 159, 104, p);
            c.drawLine(165, 110, 159, 104, p);
            p.setColor(TEAL);
            c.drawCircle(282, 37, 5, p);
            p.setColor(dark ? 0xFF7387C1 : 0xFFB7C6F2);
            c.drawCircle(49, 143, 4, p);
            c.restore();
        }

        /**
         * Draws at (x, y) a 78x154 body over a shadow offset by (2, 5), then an inset screen, a
         * top bar, a card with a round badge, and three bars. active switches the accents from
         * blue to teal tones.
         */
        private void phone(Canvas c, float x, float y, int side, boolean active) {
            p.setColor(0x14000000);
            c.drawRoundRect(x + 2, y + 5, x + 80, y + 159, 16, 16, p);
            p.setColor(side);
            c.drawRoundRect(x, y, x + 78, y + 154, 16, 16, p);
            p.setColor(0xFFF5F8FF);
            c.drawRoundRect(x + 4, y + 4, x + 74, y + 150, 13, 13, p);
            p.setColor(NAVY);
            c.drawRoundRect(x + 26, y + 8, x + 52, y + 13, 3, 3, p);
            p.setColor(active ? 0xFFDBF7EF : 0xFFE4EAFF);
            c.drawRoundRect(x + 11, y + 27, x + 67, y + 79, 9, 9, p);
            for (int i = 0; i < 3; i++) {
                p.setColor(i == 0 ? (active ? 0xFF1AA991 : BLUE) : 0xFFD3DDED);
                // The third bar ends at x+49 instead of x+67, so it is shorter than the two above
                // it.
                c.drawRoundRect(x + 11, y + 90 + i * 15, x + (i == 2 ? 49 : 67),
                        y + 96 + i * 15, 3, 3, p);
            }
            p.setColor(active ? 0xFF1AA991 : BLUE);
            c.drawCircle(x + 39, y + 53, 13, p);
            p.setColor(0xFFFFFFFF);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2f);
            // Two white strokes form a check mark over the badge circle. The style is reset to
            // FILL afterwards, because onDraw goes on to fill shapes after calling phone.
            c.drawLine(x + 33, y + 53, x + 38, y + 58, p);
            c.drawLine(x + 38, y + 58, x + 46, y + 48, p);
            p.setStyle(Paint.Style.FILL);
        }
    }
}
