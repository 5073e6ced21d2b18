/*
 * Builds and runs a modal dialog where the user ticks apps from a list, filters it by a search
 * box, flips every visible row with one button, and sees a running count and total size. The
 * constructor builds the whole view tree and dialog, and show() only displays it. Rows read the
 * shared visible list and selected set. Icons load one at a time on a background thread, are
 * posted back to the main thread and cached, and a loading set stops duplicate requests.
 * Confirming passes a copy of the selection to Done, and dismissing stops the icon thread.
 */
package com.bellanix.clonephone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class CloneAppPicker {
    /**
     * Immutable entry: bytes feeds both the row's size text and the summary total.
     */
    public static final class App {
        public final String packageName; public final String name; public final long bytes;
        public App(String p, String n, long b) { packageName = p; name = n; bytes = b; }
    }
    /**
     * cancelled defaults to a no-op. The negative button and a dialog cancel both call it.
     */
    interface Done { void selected(Set<String> packages); default void cancelled() {} }

    private final Activity activity;
    private final List<App> apps;
    private final List<App> visible = new ArrayList<>();
    /**
     * LinkedHashSet keeps the order packages were picked in, initial ones first, and that order
     * carries into the copy handed to Done.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * Only touched on the main thread: filled from getView, emptied by the posted result or on
     * rejection, so it needs no lock.
     */
    private final Set<String> loading = new HashSet<>();
    /**
     * sizeOf is not overridden, so 32 counts entries: at most 32 icons are held.
     */
    private final LruCache<String, Bitmap> icons = new LruCache<>(32);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Core 0 and max 1 gives one thread that exits after 10 s idle. With a 16-slot queue, once one
     * task runs and 16 wait, AbortPolicy throws on the next execute. The thread is a daemon.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16), r -> { Thread t = new Thread(r, "clone-app-icons"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.AbortPolicy());
    private final boolean usbReceiver;
    /**
     * closed is set once, on dismiss, and is checked before and after each icon load.
     */
    private BaseAdapter adapter; private TextView summary; private AlertDialog dialog; private boolean closed;

    /**
     * Cached in each row's tag so a recycled row reuses its views instead of building new ones.
     */
    private static final class Holder { ImageView icon; TextView title, info; CheckBox check; }

    static void show(Activity activity, List<App> apps, Set<String> initial, Done done) {
        show(activity, apps, initial, done, false);
    }

    static void show(Activity activity, List<App> apps, Set<String> initial, Done done, boolean usbReceiver) {
        new CloneAppPicker(activity, apps, initial, done, usbReceiver).show();
    }

    /**
     * Packages in initial that are not in apps stay selected. They are returned and counted in the
     * summary, but they add no bytes.
     */
    CloneAppPicker(Activity activity, List<App> apps, Set<String> initial, Done done,
                           boolean usbReceiver) {
        this.activity = activity; this.apps = apps; this.usbReceiver = usbReceiver;
        selected.addAll(initial); visible.addAll(apps);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(UiText.direction());
        root.setPadding(dp(18), dp(8), dp(18), dp(4));
        if (usbReceiver) {
            TextView instructions = new TextView(activity);
            instructions.setText(words("لە مۆبایلی تازە ئەپەکانی مۆبایلی کۆن هەڵبژێرە",
                    "NEW PHONE · Choose apps from the old phone",
                    "الهاتف الجديد · اختر تطبيقات الهاتف القديم"));
            instructions.setTextColor(0xff1554d1); instructions.setTextSize(14); instructions.setTypeface(null, Typeface.BOLD);
            instructions.setGravity(Gravity.CENTER); instructions.setPadding(dp(12), dp(12), dp(12), dp(12));
            instructions.setBackground(round(CloneDesign.PALE, dp(14)));
            root.addView(instructions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        EditText search = new EditText(activity); search.setSingleLine(true);
        search.setHint(words("گەڕان بە ناو یان ناوی پاکێج", "Search by app or package name", "ابحث باسم التطبيق أو الحزمة"));
        search.setTextSize(15); search.setPadding(dp(14), 0, dp(14), 0); search.setBackground(round(CloneDesign.BG, dp(14)));
        LinearLayout.LayoutParams searchLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)); searchLayout.topMargin = dp(12);
        root.addView(search, searchLayout);

        LinearLayout tools = new LinearLayout(activity); tools.setGravity(Gravity.CENTER_VERTICAL); tools.setPadding(dp(2), dp(6), 0, dp(6));
        summary = new TextView(activity); summary.setTextColor(0xff27364a); summary.setTextSize(14); summary.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 lets the summary take the spare width and pushes the toggle to
        // the end.
        tools.addView(summary, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); Button toggle = new Button(activity);
        toggle.setAllCaps(false); toggle.setText(words("هەموو / هیچ", "Select all / none", "الكل / لا شيء")); toggle.setTextSize(13); tools.addView(toggle); root.addView(tools);

        ListView list = new ListView(activity); list.setDivider(new ColorDrawable(0xffe8edf3)); list.setDividerHeight(dp(1)); list.setCacheColorHint(Color.TRANSPARENT);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(400)));
        adapter = new BaseAdapter() {
            @Override public int getCount() { return visible.size(); }
            @Override public App getItem(int i) { return visible.get(i); }
            // The id is the position, which changes whenever the filter changes.
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View recycled, ViewGroup parent) {
                LinearLayout row; Holder holder;
                if (recycled == null) {
                    row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(4), dp(10), dp(4), dp(10));
                    holder = new Holder(); holder.icon = new ImageView(activity); holder.icon.setBackground(round(CloneDesign.PALE, dp(12)));
                    holder.icon.setPadding(dp(4), dp(4), dp(4), dp(4)); row.addView(holder.icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
                    LinearLayout text = new LinearLayout(activity); text.setOrientation(LinearLayout.VERTICAL); text.setPadding(dp(12), 0, dp(8), 0);
                    holder.title = new TextView(activity); holder.title.setTextColor(CloneDesign.INK); holder.title.setTextSize(16); holder.title.setTypeface(null, Typeface.BOLD);
                    holder.info = new TextView(activity); holder.info.setTextSize(12); holder.info.setTextColor(CloneDesign.MUTED);
                    text.addView(holder.title); text.addView(holder.info); row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    holder.check = new CheckBox(activity); holder.check.setButtonTintList(ColorStateList.valueOf(CloneDesign.BLUE));
                    // The box can't take taps, so clicks go to the list's item listener, the only
                    // place that toggles. The box just mirrors the set.
                    holder.check.setClickable(false); holder.check.setFocusable(false); row.addView(holder.check, new LinearLayout.LayoutParams(dp(48), dp(48)));
                    row.setTag(holder);
                } else { row = (LinearLayout) recycled; holder = (Holder) row.getTag(); }
                App app = getItem(i); holder.title.setText(app.name); holder.info.setText(TransferStats.size(app.bytes));
                holder.check.setChecked(selected.contains(app.packageName)); holder.check.setContentDescription(app.name);
                // The tag is set before the placeholder so a late icon for this row's previous app
                // is not drawn here.
                holder.icon.setTag(app.packageName); holder.icon.setImageResource(R.drawable.clone_category_apps);
                holder.icon.setColorFilter(0xff1769e0); Bitmap cachedIcon = icons.get(app.packageName);
                // A real icon replaces the tinted placeholder, so the tint is cleared.
                if (cachedIcon != null) { holder.icon.clearColorFilter(); holder.icon.setImageBitmap(cachedIcon); }
                else loadIcon(app, holder.icon);
                return row; }
        }; list.setAdapter(adapter);
        // i indexes visible, not apps, so clicks stay correct while a filter is active.
        list.setOnItemClickListener((p, v, i, id) -> { String pk = visible.get(i).packageName;
            // remove returns false when absent, so one call either unticks or ticks.
            if (!selected.remove(pk)) selected.add(pk); adapter.notifyDataSetChanged(); refresh(); });
        // If every visible app is ticked, all visible are unticked. Otherwise all visible are
        // ticked: 3 visible with 2 ticked ends with all 3 ticked. Hidden selections are untouched.
        toggle.setOnClickListener(v -> { boolean all = true; for (App app : visible) if (!selected.contains(app.packageName)) all = false;
            for (App app : visible) if (all) selected.remove(app.packageName); else selected.add(app.packageName);
            adapter.notifyDataSetChanged(); refresh(); });
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {}
            // The query is trimmed and lowercased with Locale.ROOT. An empty query matches every
            // app, since contains("") is true. Filtering never changes the selection.
            public void onTextChanged(CharSequence s, int a, int b, int c) { String q = s.toString().trim().toLowerCase(Locale.ROOT);
                visible.clear(); for (App app : apps) if (app.name.toLowerCase(Locale.ROOT).contains(q) || app.packageName.toLowerCase(Locale.ROOT).contains(q)) visible.add(app); adapter.notifyDataSetChanged(); } });
        AlertDialog.Builder builder = new AlertDialog.Builder(UiText.context(activity)).setTitle(words(
                usbReceiver ? "ئەپەکانی گواستنەوە" : "ئەپی دڵخوازت هەڵبژێرە",
                usbReceiver ? "Apps to transfer" : "Choose your apps",
                usbReceiver ? "تطبيقات النقل" : "اختر تطبيقاتك")).setView(root)
                .setPositiveButton(UiText.t(124), (d, which) -> done.selected(new LinkedHashSet<>(selected)))
                .setNegativeButton(UiText.t(29), (d, which) -> done.cancelled());
        // Fires on back or an outside tap, which bypass the negative button.
        dialog = builder.create(); dialog.setOnCancelListener(d -> done.cancelled());
        // Dismiss follows every way of closing. shutdownNow interrupts the running load and drops
        // queued ones, and closed makes late posts do nothing.
        dialog.setOnDismissListener(d -> { closed = true; worker.shutdownNow(); });
        // Sizing happens once shown, when the window exists: 94% of a 1080 px screen gives 1015 px
        // after the cast truncates 1015.2.
        dialog.setOnShowListener(d -> { Window window = dialog.getWindow(); if (window != null) { window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * .94), ViewGroup.LayoutParams.WRAP_CONTENT); window.setBackgroundDrawable(round(Color.WHITE, dp(24))); } });
        // Fills the summary before the dialog first appears.
        refresh(); }
    /**
     * add returns false for a package already loading, so repeated getView calls for one app queue
     * only one task.
     */
    private void loadIcon(App app, ImageView target) { if (closed || !loading.add(app.packageName)) return;
        try { worker.execute(() -> { Bitmap b = null;
                try { Drawable drawable = activity.getPackageManager().getApplicationIcon(app.packageName);
                    int size = dp(42); b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888); drawable.setBounds(0, 0, size, size);
                    // Any failure leaves b null. The posted step still runs and clears loading.
                    drawable.draw(new Canvas(b)); } catch (Exception ignored) {}
                // Cache, loading set and views are only touched back on the main thread.
                final Bitmap icon = b; main.post(() -> { loading.remove(app.packageName);
                    // The tag check skips a row that was reused for another app. The icon is still
                    // cached and appears on rebind. A null icon is not cached, so a later getView
                    // retries.
                    if (closed || activity.isDestroyed() || icon == null) return; icons.put(app.packageName, icon); if (app.packageName.equals(target.getTag())) { target.clearColorFilter(); target.setImageBitmap(icon); } }); });
        } catch (RejectedExecutionException ignored) { loading.remove(app.packageName); } }
    /**
     * Sums sizes over apps, so only listed packages add bytes. Selecting two apps of 10 and 5 MB
     * shows "2 / N" with a 15 MB total.
     */
    private void refresh() { long bytes = 0; for (App app : apps) if (selected.contains(app.packageName)) bytes += app.bytes;
        summary.setText(selected.size() + " / " + apps.size() + "  ·  " + TransferStats.size(bytes)); }
    private void show() { dialog.show(); }
    private GradientDrawable round(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(radius); return drawable; }
    /**
     * Rounds to the nearest pixel: 18 at density 2.75 is 49.5, which becomes 50.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Any language other than "en" or "ar" falls back to the first argument.
     */
    private String words(String ckb, String en, String ar) { String lang = UiText.language(); return "en".equals(lang) ? en : "ar".equals(lang) ? ar : ckb; }
}
