/*
 * Builds the localized strings and views for the nearby-setup screens, choosing every visible
 * string through words from the current UiText language. receiverInfo appends a rounded, tinted
 * panel showing the hotspot name, with a button that asks NearbyBluetooth to make the phone
 * visible again. searchActions appends instructions and a manual-connection button that hands
 * control to the given NearbyClone. Both append to the caller's LinearLayout, so the order of
 * calls sets the on-screen order.
 */
package com.bellanix.clonephone;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small language layer for the nearby-setup surfaces. */
final class NearbyUi {
    /**
     * Only the exact codes "en" and "ar" select their own text; any other code, including null,
     * falls back to the ckb string.
     */
    static String words(String ckb, String en, String ar) {
        String code = UiText.language();
        if ("en".equals(code)) return en;
        return "ar".equals(code) ? ar : ckb;
    }

    static String receiverSubtitle() {
        return words("لە مۆبایلی کۆن «پەیوەستبوونی خۆکار» هەڵبژێرە، یان QR سکان بکە.",
                "Choose Automatic connection on the old phone, or scan this QR.",
                "اختر الاتصال التلقائي على الهاتف القديم، أو امسح رمز QR هذا.");
    }

    static String sourceSubtitle() {
        return words("بە خۆکار پەیوەست بە، یان QR سکان بکە.",
                "Connect automatically, or scan the QR.",
                "اتصل تلقائيًا، أو امسح رمز QR.");
    }

    /**
     * Converts density-independent units to whole pixels, rounding to the nearest one; for
     * example, 18 at density 2.0 gives 36 px and 5 at density 1.5 gives 8 (7.5 rounded).
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Strong text is 17 sp and bold, for headings, and plain text is 14 sp; both use the same dark
     * colour and 5 dp top and bottom padding so stacked lines keep even spacing.
     */
    private static TextView text(Activity activity, String value, boolean strong) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(CloneDesign.INK);
        view.setTextSize(strong ? 17 : 14);
        view.setPadding(0, dp(activity, 5), 0, dp(activity, 5));
        if (strong) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    static void receiverInfo(Activity activity, LinearLayout layout, String ssid,
                             String password) {
        // Without a hotspot name there is nothing useful to show, so no panel is added and the
        // layout stays unchanged.
        if (ssid == null || ssid.isEmpty()) return;
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 18), dp(activity, 14), dp(activity, 18), dp(activity, 14));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(234, 245, 255));
        background.setCornerRadius(dp(activity, 18));
        panel.setBackground(background);
        panel.addView(text(activity,
                words("هۆتسپۆت ئامادەیە", "Hotspot ready", "نقطة الاتصال جاهزة"), true));
        TextView name = text(activity,
                words("ناوی هۆتسپۆت: ", "Hotspot name: ", "اسم نقطة الاتصال: ") + ssid,
                false);
        // The name can be selected so the user can copy it when joining by hand.
        name.setTextIsSelectable(true);
        panel.addView(name);
        panel.addView(text(activity,
                words("بۆ پەیوەندی خۆکار، Wi-Fi و بلوتووس چالاک بکە و داواکاری پەیوەندی پەسەند بکە. نووسینی وشەی نهێنی پێویست نییە.",
                        "For automatic connection, enable Wi-Fi and Bluetooth and approve the connection request. No Wi-Fi password needs to be typed.",
                        "للاتصال التلقائي، فعّل Wi-Fi وBluetooth ووافق على طلب الاتصال. لا حاجة لكتابة كلمة مرور Wi-Fi."),
                false));
        Button visible = new Button(activity);
        CloneDesign.button(visible, false);
        visible.setText(words("دووبارە مۆبایلەکە دیار بکە", "Make this phone visible again",
                "اجعل هذا الهاتف مرئيًا مجددًا"));
        // Visibility is requested again on every tap, so the user can renew it after the phone
        // stops being discoverable.
        visible.setOnClickListener(v -> NearbyBluetooth.visibleFor(activity));
        panel.addView(visible);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(activity, 18);
        layout.addView(panel, params);
    }

    static void searchActions(Activity activity, LinearLayout layout, NearbyClone owner) {
        layout.addView(text(activity, words(
                "Wi-Fi و بلوتووس لە هەردوو مۆبایلەکە چالاک بکە. لە مۆبایلی نوێ دیارکردنی مۆبایلەکە پەسەند بکە، پاشان لێرە هەڵیبژێرە.",
                "Enable Wi-Fi and Bluetooth on both phones. Allow the new phone to be visible, then select it here.",
                "فعّل Wi-Fi وBluetooth على الهاتفين. اسمح بظهور الهاتف الجديد، ثم اختره هنا."),
                false));
        Button manual = new Button(activity);
        CloneDesign.button(manual, false);
        manual.setText(words("پەیوەندی دەستی بە ناوی هۆتسپۆت (بەبێ نووسینی ڕەمز)",
                "Connect manually by hotspot name (no password entry)",
                "اتصال يدوي باسم نقطة الاتصال (دون كتابة كلمة مرور)"));
        // The button only delegates to owner.manualHotspot; that flow is handled there.
        manual.setOnClickListener(v -> owner.manualHotspot());
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin separates the button from the instruction text above it.
        params.topMargin = dp(activity, 10);
        layout.addView(manual, params);
    }
}
