/*
 * Presents a tabbed picker for contacts, installed apps, APK or bundle package files, documents,
 * photos, videos and music, and keeps the chosen items in a map keyed by Entry.key(). Changes to
 * the tab, category, folder or search text call either load() or rebuild(). load() queries a
 * content provider, the package manager or storage on a single background thread. rebuild()
 * filters the loaded entries and lays them out as row objects on another worker, then hands them
 * to the ListView adapter. Each background job carries a generation number, and a result whose
 * number no longer matches the current field is dropped, so only the newest request reaches the
 * list. Thumbnails, album art and app icons load on small bounded pools into one byte-limited
 * cache, and close() stops all of this work.
 */
package com.bellanix.clonephone;

import android.app.Activity;
import android.content.ContentUris;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A vertical view built entirely in code: header, hidden search field, tab strip, two-way segment
 * bar, list and footer. close() is what stops its executors and empties its bitmap cache.
 */
final class SendFilePicker extends LinearLayout {
    /**
     * Packed ARGB color ints reused for the background, main text, dim text and accent; the other
     * literal color ints in this class go straight to the views that use them.
     */
    private static final int BG = CloneDesign.BG, INK = CloneDesign.INK, DIM = CloneDesign.MUTED, BLUE = CloneDesign.BLUE;
    /**
     * Every executor here uses this factory: each worker lowers its own priority to background
     * level before running its task, so list building and image decoding compete less with the UI
     * thread.
     */
    private static final ThreadFactory
            BACKGROUND_THREADS = runnable -> new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }, "rebar-picker");
    /**
     * Marker rows placed in the rows list; the adapter compares a row with each constant to pick
     * which banner, heading or message view to draw.
     */
    private enum Notice { APP_BUNDLE, BROWSE, HUB, ACCESS, LOADING, EMPTY, RETRY, FOLDERS, STORAGE }

    private final Activity activity;
    private final Actions actions;
    private final TextView count, empty, next;
    private final ImageButton uninstall;
    private final EditText search;
    private final HorizontalScrollView tabStrip;
    private final LinearLayout segments;
    private final BaseAdapter adapter;
    /**
     * Two threads with room for 48 queued decodes. AbortPolicy makes execute throw
     * RejectedExecutionException when the queue is full or after shutdownNow. thumbnail() and
     * albumArt() catch it, so a skipped image just keeps its placeholder.
     */
    private final ThreadPoolExecutor thumbnails = new ThreadPoolExecutor(
            2, 2, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(48), BACKGROUND_THREADS,
            new ThreadPoolExecutor.AbortPolicy()
    );
    /**
     * A separate two-thread pool for app and archive icons, bounded the same way, so icon loads do
     * not queue behind thumbnails. packageIcon() removes its waiting entry when a task is
     * rejected.
     */
    private final ThreadPoolExecutor packageIcons = new ThreadPoolExecutor(
            2, 2, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(48), BACKGROUND_THREADS,
            new ThreadPoolExecutor.AbortPolicy()
    );
    /**
     * Runs CancellationSignal.cancel calls for queries and thumbnails on a background thread, so
     * the UI thread only posts the cancel and moves on.
     */
    private final ExecutorService queryCanceller = Executors.newSingleThreadExecutor(BACKGROUND_THREADS);
    /**
     * Keyed like the image cache. While a key is present an icon load is in flight, and later
     * requests for the same key only add their view here instead of starting a second load.
     */
    private final Map<String, List<WeakReference<ImageView>>> iconTargets = new HashMap<>();
    /**
     * In-flight thumbnail loads by thumbnail key. clearThumbnails() empties it, and a finishing
     * load publishes only if the map still holds its own request object.
     */
    private final Map<String, ThumbnailRequest> thumbnailRequests = new HashMap<>();
    private final ListView list;
    /**
     * The bitmap cache is sized in bytes: maxMemory / 32, clamped to between 2 MB and 8 MB. A 256
     * MB heap gives 8 MB and a 128 MB heap gives 4 MB, while a 48 MB heap's 1.5 MB share is raised
     * to 2 MB.
     */
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>((int) Math.max(
            2L * 1024 * 1024, Math.min(8L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 32)
    )) {
        // Counts each bitmap by its pixel byte size, so the limit above is in bytes, not entries.
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Chosen items keyed by Entry.key(), kept in the order they were chosen. This is what
     * Actions.next receives, and it survives tab changes; load() re-points its entries to fresh
     * objects that share their URI.
     */
    private final LinkedHashMap<String, Entry> selected = new LinkedHashMap<>();
    /**
     * Everything the current load produced for the active tab or category, before the search,
     * folder and category filters of rebuild() apply.
     */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Adapter rows can be String group labels, Notice markers, FolderRow, StorageFolder,
     * ContactHeading, single Entry rows, or List<Entry> rows holding three media tiles or four
     * grid cells. Only load() and the UI-thread publish step of rebuild() replace its contents.
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * Entries that passed the last rebuild's filters, read by the folder and storage select-all
     * controls.
     */
    private List<Entry> shownEntries = Collections.emptyList();
    /**
     * The last rebuild's entries by group label; section() uses it for counts and select-all.
     */
    private Map<String, List<Entry>> groupedEntries = Collections.emptyMap();
    /**
     * Group labels whose members are hidden; cleared when the tab, category, folder mode or opened
     * folder changes.
     */
    private final Set<String> collapsed = new HashSet<>();
    private final Map<String, TextView> tabs = new LinkedHashMap<>();
    /**
     * Single-thread executors, so a new load or folder selection waits for a cancelled predecessor
     * to exit instead of running beside it.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor(BACKGROUND_THREADS);
    private final ExecutorService folderLoader = Executors.newSingleThreadExecutor(BACKGROUND_THREADS);
    /**
     * One thread and a one-slot queue with DiscardOldestPolicy. When rebuilds arrive faster than
     * rows are built, the queued one is replaced by the newest, and rebuild() also cancels the one
     * that is running.
     */
    private final ThreadPoolExecutor rowBuilder = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), BACKGROUND_THREADS,
            new ThreadPoolExecutor.DiscardOldestPolicy()
    );
    /**
     * Handles of the latest load, row build and folder selection, kept so each can be cancelled
     * when superseded or on close.
     */
    private Future<?> loadTask, rowTask, folderTask;
    /**
     * tab is one of the six tab keys and query is the lowercased search text. folderFilter, when
     * not null, restricts a folder-capable view to one folder. fileFilter is the chosen files
     * category: empty for the hub and "Storage" for the folder browser.
     */
    private String tab = "apps", query = "", folderFilter, fileFilter = "";
    /**
     * Root of the storage browser. storageDirectory is the folder currently listed; folder taps,
     * the parent link and back() move it.
     */
    private final File storageRoot = Environment.getExternalStorageDirectory();
    private File storageDirectory = storageRoot;
    /**
     * Subfolders of storageDirectory found by the last storage load.
     */
    private final List<File> storageFolders = new ArrayList<>();
    /**
     * Full file lists of storage folders, keyed by canonical path. A finished folder selection
     * fills it, and it decides whether a folder shows as fully chosen; reload() on the files tab
     * clears it.
     */
    private final Map<String, List<Entry>> folderContents = new HashMap<>();
    /**
     * Each counter is bumped to start or supersede its kind of work. Background code compares its
     * captured value with the field and gives up when they differ, which is why they are volatile.
     */
    private volatile int generation, folderGeneration, rowGeneration;
    /**
     * packages is the second segment: "Not installed" on the apps tab and "Folders" elsewhere.
     * loading and loadFailed describe the current load, and restrictedAccess means it hit a
     * permission denial. closed is set once by close(), flinging pauses image loads, and
     * selectingFolders blocks Continue while a folder expansion runs.
     */
    private boolean loading, packages, loadFailed, restrictedAccess, closed, flinging, selectingFolders;

    /**
     * Result of the last complete package scan. It is reused when the apps tab returns to "Not
     * installed" while file access is unchanged; packageCacheAccess records the access state it
     * was built under.
     */
    private List<Entry> packageCache;
    private boolean packageCacheAccess, documentCacheAccess;
    /**
     * Time of the last partial publish, used by publishPackages() to allow at most one update per
     * 150 ms within a load.
     */
    private long packageProgressTime;
    /**
     * Complete document lists by files category. They are cleared whenever file access changes,
     * because entries are built differently with and without it.
     */
    private final Map<String, List<Entry>> documentCache = new HashMap<>();
    /**
     * Signal for the content query of the current load; cancelQuery() swaps it out and cancels the
     * old one.
     */
    private CancellationSignal queryCancellation;

    /**
     * Starts at -1, which no load uses, so the first partial publish of a load is not throttled.
     */
    private int packageProgressGeneration = -1;
    /**
     * Message shown in the empty view and in EMPTY and RETRY rows, set when a load finishes.
     */
    private String loadMessage = "";

    /**
     * Builds the view tree and starts the first load on the apps tab. The initial entries are
     * selected before any load, so they count in the footer at once and are later re-pointed to
     * freshly loaded entries that share their URI.
     */
    SendFilePicker(Activity activity, List<Entry> initial, Actions actions) {
        super(activity);
        this.activity = activity;
        this.actions = actions;
        // Keys come from Entry.key(), so a duplicate in initial overwrites the earlier one.
        for (Entry entry : initial) selected.put(entry.key(), entry);
        setOrientation(VERTICAL);
        // Forces left-to-right so the arrow, tab order and tick corners stay in place whatever the
        // locale.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setBackgroundColor(BG);
        setPadding(dp(18), dp(8), dp(18), 0);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, dp(60)));
        TextView back = text("←", 28, INK, false);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("Back");
        header.addView(back, new LayoutParams(dp(44), LayoutParams.MATCH_PARENT));
        // Back first unwinds, inside the picker, a storage subfolder, an opened folder and the
        // files category. Only when back() has nothing left does the host's back action run.
        back.setOnClickListener(v -> { if (!back()) this.actions.back(); });
        TextView title = text(CloneDesign.words("هەڵبژاردنی فایل", "Select files", "اختيار الملفات"), 23, INK, true);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        uninstall = new ImageButton(activity);
        uninstall.setImageResource(android.R.drawable.ic_menu_delete);
        uninstall.setBackgroundColor(Color.TRANSPARENT);
        uninstall.setColorFilter(-3913913);
        uninstall.setContentDescription("Uninstall selected apps");
        uninstall.setVisibility(GONE);
        header.addView(uninstall, new LayoutParams(dp(48), dp(48)));
        // Only apps that uninstallSelection() allows are handed on. The list changes later,
        // through uninstallFinished(), once the host reports a result.
        uninstall.setOnClickListener(v -> {
            List<Entry> apps = uninstallSelection();
            if (!apps.isEmpty()) this.actions.uninstall(apps);
        });
        ImageButton searchButton = new ImageButton(activity);
        searchButton.setImageResource(android.R.drawable.ic_menu_search);
        searchButton.setBackgroundColor(Color.TRANSPARENT);
        searchButton.setContentDescription("Search files");
        header.addView(searchButton, new LayoutParams(dp(48), dp(48)));
        search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextSize(16);
        search.setHint(CloneDesign.words("گەڕان لە فایلەکان", "Search files", "البحث في الملفات"));
        search.setTextColor(INK);
        search.setHintTextColor(DIM);
        search.setBackground(CloneDesign.surface(activity, Color.WHITE, CloneDesign.LINE, 16));
        search.setPadding(dp(12), 0, dp(12), 0);
        search.setVisibility(GONE);
        addView(search, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
        // Hiding the field clears its text, which through the text watcher resets the query and
        // rebuilds the list.
        searchButton.setOnClickListener(v -> {
            search.setVisibility(search.getVisibility() == VISIBLE ? GONE : VISIBLE);
            if (search.getVisibility() == VISIBLE) {
                search.requestFocus();
                ((InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE)).showSoftInput(search, 0);
            } else search.setText("");
        });
        tabStrip = new HorizontalScrollView(activity);
        tabStrip.setHorizontalScrollBarEnabled(false);
        LinearLayout tabRow = new LinearLayout(activity);
        tabStrip.addView(tabRow);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));
        // Tab keys and their labels line up by index; the keys are the strings compared throughout
        // load() and rebuild().
        String[] keys = {"contacts", "files", "videos", "apps", "photos", "audio"};
        String[] labels = {
                UiText.t(24), UiText.t(26), UiText.t(18),
                UiText.t(22), UiText.t(16), UiText.t(20)
        };
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            TextView tabView = text(labels[i], 13, DIM, true);
            tabView.setGravity(Gravity.CENTER);
            tabView.setPadding(dp(12), dp(9), dp(12), dp(9));
            tabView.setMinimumHeight(dp(44));
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(2), dp(5), dp(2), dp(5));
            tabRow.addView(tabView, params);
            tabs.put(key, tabView);
            tabView.setOnClickListener(v -> {
                // A tap on the active tab does nothing, so the current list and scroll position
                // survive.
                if (tab.equals(key)) return;
                // Switching tabs resets the segment, folder, category and collapsed groups before
                // loading, so no filter from one tab leaks into another.
                tab = key; packages = false; folderFilter = null; fileFilter = ""; collapsed.clear(); load();
            });
        }
        segments = new LinearLayout(activity);
        segments.setPadding(dp(4), dp(4), dp(4), dp(4));
        segments.setBackground(shape(-1511945, 16));
        LayoutParams segmentParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(48));
        segmentParams.setMargins(0, dp(8), 0, dp(14));
        addView(segments, segmentParams);
        TextView installed = text("Installed", 16, INK, true);
        TextView notInstalled = text("Not Installed", 16, INK, true);
        for (TextView segment : Arrays.asList(installed, notInstalled)) {
            segment.setGravity(Gravity.CENTER);
            segments.addView(segment, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Both segments go through setFolderMode(), which ignores a tap on the segment already
        // active.
        installed.setOnClickListener(v -> setFolderMode(false));
        notInstalled.setOnClickListener(v -> setFolderMode(true));

        FrameLayout listHolder = new FrameLayout(activity);
        addView(listHolder, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        list = new ListView(activity);
        list.setDivider(null);
        list.setVerticalScrollBarEnabled(false);
        listHolder.addView(list, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        empty = text("Loading…", 15, DIM, false);
        empty.setGravity(Gravity.CENTER);
        listHolder.addView(empty, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The empty view shows only while the adapter has no rows: in the first moment of a load,
        // and when a rebuild produces nothing.
        list.setEmptyView(empty);
        adapter = new DynamicAdapter();
        list.setAdapter(adapter);
        // Images are not fetched during a fling. When scrolling stops, the adapter is refreshed so
        // visible tiles and rows request their thumbnails.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {
                flinging = state == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !closed)
                    adapter.notifyDataSetChanged();
            }
            @Override public void onScroll(AbsListView view, int first, int visible, int total) {}
        });

        LinearLayout footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(0, dp(10), 0, dp(14));
        footer.setBackgroundColor(BG);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, dp(78)));
        count = text("", 15, INK, true);
        footer.addView(count, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        next = text(CloneDesign.words("بەردەوام بە", "Continue", "متابعة"), 16, Color.WHITE, true);
        next.setGravity(Gravity.CENTER);
        next.setBackground(CloneDesign.press(activity, CloneDesign.gradient(activity, BLUE, -10325261, 16)));
        footer.addView(next, new LayoutParams(0, dp(48), 1));
        // Continue hands over a copy of the selection in the order items were chosen. It is
        // ignored while a folder selection is still expanding.
        next.setOnClickListener(v -> {
            if (!selected.isEmpty() && !selectingFolders) this.actions.next(new ArrayList<>(selected.values()));
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence text, int a, int b, int c) {
                // Lowercased with the root locale to match the lowercased text compared in
                // rebuild() and visibleStorageFolders().
                query = text.toString().toLowerCase(Locale.ROOT);
                rebuild();
            }
            @Override public void afterTextChanged(Editable editable) {}
            @Override public void beforeTextChanged(CharSequence text, int a, int b, int c) {}
        });
        load();
    }

    /**
     * Rounds density-independent pixels to whole pixels; at density 2.625, dp(18) is 47.25 and
     * becomes 47.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int sp, int color, boolean bold) {
        return CloneDesign.text(activity, value, sp, color, bold);
    }
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
    /**
     * Photos and videos share the date-grouped, three-column tile layout.
     */
    private boolean media() { return tab.equals("photos") || tab.equals("videos"); }
    private boolean storage() { return tab.equals("files") && fileFilter.equals("Storage"); }
    /**
     * Views that offer the Folders segment: media, music, and any files category except the hub
     * and the storage browser.
     */
    private boolean folderCapable() {
        return media() || tab.equals("audio")
                || tab.equals("files") && !fileFilter.isEmpty() && !storage();
    }

    /**
     * On the apps tab the second segment lists package files instead of installed apps, a
     * different data source, so it reloads. Elsewhere the segment only regroups entries already
     * loaded, so a rebuild is enough.
     */
    private void setFolderMode(boolean mode) {
        if (packages == mode) return;
        packages = mode; folderFilter = null; collapsed.clear();
        if (tab.equals("apps")) load(); else rebuild();
    }

    /**
     * Shows the segment bar only where it applies and relabels both halves for the tab; on the
     * files tab the first half reuses the files tab label.
     */
    private void updateSegments() {
        segments.setVisibility(tab.equals("apps") || folderCapable() ? VISIBLE : GONE);
        TextView first = (TextView) segments.getChildAt(0);
        first.setText(tab.equals("apps")
                ? CloneDesign.words("دامەزراو", "Installed", "المثبتة")
                : tab.equals("files") ? UiText.t(26) : CloneDesign.words("نوێترین", "Recent", "الأخيرة"));
        TextView second = (TextView) segments.getChildAt(1);
        second.setText(tab.equals("apps")
                ? CloneDesign.words("دانەمەزراو", "Not installed", "غير المثبتة")
                : CloneDesign.words("بوخچەکان", "Folders", "المجلدات"));
        for (int i = 0; i < 2; i++) {
            // Parsed as (i == 1) == packages, so the second segment is highlighted when packages
            // is true and the first when it is false.
            segments.getChildAt(i).setBackground(shape(i == 1 == packages ? Color.WHITE : Color.TRANSPARENT, 12));
        }
    }

    /**
     * Strips one trailing slash, then keeps the last path part: "DCIM/Camera/" gives "Camera", and
     * both "" and "/" give "Other".
     */
    private String folderLabel(String folder) {
        if (folder.endsWith("/")) folder = folder.substring(0, folder.length() - 1);
        int slash = folder.lastIndexOf('/');
        return folder.isEmpty() ? "Other" : folder.substring(slash + 1);
    }

    private List<Entry> visible() { return shownEntries; }
    /**
     * Returns an empty list for a label the last rebuild did not produce, so a stale heading draws
     * a count of zero.
     */
    private List<Entry> members(String label) {
        List<Entry> found = groupedEntries.get(label);
        return found == null ? Collections.emptyList() : found;
    }

    /** Group heading with a collapse toggle and a select-all check. */
    private View section(String label) {
        List<Entry> members = members(label);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(16), dp(4), dp(10));
        TextView heading = text((collapsed.contains(label) ? "⌄" : "⌃") + "  " + label
                + " (" + members.size() + ")", 17, INK, true);
        row.addView(heading, new LayoutParams(0, dp(40), 1));
        heading.setOnClickListener(v -> {
            // Set.add returns false when the label is already collapsed, so the same tap either
            // collapses or expands the group.
            if (!collapsed.add(label)) collapsed.remove(label);
            rebuild();
        });
        // A group counts as all selected only when it has members and every key is in the
        // selection; an empty group shows the unchecked mark.
        boolean all = !members.isEmpty();
        for (Entry entry : members) all &= selected.containsKey(entry.key());
        TextView check = text(all ? "●" : "○", 27, all ? BLUE : -3815476, false);
        check.setGravity(Gravity.CENTER);
        check.setContentDescription("Select all " + label);
        row.addView(check, new LayoutParams(dp(48), dp(48)));
        // Select-all is disabled while loading because the group may still grow, and a click would
        // miss the rest.
        check.setEnabled(!loading);
        check.setAlpha(loading ? 0.4f : 1f);
        // The state is captured when the heading is drawn. A click deselects the whole group if it
        // was fully selected then, and otherwise adds every member.
        final boolean fullySelected = all;
        check.setOnClickListener(v -> {
            for (Entry entry : members) {
                if (fullySelected) selected.remove(entry.key());
                else selected.put(entry.key(), entry);
            }
            rebuild();
        });
        return row;
    }
    /**
     * Draws one cell of the four-column app and package grid; cells are built fresh on each
     * getView call and not recycled.
     */
    private View cell(Entry entry) {
        boolean checked = selected.containsKey(entry.key());
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(dp(4), dp(6), dp(4), 0);
        cell.setBackground(shape(checked ? -1380097 : Color.TRANSPARENT, 12));
        FrameLayout iconHolder = new FrameLayout(activity);
        cell.addView(iconHolder, new LayoutParams(dp(58), dp(58)));
        ImageView icon = new ImageView(activity);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconHolder.addView(icon, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Package files get the generic app icon first. The real icon is read only for .apk files
        // with a file URI, because packageIcon() parses the archive by path.
        if (entry.app == null && PickerFiles.packageFile(entry.name)) {
            icon.setImageResource(android.R.drawable.sym_def_app_icon);
            // Archive icons can only be read from a plain file path.
            if (PickerFiles.extension(entry.name).equals("apk")
                    && "file".equals(entry.uri.getScheme())) packageIcon(entry, icon);
        } else if (entry.app != null) {
            icon.setImageResource(android.R.drawable.sym_def_app_icon);
            packageIcon(entry, icon);
        } else {
            icon.setImageResource(entry.mime.startsWith("video/") ? android.R.drawable.ic_media_play
                    : entry.mime.startsWith("image/") ? android.R.drawable.ic_menu_gallery
                    : entry.mime.startsWith("audio/") ? android.R.drawable.ic_media_ff
                    : android.R.drawable.ic_menu_save);
        }
        // Image and video entries also request a thumbnail, which replaces the type icon once
        // loaded; installed apps never request one.
        if (entry.app == null && (entry.mime.startsWith("image/") || entry.mime.startsWith("video/")))
            thumbnail(entry, icon);
        if (checked) {
            TextView tick = text("✓", 13, Color.WHITE, true);
            tick.setGravity(Gravity.CENTER);
            tick.setBackground(shape(BLUE, 20));
            iconHolder.addView(tick, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.TOP | Gravity.RIGHT));
        }
        TextView name = text(entry.name, 12, INK, true);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, dp(9), 0, dp(3));
        cell.addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView size = text(TransferStats.size(entry.size), 11, DIM, false);
        size.setGravity(Gravity.CENTER);
        cell.addView(size);
        // The description carries the name, size text and selection state, so screen readers
        // announce the cell without relying on the tick.
        cell.setContentDescription(entry.name + ", " + size.getText()
                + ", " + (checked ? "selected" : "not selected"));
        cell.setFocusable(true);
        cell.setOnClickListener(v -> toggle(entry));
        return cell;
    }

    /**
     * Flips one entry in or out of the selection, then rebuilds so headers, ticks and the footer
     * count follow.
     */
    private void toggle(Entry entry) {
        if (selected.containsKey(entry.key())) selected.remove(entry.key());
        else selected.put(entry.key(), entry);
        rebuild();
    }

    /** A row of three media tiles, reused while scrolling. */
    private final class MediaGrid extends LinearLayout {
        /**
         * Always three tiles; bind() hides those past the end of a short last row.
         */
        final MediaTile[] tiles = new MediaTile[3];

        MediaGrid() {
            super(activity);
            setPadding(dp(2), dp(5), dp(2), dp(10));
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = new MediaTile();
                // Each tile takes a third of the screen width after 36 dp of padding, but at least
                // 96 dp. At 1080 px and density 3 that is (1080 - 108) / 3 = 324 px, above the 288
                // px minimum.
                addView(tiles[i], new LayoutParams(0,
                        Math.max(dp(96), (getResources().getDisplayMetrics().widthPixels - dp(36)) / 3), 1));
            }
        }
    }

    /**
     * A recycled photo or video tile; entry is whatever was last bound, and a click toggles it.
     */
    private final class MediaTile extends FrameLayout {
        final ImageView image;
        final TextView tick;
        Entry entry;

        MediaTile() {
            super(activity);
            setPadding(dp(2), dp(2), dp(2), dp(2));
            image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(shape(-1118482, 8));
            image.setClipToOutline(true);
            addView(image, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            tick = text("○", 26, Color.WHITE, true);
            tick.setGravity(Gravity.CENTER);
            LayoutParams params = new LayoutParams(dp(28), dp(28), Gravity.TOP | Gravity.RIGHT);
            params.setMargins(0, dp(4), dp(4), 0);
            addView(tick, params);
            setOnClickListener(v -> { if (entry != null) toggle(entry); });
        }

        /**
         * Binding null hides the tile and clears its image and tag, so a late thumbnail cannot
         * land on it. For an entry, the old image is cleared only when the tag names a different
         * thumbnail, so rebinding the same item does not blink.
         */
        void bind(Entry value) {
            entry = value;
            if (entry == null) {
                setVisibility(INVISIBLE);
                image.setTag(null);
                image.setImageDrawable(null);
                return;
            }
            setVisibility(VISIBLE);
            String key = thumbnailKey(entry);
            if (!key.equals(image.getTag())) image.setImageDrawable(null);
            image.setTag(key);
            // During a fling only the tag is set. The idle refresh from the scroll listener binds
            // the tile again and fetches the thumbnail then.
            if (!flinging) thumbnail(entry, image);
            boolean checked = selected.containsKey(entry.key());
            tick.setText(checked ? "✓" : "○");
            tick.setTextSize(checked ? 16 : 26);
            tick.setBackground(checked ? shape(BLUE, 20) : null);
            setContentDescription(entry.name + (checked ? ", selected" : ""));
        }
    }

    /**
     * One folder in the Folders view, holding the matching entries in that folder.
     */
    private static final class FolderRow {
        final String folder;
        final List<Entry> entries;
        FolderRow(String folder, List<Entry> entries) { this.folder = folder; this.entries = entries; }
    }

    /**
     * Wraps a subfolder of the storage browser so the adapter can tell it apart from entry rows.
     */
    private static final class StorageFolder {
        final File file;
        StorageFolder(File file) { this.file = file; }
    }

    /**
     * An empty collection is never all selected, so a select-all control over nothing shows
     * unchecked, and a click on it adds nothing.
     */
    private boolean allSelected(Collection<Entry> values) {
        if (values.isEmpty()) return false;
        for (Entry entry : values) if (!selected.containsKey(entry.key())) return false;
        return true;
    }

    private boolean someSelected(Collection<Entry> values) {
        for (Entry entry : values) if (selected.containsKey(entry.key())) return true;
        return false;
    }

    /**
     * Adds a three-state check (all, some, none). A click deselects everything when all were
     * chosen and otherwise selects every value; the state is captured when the check is drawn.
     */
    private void addSelection(LinearLayout row, List<Entry> values, String label, boolean enabled) {
        boolean all = allSelected(values), some = someSelected(values);
        TextView check = text(all ? "●" : some ? "−" : "○", 27,
                some ? BLUE : -4209715, false);
        check.setGravity(Gravity.CENTER);
        check.setContentDescription(label + (all ? ", selected" : some ? ", partly selected" : ""));
        row.addView(check, new LayoutParams(dp(48), dp(48)));
        check.setEnabled(enabled);
        check.setAlpha(enabled ? 1f : 0.4f);
        check.setOnClickListener(v -> {
            for (Entry entry : values) {
                if (all) selected.remove(entry.key());
                else selected.put(entry.key(), entry);
            }
            rebuild();
        });
    }

    /**
     * Heading of the Folders view. Its select-all covers every entry that passed the filters,
     * which is every entry in the folder rows below it.
     */
    private View folderHeading() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(8), 0, dp(6));
        row.addView(text("Folders", 17, INK, true), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(text("Select all", 13, BLUE, true));
        addSelection(row, visible(), "Select all folders", !loading);
        return row;
    }

    /**
     * Draws one folder: the first entry as a preview on media tabs, a plain folder tile otherwise.
     * Tapping the row opens the folder by setting folderFilter.
     */
    private View folderCell(FolderRow folder) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(10), dp(8), dp(10));
        if (media()) {
            ImageView preview = new ImageView(activity);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(preview, new LayoutParams(dp(64), dp(64)));
            // Folder lists are created only when an entry is added to them, so get(0) always
            // exists.
            thumbnail(folder.entries.get(0), preview);
        } else row.addView(hubIcon("▰", -2317263, 52), new LayoutParams(dp(52), dp(52)));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(VERTICAL);
        text.setPadding(dp(14), 0, 0, 0);
        row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        text.addView(text(folderLabel(folder.folder), 16, INK, true));
        text.addView(text(folder.entries.size() + " items", 13, DIM, false));
        addSelection(row, folder.entries, "Select folder " + folderLabel(folder.folder), !loading);
        TextView chevron = text("›", 26, DIM, false);
        chevron.setGravity(Gravity.CENTER);
        row.addView(chevron, new LayoutParams(dp(28), dp(48)));
        // Opening a folder rebuilds without reloading, because folderFilter only narrows entries
        // already loaded.
        row.setOnClickListener(v -> { folderFilter = folder.folder; collapsed.clear(); rebuild(); });
        return row;
    }

    /**
     * Draws one list row for audio or files: a colored badge with the extension or a note symbol,
     * optional album art over it, the name or song title, and a detail line.
     */
    private View fileRow(Entry entry) {
        boolean audio = tab.equals("audio");
        boolean checked = selected.containsKey(entry.key());
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(12), dp(2), dp(12));
        row.setBackground(shape(checked ? -1380097 : Color.TRANSPARENT, 12));
        String extension = PickerFiles.extension(entry.name).toUpperCase(Locale.ROOT);
        // Extensions longer than five characters, or missing ones, become FILE: "report.pdf" shows
        // PDF and "save.backup" shows FILE.
        if (extension.length() > 5 || extension.isEmpty()) extension = "FILE";
        // Audio uses one color for every row. Otherwise PDF, and extensions starting with XL, get
        // their own colors, and the rest share one.
        int color = audio ? -10192470 : extension.equals("PDF") ? -2529179
                : extension.startsWith("XL") ? -11756168 : -10453074;
        FrameLayout thumb = new FrameLayout(activity);
        row.addView(thumb, new LayoutParams(dp(52), dp(52)));
        TextView icon = hubIcon(audio ? "♪" : extension, color, 52);
        icon.setTextSize(audio ? 27 : 12);
        thumb.addView(icon, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Album art is layered over the badge and appears only once loaded, so entries whose art
        // is missing or fails keep the note badge.
        if (audio && entry.albumId > 0) {
            ImageView art = new ImageView(activity);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.setBackground(shape(Color.TRANSPARENT, 8));
            art.setClipToOutline(true);
            thumb.addView(art, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            albumArt(entry, art);
        }
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(VERTICAL);
        text.setPadding(dp(12), 0, dp(6), 0);
        row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Audio rows prefer the tag title when present; other rows always show the file name.
        TextView name = text(audio && !entry.title.isEmpty() ? entry.title : entry.name,
                15, INK, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name);
        String detail = TransferStats.size(entry.size);
        if (audio) {
            // Duration is in milliseconds. For 245000, 245000 / 60000 gives 4 minutes and 245 % 60
            // gives 5 seconds, shown as "4:05".
            if (entry.duration > 0) detail = entry.duration / 60_000 + ":"
                    + String.format(Locale.US, "%02d", entry.duration / 1000 % 60) + "  ·  " + detail;
            // An artist value of "<unknown>" is treated like an empty one and left out.
            if (!entry.artist.isEmpty() && !entry.artist.equals("<unknown>"))
                detail = entry.artist + "  ·  " + detail;
        } else if (!entry.folder.isEmpty()) detail = folderLabel(entry.folder) + "  ·  " + detail;
        TextView metadata = text(detail, 12, DIM, false);
        metadata.setMaxLines(2);
        metadata.setEllipsize(TextUtils.TruncateAt.END);
        metadata.setPadding(0, dp(5), 0, 0);
        text.addView(metadata);
        TextView check = text(checked ? "●" : "○", 26, checked ? BLUE : -3815476, false);
        check.setGravity(Gravity.CENTER);
        row.addView(check, new LayoutParams(dp(40), dp(48)));
        row.setContentDescription(entry.name + ", " + detail + (checked ? ", selected" : ""));
        row.setOnClickListener(v -> toggle(entry));
        return row;
    }

    /** Loads downsampled album art off the UI thread. */
    private void albumArt(Entry entry, ImageView target) {
        // Album art is cached per album id, so every track of one album shares one bitmap.
        String key = "album:" + entry.albumId;
        target.setTag(key);
        Bitmap cached = images.get(key);
        if (cached != null) { target.setImageBitmap(cached); return; }
        // While flinging, or once closed, no load starts. The tag is already set, so a later
        // redraw can try again.
        if (closed || flinging) return;
        try {
            thumbnails.execute(() -> {
                Bitmap bitmap = null;
                Uri uri = ContentUris.withAppendedId(
                        Uri.parse("content://media/external/audio/albumart"), entry.albumId);
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // The first pass reads only the dimensions. The stream is opened again for the
                    // real decode because the first one has been consumed.
                    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(input, null, bounds);
                    }
                    // Unreadable or empty art leaves the fallback badge.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    // Doubles the sample size until both sides fit in 320 px. A 1000 x 800 cover
                    // tries 1, then 2 (500 x 400), then 4 (250 x 200), and is decoded at a quarter
                    // of its size.
                    while (bounds.outWidth / options.inSampleSize > 320
                            || bounds.outHeight / options.inSampleSize > 320) options.inSampleSize *= 2;
                    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                        bitmap = BitmapFactory.decodeStream(input, null, options);
                    }
                } catch (Exception | OutOfMemoryError ignored) { /* Keep icon fallback. */ }
                if (bitmap == null || closed) return;
                Bitmap ready = bitmap;
                // The cache write and the view update run on the UI thread, and the bitmap is
                // applied only if the view's tag still names this album.
                activity.runOnUiThread(() -> {
                    if (closed) return;
                    images.put(key, ready);
                    if (key.equals(target.getTag())) target.setImageBitmap(ready);
                });
            });
        } catch (RejectedExecutionException ignored) { /* Picker closed; nothing to draw. */ }
    }

    /**
     * Draws a contact row with an initial-letter avatar, the name, and the number taken from the
     * contact label.
     */
    private View contactCell(Entry entry) {
        boolean checked = selected.containsKey(entry.key());
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(12), dp(10), dp(12));
        // The avatar uses the first code point rather than the first char, so a leading emoji or
        // other surrogate pair stays whole; an empty name shows "&".
        TextView avatar = text(entry.name.isEmpty() ? "&" :
                entry.name.substring(0, entry.name.offsetByCodePoints(0, 1)), 20, Color.WHITE, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(shape(-11156179, 40));
        row.addView(avatar, new LayoutParams(dp(48), dp(48)));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(VERTICAL);
        text.setPadding(dp(14), 0, dp(8), 0);
        row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView name = text(entry.name, 15, INK, false);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name);
        // The contact label holds the name, a newline, then the number; with no newline the row
        // shows "No number".
        int newline = entry.contact.label.indexOf('\n');
        String number = newline < 0 ? "No number" : entry.contact.label.substring(newline + 1);
        TextView detail = text(number, 13, DIM, false);
        detail.setPadding(0, dp(5), 0, 0);
        text.addView(detail);
        TextView check = text(checked ? "●" : "○", 26, checked ? BLUE : -3815476, false);
        row.addView(check, new LayoutParams(dp(32), dp(40)));
        row.setContentDescription(entry.name + ", " + number);
        row.setOnClickListener(v -> toggle(entry));
        return row;
    }

    /**
     * Counts loaded entries that match a category, for the hub badges. The hub's load publishes
     * nothing partway, so these read zero until that load finishes.
     */
    private int fileCount(String category) {
        int count = 0;
        for (Entry entry : entries) if (PickerFiles.matches(entry.name, entry.mime,
                entry.size, entry.path, category)) count++;
        return count;
    }

    /**
     * Opens a hub card by setting the category and reloading. Choosing Storage always starts at
     * the storage root.
     */
    private void openFileCategory(String category) {
        fileFilter = category; packages = false; folderFilter = null;
        if (category.equals("Storage")) storageDirectory = storageRoot;
        collapsed.clear(); load();
    }

    /**
     * Adds a rounded card to parent and returns it for the caller to fill.
     */
    private LinearLayout hubCard(LinearLayout parent) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(CloneDesign.surface(activity, Color.WHITE, CloneDesign.LINE, 20));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(12));
        parent.addView(card, params);
        return card;
    }

    /**
     * A colored square with a text glyph, used in place of image icons.
     */
    private TextView hubIcon(String label, int color, int size) {
        TextView icon = text(label, 22, Color.WHITE, true);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(shape(color, 8));
        icon.setMinWidth(dp(size)); icon.setMinHeight(dp(size));
        return icon;
    }

    /** Builds the file hub: WhatsApp, document categories, and quick links. */
    private View fileHub() {
        LinearLayout hub = new LinearLayout(activity);
        hub.setOrientation(VERTICAL);
        hub.setPadding(dp(2), dp(10), dp(2), dp(4));
        LinearLayout whatsapp = hubCard(hub);
        whatsapp.addView(text("WhatsApp Transfer", 15, INK, true));
        LinearLayout media = new LinearLayout(activity);
        LayoutParams mediaParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(72));
        mediaParams.setMargins(0, dp(12), 0, 0);
        whatsapp.addView(media, mediaParams);
        String[] names = {"Status", "Media"};
        int[] colors = {-16729964, -363181};
        for (int i = 0; i < 2; i++) {
            String category = names[i];
            LinearLayout cell = new LinearLayout(activity);
            cell.setGravity(Gravity.CENTER_VERTICAL);
            cell.setPadding(dp(6), 0, dp(6), 0);
            media.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            cell.addView(hubIcon(i == 0 ? "◌" : "▣", colors[i], 36), new LayoutParams(dp(36), dp(36)));
            LinearLayout labels = new LinearLayout(activity);
            labels.setOrientation(VERTICAL);
            labels.setPadding(dp(8), 0, 0, 0);
            cell.addView(labels, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            labels.addView(text(category, 13, INK, false));
            // The count is recomputed from the current entries each time the hub row is drawn.
            labels.addView(text(String.valueOf(fileCount(category)), 12, DIM, false));
            cell.setOnClickListener(v -> openFileCategory(category));
        }

        LinearLayout documents = hubCard(hub);
        documents.addView(text("Documents", 15, INK, true));
        String[] categories = {"ALL", "PDF", "EXCEL", "PPT", "TXT", "DOC", "WPS"};
        String[] labels = {"≡", "PDF", "X", "P", "T", "W", "W"};
        int[] documentColors = {-1198809, -1216432, -9978776, -1076914,
                -7569185, -10438443, -9001493};
        // Seven categories are laid out four per row: indices 0-3, then 4-6 plus one blank spacer
        // from the loop below.
        for (int row = 0; row < labels.length; row += 4) {
            LinearLayout grid = new LinearLayout(activity);
            LayoutParams gridParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(92));
            gridParams.setMargins(0, dp(10), 0, 0);
            documents.addView(grid, gridParams);
            for (int i = row; i < Math.min(row + 4, labels.length); i++) {
                String category = categories[i];
                LinearLayout cell = new LinearLayout(activity);
                cell.setOrientation(VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                grid.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                TextView icon = hubIcon(labels[i], documentColors[i], 42);
                if (labels[i].equals("PDF")) icon.setTextSize(13);
                cell.addView(icon, new LayoutParams(dp(42), dp(42)));
                TextView name = text(category, 12, DIM, true);
                name.setPadding(0, dp(8), 0, 0);
                cell.addView(name);
                cell.setOnClickListener(v -> openFileCategory(category));
            }
            // Pads a short row with weighted blank views, so its cells keep the same width as
            // those of a full row.
            for (int i = Math.min(row + 4, labels.length); i < row + 4; i++)
                grid.addView(new View(activity), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }

        // These cards pass their titles as category names, so "Zip", "Large Files" and "Storage"
        // are the strings loadDocuments(), PickerFiles.matches and storage() receive.
        fileHubLink(hub, "Zip", "zip, rar, iso, 7z", "▤", -12349975);
        fileHubLink(hub, "Large Files", "Larger than 50MB", "▰", -1398228);
        fileHubLink(hub, "Storage", "Browse phone folders and files", "▰", -10192470);
        return hub;
    }

    private void fileHubLink(LinearLayout parent, String category, String subtitle,
                             String icon, int color) {
        LinearLayout card = hubCard(parent);
        card.setOrientation(HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(hubIcon(icon, color, 40), new LayoutParams(dp(40), dp(40)));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(VERTICAL);
        text.setPadding(dp(12), 0, 0, 0);
        card.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        text.addView(text(category, 14, INK, false));
        text.addView(text(subtitle, 12, DIM, false));
        card.addView(text("›", 24, DIM, false));
        card.setOnClickListener(v -> openFileCategory(category));
    }

    /**
     * Selected installed apps that may be uninstalled. System apps, updated system apps and this
     * app itself are skipped, so the delete button hides when only those remain.
     */
    private List<Entry> uninstallSelection() {
        List<Entry> output = new ArrayList<>();
        for (Entry entry : selected.values()) {
            if (entry.app != null && !entry.app.packageName.equals(activity.getPackageName())
                    && (entry.app.flags & (ApplicationInfo.FLAG_SYSTEM
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) output.add(entry);
        }
        return output;
    }

    /**
     * Called by the host after an uninstall attempt. On success the app leaves both the selection
     * and the loaded list; a failure or a closed picker changes nothing.
     */
    void uninstallFinished(String packageName, boolean success) {
        if (closed || !success) return;
        // The same key Entry.key() gives an installed app.
        String selectionKey = "app:" + packageName;
        selected.remove(selectionKey);
        entries.removeIf(entry -> entry.app != null && entry.app.packageName.equals(packageName));
        rebuild();
    }

    /**
     * A canonical path gives the same folder reached through a symbolic link one key; when
     * resolving it fails, the absolute path is used.
     */
    private String storageKey(File file) {
        try { return file.getCanonicalPath(); } catch (IOException unused) { return file.getAbsolutePath(); }
    }

    /**
     * Subfolders whose names contain the search text; an empty query keeps all of them.
     */
    private List<File> visibleStorageFolders() {
        List<File> output = new ArrayList<>();
        for (File folder : storageFolders)
            if (folder.getName().toLowerCase(Locale.ROOT).contains(query)) output.add(folder);
        return output;
    }

    /**
     * Selected entries whose path lies inside folder. The trailing separator keeps "/a/b" from
     * matching "/a/bc".
     */
    private List<Entry> selectedBelow(File folder) {
        String prefix = storageKey(folder) + File.separator;
        List<Entry> output = new ArrayList<>();
        for (Entry entry : selected.values())
            if (!entry.path.isEmpty() && entry.path.startsWith(prefix)) output.add(entry);
        return output;
    }

    /**
     * Returns the known full file list of a storage folder, or null when it is unknown. A direct
     * cache hit wins. Otherwise a cached ancestor's list is filtered by prefix, so after "/x/DCIM"
     * is selected, "/x/DCIM/Camera" is known too.
     */
    private List<Entry> storageMembers(File folder) {
        String key = storageKey(folder);
        String prefix = key + File.separator;
        List<Entry> direct = folderContents.get(key);
        if (direct != null) return direct;
        for (Map.Entry<String, List<Entry>> cached : folderContents.entrySet()) {
            if (key.startsWith(cached.getKey() + File.separator)) {
                List<Entry> nested = new ArrayList<>();
                for (Entry entry : cached.getValue())
                    if (entry.path.startsWith(prefix)) nested.add(entry);
                return nested;
            }
        }
        return null;
    }

    /**
     * Heading of the storage browser: the path relative to the root, a link up a level, a refresh
     * button, and select-all for the visible folders and files.
     */
    private View storageHeading() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(VERTICAL);
        row.setPadding(dp(8), dp(6), 0, dp(10));
        // The root path and its slash are stripped, so "<root>/Download/Docs" shows as
        // "Download/Docs".
        TextView path = text(storageDirectory.equals(storageRoot) ? "Phone storage"
                : storageDirectory.getAbsolutePath().replace(storageRoot.getAbsolutePath() + "/", ""),
                14, INK, true);
        path.setMaxLines(2);
        row.addView(path);
        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(actions, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        TextView up = text(storageDirectory.equals(storageRoot) ? "← Files" : "↑ Parent folder",
                14, BLUE, true);
        actions.addView(up, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        up.setGravity(Gravity.CENTER_VERTICAL);
        // At the root, "up" leaves storage for the hub by clearing the category; deeper down it
        // moves to the parent folder. Both reload.
        up.setOnClickListener(v -> {
            if (storageDirectory.equals(storageRoot)) fileFilter = "";
            else storageDirectory = storageDirectory.getParentFile();
            load();
        });
        TextView refresh = text("↻", 23, BLUE, true);
        refresh.setGravity(Gravity.CENTER);
        refresh.setContentDescription("Refresh storage");
        actions.addView(refresh, new LayoutParams(dp(42), LayoutParams.MATCH_PARENT));
        refresh.setOnClickListener(v -> reload());
        TextView selectAll = text("Select all", 13, BLUE, true);
        selectAll.setGravity(Gravity.CENTER);
        actions.addView(selectAll, new LayoutParams(dp(86), LayoutParams.MATCH_PARENT));
        // Select-all needs file access and no running load or folder expansion, because it works
        // on paths on disk.
        selectAll.setEnabled(!loading && !selectingFolders && fileAccess());
        selectAll.setAlpha(selectAll.isEnabled() ? 1f : 0.4f);
        // Targets are the subfolders matching the search plus the shown entries that have file
        // URIs. selectStorage() expands the folders, or clears them all when everything is already
        // chosen.
        selectAll.setOnClickListener(v -> {
            List<File> targets = visibleStorageFolders();
            for (Entry entry : visible()) if ("file".equals(entry.uri.getScheme()))
                targets.add(new File(entry.uri.getPath()));
            selectStorage(targets);
        });
        return row;
    }

    /**
     * Draws one subfolder with a three-state check: "all" only when its full file list is known
     * and selected, "some" when any selected file lies beneath it.
     */
    private View storageFolderCell(File folder) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(12), 0, dp(12));
        row.addView(hubIcon("▰", -2317263, 52), new LayoutParams(dp(52), dp(52)));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(VERTICAL);
        text.setPadding(dp(12), 0, dp(4), 0);
        row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView name = text(folder.getName(), 15, INK, true);
        name.setMaxLines(2);
        text.addView(name);
        text.addView(text("Folder", 12, DIM, false));
        List<Entry> known = storageMembers(folder);
        boolean all = known != null && allSelected(known);
        boolean some = !selectedBelow(folder).isEmpty();
        TextView check = text(all ? "●" : some ? "−" : "○", 27,
                some ? BLUE : -4209715, false);
        check.setGravity(Gravity.CENTER);
        check.setContentDescription("Select folder " + folder.getName()
                + (all ? ", selected" : some ? ", partly selected" : ""));
        row.addView(check, new LayoutParams(dp(48), dp(48)));
        // The check is disabled while another folder expansion runs.
        check.setEnabled(!selectingFolders);
        // A fully selected folder is cleared straight from its known list; otherwise
        // selectStorage() expands it on the worker.
        check.setOnClickListener(v -> {
            if (all) { for (Entry entry : known) selected.remove(entry.key()); rebuild(); }
            else selectStorage(Collections.singletonList(folder));
        });
        TextView chevron = text("›", 26, DIM, false);
        chevron.setGravity(Gravity.CENTER);
        row.addView(chevron, new LayoutParams(dp(28), dp(48)));
        // Tapping the row enters the folder, which reloads the listing.
        row.setOnClickListener(v -> {
            storageDirectory = folder; collapsed.clear(); load();
        });
        return row;
    }

    /** Selects the given files and folders; folders are expanded on a cancellable worker. */
    private void selectStorage(Collection<File> targets) {
        // Only one expansion runs at a time, and an empty target list does nothing.
        if (selectingFolders || targets.isEmpty()) return;
        // Without file access the host is asked for the files permission, and the selection does
        // not change.
        if (!fileAccess()) { actions.permission("files"); return; }
        List<Entry> known = new ArrayList<>();
        for (File target : targets) {
            // Plain files become entries directly. If any folder's contents are unknown, the known
            // list is emptied, so the all-selected test below fails and the full expansion runs.
            if (!target.isDirectory()) { known.add(fileEntry(target)); continue; }
            List<Entry> match = storageMembers(target);
            if (match == null) { known.clear(); break; }
            known.addAll(match);
        }
        // When every target is already chosen, the call acts as a toggle and removes them without
        // touching the disk.
        if (allSelected(known)) {
            for (Entry entry : known) selected.remove(entry.key());
            rebuild();
            return;
        }
        // The worker gets its own copy of the targets and an operation number. Cancelling or
        // closing bumps folderGeneration, which makes checkFolderSelection() throw at the next
        // check.
        List<File> snapshot = new ArrayList<>(targets);
        int operation = ++folderGeneration;
        selectingFolders = true;
        rebuild();
        folderTask = folderLoader.submit(() -> {
            try {
                int[] collected = {0};
                // Collects files under the targets in batches. The running count stops collection
                // with an IOException once more than 10,000 files are found, and that message
                // reaches the toast because it starts with "Too many".
                List<File> files = StorageFiles.collect(storageRoot, snapshot,
                        () -> checkFolderSelection(operation), batch -> {
                    collected[0] += batch.size();
                    if (collected[0] > 10_000) throw new IOException(
                            "Too many files. Select fewer than 10,000 files.");
                });
                List<Entry> resolved = new ArrayList<>();
                for (File file : files) {
                    checkFolderSelection(operation);
                    resolved.add(fileEntry(file));
                }
                activity.runOnUiThread(() -> {
                    // A cancelled or superseded expansion publishes nothing.
                    if (closed || operation != folderGeneration) return;
                    selectingFolders = false;
                    // The limit also applies to the merged selection: with 9,000 items chosen and
                    // 2,000 new files, the total of 11,000 rejects the whole batch, and nothing is
                    // added.
                    Set<String> keys = new HashSet<>(selected.keySet());
                    for (Entry entry : resolved) keys.add(entry.key());
                    if (keys.size() > 10_000) {
                        Toast.makeText(activity, "Too many items. Select fewer than 10,000 items.",
                                Toast.LENGTH_LONG).show();
                        rebuild();
                        return;
                    }
                    for (Entry entry : resolved) selected.put(entry.key(), entry);
                    // Each expanded folder's files are recorded in folderContents, so its check
                    // shows as fully selected and can later be cleared without a new scan.
                    for (File target : snapshot) {
                        if (!target.isDirectory()) continue;
                        String prefix = storageKey(target) + File.separator;
                        List<Entry> members = new ArrayList<>();
                        for (Entry entry : resolved)
                            if (entry.path.startsWith(prefix)) members.add(entry);
                        folderContents.put(storageKey(target), members);
                    }
                    // An empty result still records the folders but tells the user nothing
                    // readable was found.
                    if (resolved.isEmpty()) Toast.makeText(activity,
                            "No readable files in these folders", Toast.LENGTH_SHORT).show();
                    rebuild();
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (closed || operation != folderGeneration) return;
                    selectingFolders = false;
                    // Only the file-count message is shown as it stands; any other failure gets a
                    // generic retry text.
                    String message = e.getMessage() != null && e.getMessage().startsWith("Too many")
                            ? e.getMessage() : "Unable to select folder. Check file access and retry.";
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    rebuild();
                });
            }
        });
    }

    /**
     * Signals cancel, close and thread interrupt alike as an IOException, so the worker's one
     * catch block handles them.
     */
    private void checkFolderSelection(int operation) throws IOException {
        if (closed || operation != folderGeneration || Thread.currentThread().isInterrupted())
            throw new IOException("Cancelled");
    }

    /**
     * Refreshes the header delete button, the footer count and the Continue button from the
     * selection and the folder-expansion state.
     */
    private void updateSelection() {
        uninstall.setVisibility(tab.equals("apps") && !packages
                && !uninstallSelection().isEmpty() ? VISIBLE : GONE);
        // While folders expand, the count label turns into a cancel control in the accent color.
        count.setText(selectingFolders ? CloneDesign.words(
                "هەڵبژاردنی فایل… ڕاگرتن", "Selecting files… Cancel",
                "اختيار الملفات… إلغاء")
                : selected.size() + CloneDesign.words(" دانە هەڵبژێردراوە",
                " items selected", " عنصر محدد"));
        count.setTextColor(selectingFolders ? BLUE : INK);
        // Cancelling bumps folderGeneration so any pending result is ignored, and it interrupts
        // the worker.
        count.setOnClickListener(selectingFolders ? v -> {
            folderGeneration++;
            if (folderTask != null) folderTask.cancel(true);
            selectingFolders = false;
            rebuild();
        } : null);
        next.setEnabled(!selected.isEmpty() && !selectingFolders);
        next.setAlpha(next.isEnabled() ? 1f : 0.55f);
    }

    /**
     * Refreshes the controls on the UI thread, then builds the row list on rowBuilder from
     * snapshots of every field it reads, so the worker never reads live state. A result applies
     * only if no newer rebuild started and the picker is still open.
     */
    private void rebuild() {
        if (closed) return;
        updateSegments();
        updateSelection();
        // The new generation makes the previous build stop at its next check, and cancel(true)
        // also interrupts it.
        final int operation = ++rowGeneration;
        if (rowTask != null) rowTask.cancel(true);
        final List<Entry> allSnapshot = new ArrayList<>(entries);
        final List<File> folderSnapshot = new ArrayList<>(storageFolders);
        final Set<String> collapsedSnapshot = new HashSet<>(collapsed);
        final String tabSnapshot = tab, querySnapshot = query, fileSnapshot = fileFilter,
                folderFilterSnapshot = folderFilter, messageSnapshot = loadMessage;
        final boolean packagesSnapshot = packages, mediaSnapshot = media(),
                storageSnapshot = storage(), foldersSnapshot = folderCapable(),
                loadingSnapshot = loading, failedSnapshot = loadFailed,
                restrictedSnapshot = restrictedAccess,
                filesRowsSnapshot = tab.equals("files") || tab.equals("apps") && packages,
                accessGranted = fileAccess();
        // The empty view text is set now; it shows only if the result has no rows.
        String stateMessage = loadingSnapshot ? "Loading…" : messageSnapshot.isEmpty()
                ? "No matching items" : messageSnapshot;
        empty.setText(stateMessage);
        rowTask = rowBuilder.submit(() -> {
            List<Entry> matches = new ArrayList<>();
            LinkedHashMap<String, List<Entry>> built = new LinkedHashMap<>();
            // Midnight today and midnight yesterday in the device time zone. A photo dated after
            // today's midnight is grouped as Today, one between the two as Yesterday, and older
            // ones under their yyyy-MM-dd date.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0); calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0);
            long today = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            long yesterday = calendar.getTimeInMillis();
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            for (Entry entry : allSnapshot) {
                // Checked per entry, so a long list stops soon after the build is superseded.
                if (closed || operation != rowGeneration || Thread.currentThread().isInterrupted())
                    return;
                // Contacts are searched by their label, which holds name and number; other entries
                // by name, title, artist and folder name together.
                if (!querySnapshot.isEmpty()) {
                    String haystack = entry.contact != null ? entry.contact.label
                            : entry.name + " " + entry.title + " " + entry.artist + " "
                                    + folderLabel(entry.folder);
                    if (!haystack.toLowerCase(Locale.ROOT).contains(querySnapshot)) continue;
                }
                // Inside an opened folder, only entries whose folder string equals it exactly
                // pass.
                if (foldersSnapshot && folderFilterSnapshot != null
                        && !entry.folder.equals(folderFilterSnapshot)) continue;
                // A chosen files category keeps only entries PickerFiles.matches accepts for it;
                // the hub and the storage browser skip this test.
                if (tabSnapshot.equals("files") && !fileSnapshot.isEmpty() && !storageSnapshot
                        && !PickerFiles.matches(entry.name, entry.mime, entry.size,
                                entry.path, fileSnapshot)) continue;
                matches.add(entry);
                // Chooses the group label for the view. Contacts share one group, and apps split
                // into New and Apps or all fall under Not Installed. Folder mode groups by folder
                // name, and media groups by day. Files use the category, or "Files" on the hub,
                // and audio falls through to "Music".
                String groupLabel = tabSnapshot.equals("contacts") ? "Contacts"
                        : tabSnapshot.equals("apps") ? packagesSnapshot ? "Not Installed"
                        : entry.recent ? "New" : "Apps"
                        : foldersSnapshot && packagesSnapshot ? folderLabel(entry.folder)
                        : mediaSnapshot ? entry.date >= today ? "Today"
                        : entry.date >= yesterday ? "Yesterday"
                        : day.format(new Date(entry.date)) : tabSnapshot.equals("files")
                        ? fileSnapshot.isEmpty() ? "Files" : fileSnapshot : "Music";
                // LinkedHashMap keeps groups in the order their first entry appeared, which
                // follows the loader's sort order.
                built.computeIfAbsent(groupLabel, ignored -> new ArrayList<>()).add(entry);
            }
            List<Object> nextRows = new ArrayList<>();
            // The access banner appears after any denied load. On the files and package views it
            // also appears whenever full file access is missing, even when some results were
            // found.
            if (restrictedSnapshot || filesRowsSnapshot && !accessGranted)
                nextRows.add(Notice.ACCESS);
            // On those list views an inline "Finding files" row shows during loading, above any
            // partial results.
            if (loadingSnapshot && (filesRowsSnapshot || foldersSnapshot && packagesSnapshot))
                nextRows.add(Notice.LOADING);
            boolean hasStorage = false;
            // The hub, the storage browser and the folder list replace the grouped layout; every
            // other view goes through the per-group loop.
            if (tabSnapshot.equals("files") && fileSnapshot.isEmpty()) nextRows.add(Notice.HUB);
            else if (storageSnapshot) {
                nextRows.add(Notice.STORAGE);
                for (File folder : folderSnapshot) {
                    if (folder.getName().toLowerCase(Locale.ROOT).contains(querySnapshot)) {
                        nextRows.add(new StorageFolder(folder)); hasStorage = true;
                    }
                }
                nextRows.addAll(matches);
            } else if (foldersSnapshot && packagesSnapshot && folderFilterSnapshot == null) {
                nextRows.add(Notice.FOLDERS);
                LinkedHashMap<String, List<Entry>> grouped = new LinkedHashMap<>();
                for (Entry entry : matches) grouped.computeIfAbsent(entry.folder,
                        ignored -> new ArrayList<>()).add(entry);
                for (Map.Entry<String, List<Entry>> folder : grouped.entrySet())
                    nextRows.add(new FolderRow(folder.getKey(), folder.getValue()));
            } else for (Map.Entry<String, List<Entry>> group : built.entrySet()) {
                if (closed || operation != rowGeneration
                        || Thread.currentThread().isInterrupted()) return;
                String label = group.getKey();
                nextRows.add(label);
                // A collapsed group keeps its heading but adds no member rows.
                if (collapsedSnapshot.contains(label)) continue;
                // The app bundle note sits under the Apps heading only.
                if (label.equals("Apps")) nextRows.add(Notice.APP_BUNDLE);
                List<Entry> row = null;
                String currentLetter = "";
                for (Entry entry : group.getValue()) {
                    if (entry.contact != null) {
                        // A contact heading is added each time the uppercased first code point
                        // differs from the previous contact's; an empty name uses "#".
                        String letter = entry.name.isEmpty() ? "#" : entry.name.substring(
                                0, entry.name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
                        if (!letter.equals(currentLetter)) {
                            nextRows.add(new ContactHeading(letter));
                            currentLetter = letter;
                        }
                        nextRows.add(entry);
                    } else if (tabSnapshot.equals("audio") || tabSnapshot.equals("files")) {
                        nextRows.add(entry);
                    } else {
                        // Photos and videos are packed three to a row and apps four to a row. A
                        // new row list starts when the current one fills, so seven apps give rows
                        // of 4 and 3.
                        int columns = mediaSnapshot ? 3 : 4;
                        if (row == null || row.size() == columns) {
                            row = new ArrayList<>();
                            nextRows.add(row);
                        }
                        row.add(entry);
                    }
                }
            }
            // A failed load ends with a retry row, even when partial results remain above it.
            if (!loadingSnapshot && failedSnapshot) nextRows.add(Notice.RETRY);
            // The files and package views add an EMPTY message when a finished load matched
            // nothing. The hub never gets one, and the storage browser does not when it lists
            // subfolders.
            if (filesRowsSnapshot && !loadingSnapshot && !failedSnapshot && matches.isEmpty()
                    && (!storageSnapshot || !hasStorage) && (!fileSnapshot.isEmpty()
                    || tabSnapshot.equals("apps"))) nextRows.add(Notice.EMPTY);
            // Folder mode on media and music also shows EMPTY when nothing matched.
            if (!filesRowsSnapshot && foldersSnapshot && packagesSnapshot && !loadingSnapshot
                    && !failedSnapshot && !restrictedSnapshot && matches.isEmpty())
                nextRows.add(Notice.EMPTY);
            // Files and package views always end with a link to the host's file browser.
            if (filesRowsSnapshot) nextRows.add(Notice.BROWSE);
            activity.runOnUiThread(() -> {
                // Applies only if this is still the newest build. The shown entries, the groups
                // and the rows are swapped together, so headings and rows agree.
                if (closed || operation != rowGeneration) return;
                shownEntries = matches;
                groupedEntries = built;
                rows.clear();
                rows.addAll(nextRows);
                adapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Unwinds one level inside the picker and reports whether it did. It tries a storage subfolder
     * first, then an opened folder, then the files category. It returns false when nothing is
     * left, and the caller then leaves the picker.
     */
    boolean back() {
        if (storage() && !storageDirectory.equals(storageRoot)) {
            storageDirectory = storageDirectory.getParentFile();
            load();
            return true;
        }
        if (folderFilter != null) { folderFilter = null; rebuild(); return true; }
        if (!fileFilter.isEmpty()) { fileFilter = ""; packages = false; load(); return true; }
        return false;
    }
    /**
     * Returns a copy, so the caller's list does not change with later picks.
     */
    List<Entry> selection() { return new ArrayList<>(selected.values()); }

    /**
     * Drops the caches for the current view before loading, so the files tab queries and scans
     * again and the package list is rebuilt; other tabs have no cache and just load.
     */
    void reload() {
        if (tab.equals("files")) { documentCache.clear(); folderContents.clear(); }
        if (tab.equals("apps") && packages) packageCache = null;
        load();
    }

    /**
     * On Android 11 and later the all-files-access grant is checked; earlier versions check the
     * plain storage read permission.
     */
    private boolean fileAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.isExternalStorageManager()
                : activity.checkSelfPermission(
                        "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Throws when closed, superseded by a newer load, or interrupted; load() treats the exception
     * as a silent stop when the load is stale.
     */
    private void checkLoad(int operation) throws IOException {
        if (closed || generation != operation || Thread.currentThread().isInterrupted())
            throw new IOException("Cancelled");
    }

    /**
     * Builds an entry from a file on disk: file URI, canonical path, parent folder, length and
     * modified time. The MIME type is guessed from the extension, or set to octet-stream when
     * unknown.
     */
    private Entry fileEntry(File file) {
        Entry entry = new Entry();
        entry.uri = Uri.fromFile(file); entry.name = file.getName();
        entry.path = storageKey(file); entry.folder = file.getParent();
        entry.size = file.length(); entry.date = file.lastModified();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(PickerFiles.extension(entry.name));
        entry.mime = mime == null ? "application/octet-stream" : mime;
        return entry;
    }

    /** Publishes partial results to the list, at most every 150 ms within one load. */
    private void publishPackages(int operation, Collection<Entry> snapshotItems) {
        long now = SystemClock.elapsedRealtime();
        // Calls at 0, 100 and 180 ms within one load publish at 0 and 180. A call from a new load
        // always passes, because its number differs.
        if (packageProgressGeneration == operation && now - packageProgressTime < 150) return;
        packageProgressGeneration = operation;
        packageProgressTime = now;
        List<Entry> snapshot = new ArrayList<>(snapshotItems);
        activity.runOnUiThread(() -> {
            if (closed || generation != operation) return;
            entries.clear();
            entries.addAll(snapshot);
            rebuild();
        });
    }

    /**
     * Finds package files through the media index, newest first. It puts entries into output by
     * key, so later scans update them instead of duplicating them.
     */
    private void indexedPackages(int operation, CancellationSignal cancellation,
                                 Map<String, Entry> output) throws Exception {
        Uri collection = MediaStore.Files.getContentUri("external");
        String[] columns = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.DATA};
        String filter = "(" + MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ? OR "
                + MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ? OR "
                + MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ? OR "
                + MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ? OR "
                + MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?)";
        // SQL LIKE suffix patterns for the package file types; PickerFiles.packageFile checks each
        // name again.
        String[] arguments = {"%.apk", "%.apks", "%.xapk", "%.apkm", "%.rbapp"};
        boolean accessGranted = fileAccess();
        long lastPublish = System.currentTimeMillis();
        try (Cursor cursor = activity.getContentResolver().query(collection, columns, filter, arguments,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC", cancellation)) {
            while (cursor != null && cursor.moveToNext()) {
                checkLoad(operation);
                String name = cursor.isNull(1) ? "" : cursor.getString(1);
                if (!PickerFiles.packageFile(name)) continue;
                String path = cursor.isNull(5) ? "" : cursor.getString(5);
                // With file access, an entry needs a readable file on disk, so rows without a path
                // are skipped. Without access, the content URI is used, and the path is kept only
                // as data.
                if (accessGranted && path.isEmpty()) continue;
                Entry entry;
                if (accessGranted && !path.isEmpty()) {
                    File file = new File(path);
                    if (!file.isFile() || !file.canRead()
                            || !PickerFiles.packageFile(file.getName())) continue;
                    entry = fileEntry(file);
                } else {
                    entry = new Entry();
                    entry.uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                    entry.path = path;
                    entry.name = name;
                    entry.mime = cursor.isNull(2) ? "application/octet-stream" : cursor.getString(2);
                    entry.size = cursor.isNull(3) ? -1 : cursor.getLong(3);
                    // DATE_MODIFIED is in seconds; multiplying by 1000 gives the milliseconds the
                    // rest of the picker compares.
                    entry.date = cursor.isNull(4) ? 0 : cursor.getLong(4) * 1000;
                }
                output.put(entry.key(), entry);
                long now = System.currentTimeMillis();
                // The first find publishes at once so the list fills early; later finds publish at
                // most every 150 ms.
                if (output.size() == 1 || now - lastPublish >= 150) {
                    publishPackages(operation, output.values());
                    lastPublish = now;
                }
            }
        }
    }

    /**
     * Combines the media index with a storage scan when file access is granted. The scan shares
     * the same keyed map, so a file found both ways appears once. The output is sorted newest
     * first.
     */
    private void loadPackages(int operation, CancellationSignal cancellation,
                              List<Entry> output) throws Exception {
        LinkedHashMap<String, Entry> discovered = new LinkedHashMap<>();
        try {
            indexedPackages(operation, cancellation, discovered);
        } catch (Exception mediaStoreFailure) {
            // A cancelled load is rethrown here as Cancelled before the fallback is considered.
            checkLoad(operation);
            // With file access the storage scan below can still find packages.
            if (!fileAccess()) throw mediaStoreFailure;
        }
        checkLoad(operation);
        if (!discovered.isEmpty()) publishPackages(operation, discovered.values());
        // The scan calls back in batches. Each batch is checked for cancellation, merged, and
        // published under the 150 ms throttle.
        if (fileAccess()) PickerFiles.scanPackages(Environment.getExternalStorageDirectory(),
                () -> checkLoad(operation),
                files -> {
                    checkLoad(operation);
                    for (File file : files) {
                        Entry entry = fileEntry(file);
                        discovered.put(entry.key(), entry);
                    }
                    publishPackages(operation, discovered.values());
                });
        checkLoad(operation);
        output.addAll(discovered.values());
        output.sort((left, right) -> Long.compare(right.date, left.date));
    }

    /**
     * Loads one files category, or the hub when the category is empty, from the media index, plus
     * a storage scan when file access is granted and a category is chosen.
     */
    private void loadDocuments(int operation, String category, CancellationSignal cancellation,
                               List<Entry> output) throws Exception {
        LinkedHashMap<String, Entry> discovered = new LinkedHashMap<>();
        Uri collection = MediaStore.Files.getContentUri("external");
        boolean accessGranted = fileAccess();
        String[] columns = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.DATA};
        String selection;
        String[] arguments;
        // The hub and the Status and Media cards query by a path substring. Large Files asks the
        // index for sizes above 50 * 1024 * 1024 = 52,428,800 bytes. The other categories query by
        // media_type and are narrowed by PickerFiles.matches.
        if (category.isEmpty() || category.equals("Status") || category.equals("Media")) {
            selection = MediaStore.Files.FileColumns.DATA + " LIKE ?";
            arguments = new String[]{"%WhatsApp%"};
        } else if (category.equals("Large Files")) {
            selection = MediaStore.Files.FileColumns.SIZE + " > ?";
            arguments = new String[]{String.valueOf(50 * 1024 * 1024)};
        } else {
            selection = "media_type IN (0,6)";
            arguments = null;
        }
        try (Cursor cursor = activity.getContentResolver().query(collection, columns,
                selection, arguments, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC",
                cancellation)) {
            while (cursor != null && cursor.moveToNext()) {
                checkLoad(operation);
                String name = cursor.isNull(1) ? "File" : cursor.getString(1);
                String mime = cursor.isNull(2) ? "application/octet-stream" : cursor.getString(2);
                String path = cursor.isNull(5) ? "" : cursor.getString(5);
                long size = cursor.isNull(3) ? -1 : cursor.getLong(3);
                // The hub keeps every row of its query; a category keeps only rows
                // PickerFiles.matches accepts.
                if (!category.isEmpty() && !PickerFiles.matches(name, mime, size, path, category)) continue;
                Entry entry;
                if (accessGranted) {
                    // With access, index rows without a path or without a readable file are
                    // skipped.
                    if (path.isEmpty()) continue;
                    File file = new File(path);
                    if (!file.isFile() || !file.canRead()) continue;
                    // The index's MIME type replaces the extension guess from fileEntry().
                    entry = fileEntry(file); entry.mime = mime;
                } else {
                    entry = new Entry();
                    entry.uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                    entry.name = name; entry.mime = mime; entry.path = path;
                    entry.folder = path.isEmpty() ? "" : new File(path).getParent();
                    entry.size = size; entry.date = cursor.isNull(4) ? 0 : cursor.getLong(4) * 1000;
                }
                discovered.put(entry.key(), entry);
                // A chosen category shows its matches as they arrive.
                if (!category.isEmpty()) publishPackages(operation, discovered.values());
            }
        } catch (Exception sharedStorageFailure) {
            // A cancelled load throws here. Otherwise, with file access, the failure is absorbed
            // and the scan below still runs.
            checkLoad(operation);
            // With file access the storage scan below can still find documents.
            if (!accessGranted) throw sharedStorageFailure;
        }
        // The hub uses only the index; storage is scanned only for a chosen category.
        if (accessGranted && !category.isEmpty()) PickerFiles.scanDocuments(storageRoot, category,
                () -> checkLoad(operation), files -> {
                    checkLoad(operation);
                    for (File file : files) {
                        Entry entry = fileEntry(file);
                        discovered.put(entry.key(), entry);
                    }
                    publishPackages(operation, discovered.values());
                });
        checkLoad(operation);
        output.addAll(discovered.values());
        output.sort((left, right) -> Long.compare(right.date, left.date));
    }

    /**
     * Clears the field before cancelling, so the caller can install a new signal right away; the
     * cancel itself runs on queryCanceller.
     */
    private void cancelQuery() {
        CancellationSignal old = queryCancellation;
        queryCancellation = null;
        if (old != null) {
            try { queryCanceller.execute(old::cancel); }
            catch (RejectedExecutionException ignored) { /* Picker is closing. */ }
        }
    }

    /**
     * Starts a fresh load for the current tab, category, segment and storage folder. It bumps
     * generation, cancels the previous task and query, and clears the list. It then either serves
     * a cached package or document list at once, or submits a worker that reads the source and
     * posts the result to the UI thread.
     */
    private void load() {
        int operation = ++generation;
        // The worker reads these snapshots, so it works on the state that started it even if the
        // user moves on.
        final String tabSnapshot = tab, categorySnapshot = fileFilter;
        final boolean packageSnapshot = packages;
        final File storageSnapshot = storageDirectory;
        // The previous load and its content query are cancelled before a new signal is made for
        // this one.
        if (loadTask != null) loadTask.cancel(true);
        cancelQuery();
        queryCancellation = new CancellationSignal();
        final CancellationSignal cancellation = queryCancellation;
        for (Map.Entry<String, TextView> entry : tabs.entrySet()) {
            boolean selectedTab = entry.getKey().equals(tab);
            entry.getValue().setTextColor(selectedTab ? BLUE : DIM);
            entry.getValue().setBackground(CloneDesign.surface(activity, selectedTab ? CloneDesign.PALE : Color.WHITE,
                    selectedTab ? -3353345 : CloneDesign.LINE, 14));
        }
        // Posted, so it runs after the tab row has been laid out and has positions. It scrolls the
        // strip so the active tab sits about 86 dp from the left edge.
        tabStrip.post(() -> {
            if (closed || generation != operation) return;
            tabStrip.smoothScrollTo(Math.max(0, tabs.get(tabSnapshot).getLeft() - dp(86)), 0);
        });
        // Pending thumbnail work for the old list is dropped before its entries are cleared.
        clearThumbnails();
        updateSegments();
        // The list is emptied at once, so old rows do not linger while the new load runs.
        entries.clear(); storageFolders.clear(); rows.clear();
        shownEntries = Collections.emptyList(); groupedEntries = Collections.emptyMap();
        adapter.notifyDataSetChanged();
        loadMessage = "";
        loadFailed = false; restrictedAccess = false; empty.setOnClickListener(null);
        // A change in file access since the documents were cached invalidates them, because
        // entries come from files with access and from content URIs without it.
        if (documentCacheAccess != fileAccess()) { documentCache.clear(); documentCacheAccess = fileAccess(); }
        // Cached results skip the worker entirely: loading stays false and the rows are built at
        // once.
        if (tab.equals("apps") && packages && packageCache != null
                && packageCacheAccess == fileAccess()) {
            entries.addAll(packageCache); loading = false; rebuild(); return;
        }
        if (tab.equals("files") && !fileFilter.equals("Storage")
                && documentCache.containsKey(fileFilter)) {
            entries.addAll(documentCache.get(fileFilter)); loading = false; rebuild(); return;
        }
        loading = true;
        rebuild();
        loadTask = loader.submit(() -> {
            List<Entry> loaded = new ArrayList<>();
            List<File> folders = new ArrayList<>();
            String message = "";
            boolean restricted = false;
            try {
                checkLoad(operation);
                // Contacts need READ_CONTACTS; the SecurityException is caught below and turns
                // into the access banner.
                if (tabSnapshot.equals("contacts")) {
                    if (activity.checkSelfPermission(
                            "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED)
                        throw new SecurityException();
                    for (PersonalRecords.Row row : PersonalRecords.load(activity, "contacts",
                            () -> checkLoad(operation)).rows) {
                        Entry entry = new Entry();
                        entry.contact = row;
                        int start = row.label.indexOf('\n');
                        entry.name = start < 0 ? row.label : row.label.substring(0, start);
                        entry.mime = "text/x-vcard";
                        loaded.add(entry);
                    }
                } else if (tabSnapshot.equals("apps") && !packageSnapshot) {
                    PackageManager pm = activity.getPackageManager();
                    // Apps first installed within the last seven days are marked recent and
                    // grouped as New.
                    long oneWeekAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
                    for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                        checkLoad(operation);
                        // System apps and apps without a source path are left out.
                        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || info.sourceDir == null)
                            continue;
                        Entry entry = new Entry();
                        entry.app = info;
                        entry.name = pm.getApplicationLabel(info).toString();
                        entry.mime = "application/x-rebaritclone-app";
                        File apk = new File(info.sourceDir);
                        entry.size = apk.length();
                        // The size includes split APKs, so an app bundle shows the total of all
                        // its parts.
                        if (info.splitSourceDirs != null) for (String split : info.splitSourceDirs)
                            entry.size += new File(split).length();
                        try {
                            entry.recent = pm.getPackageInfo(info.packageName, 0).firstInstallTime
                                    >= oneWeekAgo;
                        } catch (Exception ignored) { /* Query remains usable without New. */ }
                        loaded.add(entry);
                    }
                    // Recent apps come first, and each part is sorted by label, ignoring case.
                    loaded.sort((a, b) -> a.recent == b.recent
                            ? a.name.compareToIgnoreCase(b.name) : a.recent ? -1 : 1);
                } else if (tabSnapshot.equals("apps") && packageSnapshot) {
                    loadPackages(operation, cancellation, loaded);
                } else if (tabSnapshot.equals("files")) {
                    // The storage browser lists one folder level at a time; subfolders go to
                    // storageFolders and files become entries.
                    if (categorySnapshot.equals("Storage")) {
                        if (!fileAccess()) throw new SecurityException();
                        for (File item : StorageFiles.list(storageRoot, storageSnapshot,
                                () -> checkLoad(operation))) {
                            if (item.isDirectory()) folders.add(item);
                            else loaded.add(fileEntry(item));
                        }
                    } else loadDocuments(operation, categorySnapshot, cancellation, loaded);
                } else {
                    boolean photos = tabSnapshot.equals("photos"), videos = tabSnapshot.equals("videos");
                    // Android 13 and later use the per-media read permission; earlier versions use
                    // the storage read permission.
                    String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? photos ? "android.permission.READ_MEDIA_IMAGES"
                            : videos ? "android.permission.READ_MEDIA_VIDEO"
                            : "android.permission.READ_MEDIA_AUDIO"
                            : "android.permission.READ_EXTERNAL_STORAGE";
                    // On API 34 and later, a grant limited to user-selected photos and videos also
                    // lets the query run.
                    boolean partial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && (photos || videos)
                            && activity.checkSelfPermission(
                            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
                            == PackageManager.PERMISSION_GRANTED;
                    if (activity.checkSelfPermission(permission)
                            != PackageManager.PERMISSION_GRANTED && !partial) throw new SecurityException();
                    Uri collection = photos ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : videos ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    // From API 29 the folder column is the relative path; before that it is DATA,
                    // the full path, which the block below splits.
                    String folderColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? MediaStore.MediaColumns.RELATIVE_PATH : MediaStore.MediaColumns.DATA;
                    String[] columns = photos || videos
                            ? new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
                            MediaStore.MediaColumns.DATE_ADDED, folderColumn, MediaStore.MediaColumns.DATA}
                            : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
                            MediaStore.MediaColumns.DATE_ADDED, folderColumn, MediaStore.MediaColumns.DATA,
                            MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST,
                            MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.ALBUM_ID};
                    try (Cursor cursor = activity.getContentResolver().query(collection, columns,
                            null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC", cancellation)) {
                        while (cursor != null && cursor.moveToNext()) {
                            checkLoad(operation);
                            Entry entry = new Entry();
                            entry.uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                            entry.name = cursor.isNull(1) ? "File" : cursor.getString(1);
                            entry.mime = cursor.isNull(2) ? photos ? "image/jpeg"
                                    : videos ? "video/mp4" : "audio/mpeg" : cursor.getString(2);
                            entry.size = cursor.isNull(3) ? -1 : cursor.getLong(3);
                            // DATE_ADDED is stored in seconds; it is converted to milliseconds to
                            // compare with the day boundaries in rebuild().
                            entry.date = cursor.getLong(4) * 1000;
                            entry.path = cursor.isNull(6) ? "" : cursor.getString(6);
                            entry.folder = cursor.isNull(5) ? "" : cursor.getString(5);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                // Before API 29 the folder column holds the full file path.
                                entry.path = entry.folder;
                                // For "/sdcard/DCIM/Camera/a.jpg" the folder becomes
                                // "/sdcard/DCIM/Camera"; a value with no slash gives an empty
                                // folder.
                                int slash = entry.folder.lastIndexOf('/');
                                entry.folder = slash < 0 ? "" : entry.folder.substring(0, slash);
                            }
                            if (photos || videos) {
                                loaded.add(entry);
                            } else {
                                entry.title = cursor.isNull(7) ? "" : cursor.getString(7);
                                entry.artist = cursor.isNull(8) ? "" : cursor.getString(8);
                                entry.duration = cursor.isNull(9) ? 0 : cursor.getLong(9);
                                entry.albumId = cursor.isNull(10) ? 0 : cursor.getLong(10);
                                loaded.add(entry);
                            }
                        }
                    }
                }
            } catch (SecurityException denied) {
                // A denied permission sets no error message; the list shows the access banner, and
                // the empty view asks for access.
                restricted = true;
            } catch (IOException readFailure) {
                // Cancellation arrives as an IOException; if this load is stale or the picker
                // closed, nothing is posted.
                if (generation != operation || closed) return;
                message = "Unable to read files. Tap to retry.";
            } catch (Exception failure) { message = "Unable to load items. Tap to retry."; }
            boolean restrictedSnapshot = restricted;
            String messageSnapshot = message;
            List<Entry> loadedSnapshot = loaded;
            List<File> folderSnapshot = folders;
            activity.runOnUiThread(() -> {
                if (closed || generation != operation) return;
                loading = false;
                // A non-empty message means the load failed, which adds the retry row.
                loadFailed = !messageSnapshot.isEmpty();
                restrictedAccess = restrictedSnapshot;
                // Cache only fully enumerated states; denied or failed reads must reload.
                if (tabSnapshot.equals("apps") && packageSnapshot && !restrictedSnapshot
                        && messageSnapshot.isEmpty()) {
                    packageCache = new ArrayList<>(loadedSnapshot);
                    packageCacheAccess = fileAccess();
                }
                if (tabSnapshot.equals("files") && !categorySnapshot.equals("Storage")
                        && !restrictedSnapshot && messageSnapshot.isEmpty())
                    documentCache.put(categorySnapshot, new ArrayList<>(loadedSnapshot));
                storageFolders.clear(); storageFolders.addAll(folderSnapshot);
                // Point selections at the freshly loaded entries with the same URI.
                Map<String, Entry> selectedByUri = new HashMap<>();
                // Each earlier selection is swapped for the new entry object with the same URI, in
                // its place, so Continue keeps the order chosen. The selection is put again under
                // the new key, so if the keys differ it follows without a duplicate.
                for (Entry item : selected.values()) if (item.uri != null)
                    selectedByUri.put(item.uri.toString(), item);
                Map<String, Entry> fresh = new HashMap<>();
                for (Entry item : loadedSnapshot) {
                    if (item.uri == null) continue;
                    Entry previous = selectedByUri.get(item.uri.toString());
                    if (previous != null) fresh.put(previous.key(), item);
                }
                List<Entry> chosen = new ArrayList<>(selected.values());
                selected.clear();
                for (Entry item : chosen) {
                    Entry next = fresh.getOrDefault(item.key(), item);
                    selected.put(next.key(), next);
                }
                if (restrictedSnapshot || messageSnapshot.isEmpty() || !loadedSnapshot.isEmpty()) {
                    // A failed load with no results keeps the rows published so far.
                    entries.clear(); entries.addAll(loadedSnapshot);
                }
                String shownMessage = messageSnapshot;
                // A denial shows "Tap to allow access"; a finished load that found nothing gets a
                // message for its tab.
                if (restrictedSnapshot) shownMessage = "Tap to allow access";
                else if (shownMessage.isEmpty()) shownMessage = tabSnapshot.equals("contacts")
                        ? "No contacts found" : tabSnapshot.equals("apps") && packageSnapshot
                        ? "No APK or app bundle files found" : "No files found";
                loadMessage = shownMessage;
                // Tapping the empty view asks the host for permission after a denial, and
                // otherwise reloads.
                empty.setOnClickListener(v -> {
                    if (restrictedSnapshot) actions.permission(tabSnapshot); else reload();
                });
                rebuild();
            });
        });
    }

    /**
     * Turns the rows list into views. Only photo and video tile rows are recycled; every other row
     * is built fresh, so its ticks and counts come from the current selection.
     */
    private final class DynamicAdapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        /**
         * Type 1 is the media tile row, so the ListView offers only MediaGrid views as old for
         * such rows.
         */
        @Override public int getViewTypeCount() { return 2; }
        /**
         * No row is clickable through the ListView; each view sets its own click listeners.
         */
        @Override public boolean isEnabled(int position) { return false; }
        @Override public int getItemViewType(int position) {
            return media() && rows.get(position) instanceof List ? 1 : 0;
        }
        /**
         * Dispatches on the row object. Strings are group headings, and Notice constants draw
         * banners. The holder classes draw folders and contact letters, an Entry draws a list row,
         * and anything left is a List<Entry> grid row.
         */
        @Override @SuppressWarnings("unchecked") public View getView(int position, View old, ViewGroup parent) {
            Object row = rows.get(position);
            if (row instanceof String) return section((String) row);
            if (row == Notice.HUB) return fileHub();
            if (row == Notice.FOLDERS) return folderHeading();
            if (row == Notice.STORAGE) return storageHeading();
            if (row == Notice.EMPTY) {
                TextView message = text(loadMessage.isEmpty() ? "No matching files" : loadMessage,
                        14, DIM, false);
                message.setPadding(dp(12), dp(24), dp(12), dp(24));
                return message;
            }
            if (row == Notice.LOADING) {
                TextView message = text("Finding files…", 14, DIM, false);
                message.setPadding(dp(12), dp(16), dp(12), dp(16));
                return message;
            }
            if (row == Notice.RETRY) {
                TextView retry = text(loadMessage, 14, BLUE, true);
                retry.setPadding(dp(12), dp(16), dp(12), dp(16));
                retry.setOnClickListener(v -> reload());
                return retry;
            }
            // The banner names APKs and documents on the files and apps tabs, and the tab's own
            // key elsewhere, with audio shown as music.
            if (row == Notice.ACCESS) {
                String label = tab.equals("files") || tab.equals("apps")
                        ? "Allow file access to find APKs and documents  ›"
                        : "Allow access to " + (tab.equals("audio") ? "music" : tab) + "  ›";
                TextView access = text(label, 14, BLUE, true);
                access.setPadding(dp(12), dp(16), dp(12), dp(16));
                access.setBackground(shape(-1380097, 10));
                access.setOnClickListener(v -> actions.permission(tab));
                return access;
            }
            if (row instanceof FolderRow) return folderCell((FolderRow) row);
            if (row instanceof StorageFolder) return storageFolderCell(((StorageFolder) row).file);
            if (row instanceof ContactHeading) {
                TextView heading = text(((ContactHeading) row).letter, 13, DIM, true);
                heading.setPadding(dp(12), dp(10), 0, dp(4));
                return heading;
            }
            if (row instanceof Entry) {
                Entry entry = (Entry) row;
                return entry.contact != null ? contactCell(entry) : fileRow(entry);
            }
            if (row == Notice.BROWSE) {
                TextView browse = text("Browse other files…", 14, BLUE, true);
                browse.setPadding(dp(10), dp(14), dp(10), dp(14));
                browse.setOnClickListener(v -> actions.browse());
                // On the package view the browse link shares a row with a refresh button, which
                // drops the package cache through reload().
                if (tab.equals("apps") && packages) {
                    LinearLayout footer = new LinearLayout(activity);
                    footer.setGravity(Gravity.CENTER_VERTICAL);
                    footer.addView(browse, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                    TextView refresh = text("↻", 25, BLUE, true);
                    refresh.setGravity(Gravity.CENTER);
                    refresh.setContentDescription("Refresh app packages");
                    footer.addView(refresh, new LayoutParams(dp(48), dp(48)));
                    refresh.setOnClickListener(v -> reload());
                    return footer;
                }
                return browse;
            }
            if (row == Notice.APP_BUNDLE) {
                TextView notice = text("▣  App packages and split APKs are transferred together.",
                        13, -3640027, true);
                notice.setPadding(dp(14), dp(14), dp(14), dp(14));
                notice.setBackground(shape(-4129, 10));
                return notice;
            }
            // Every earlier check has returned, so the row here is a grid list built by rebuild().
            List<Entry> items = (List<Entry>) row;
            if (media()) return mediaGrid(items, old);
            LinearLayout line = new LinearLayout(activity);
            line.setPadding(dp(2), dp(5), dp(2), dp(10));
            int columns = media() ? 3 : 4;
            for (Entry entry : items) line.addView(cell(entry), new LayoutParams(0, dp(122), 1));
            // Blank views fill a short last row so its cells keep full-row widths.
            for (int i = items.size(); i < columns; i++)
                line.addView(new View(activity), new LayoutParams(0, 1, 1));
            return line;
        }

        /**
         * Reuses a MediaGrid when the ListView offers one, and rebinds its three tiles; a short
         * row hides the spare tiles.
         */
        private View mediaGrid(List<Entry> items, View old) {
            MediaGrid grid = old instanceof MediaGrid ? (MediaGrid) old : new MediaGrid();
            for (int i = 0; i < grid.tiles.length; i++)
                grid.tiles[i].bind(i < items.size() ? items.get(i) : null);
            return grid;
        }
    }

    /** Letter heading in the contact list. */
    private static final class ContactHeading {
        final String letter;
        ContactHeading(String letter) { this.letter = letter; }
    }

    /**
     * A bar inset 32 dp on each side, 51 dp from the top and 2 dp from the bottom of whatever it
     * backs.
     */
    private Drawable underline() {
        LayerDrawable line = new LayerDrawable(new Drawable[]{shape(BLUE, 2)});
        line.setLayerInset(0, dp(32), dp(51), dp(32), dp(2));
        return line;
    }

    /** Loads an app or APK icon off the UI thread and caches it. */
    private void packageIcon(Entry entry, ImageView target) {
        String key = "package-icon:" + entry.key() + ":" + entry.size + ":" + entry.date;
        target.setTag(key);
        Bitmap cached = images.get(key);
        if (cached != null) { target.setImageBitmap(cached); return; }
        if (closed) return;
        List<WeakReference<ImageView>> waiting = iconTargets.get(key);
        if (waiting != null) { waiting.add(new WeakReference<>(target)); return; }
        waiting = new ArrayList<>();
        waiting.add(new WeakReference<>(target));
        iconTargets.put(key, waiting);
        try {
            packageIcons.execute(() -> {
                Bitmap bitmap = null;
                try {
                    PackageManager pm = activity.getPackageManager();
                    // Archive files are parsed by path; installed apps use their ApplicationInfo
                    // directly.
                    PackageInfo archive = entry.app == null
                            ? pm.getPackageArchiveInfo(entry.uri.getPath(), 0) : null;
                    Drawable source = entry.app == null ? null : pm.getApplicationIcon(entry.app);
                    if (archive != null && archive.applicationInfo != null) {
                        // Setting both source paths on the parsed ApplicationInfo lets loadIcon
                        // read resources from the archive file.
                        archive.applicationInfo.sourceDir = entry.uri.getPath();
                        archive.applicationInfo.publicSourceDir = entry.uri.getPath();
                        source = archive.applicationInfo.loadIcon(pm);
                    }
                    if (source != null) {
                        // Icons are drawn at 58 dp, capped at 160 px: 116 px at density 2, and 160
                        // px at density 3, where 58 dp would be 174.
                        int side = Math.min(160, dp(58));
                        bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                        source.setBounds(0, 0, side, side);
                        source.draw(new Canvas(bitmap));
                    }
                } catch (Exception ignored) { /* Keep the generic icon. */ }
                // Any failure still yields a bitmap of the generic icon, so the cache holds
                // something and the key is not loaded again on every redraw.
                if (bitmap == null && !closed) {
                    int side = Math.min(160, dp(58));
                    bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                    Drawable fallback = activity.getDrawable(android.R.drawable.sym_def_app_icon);
                    if (fallback != null) {
                        fallback.setBounds(0, 0, side, side);
                        fallback.draw(new Canvas(bitmap));
                    }
                }
                if (closed) return;
                Bitmap ready = bitmap;
                activity.runOnUiThread(() -> {
                    // The waiting list is removed first, so a later request starts a new load if
                    // this one does not publish.
                    List<WeakReference<ImageView>> targets = iconTargets.remove(key);
                    if (closed || ready == null) return;
                    images.put(key, ready);
                    if (targets == null) return;
                    for (WeakReference<ImageView> reference : targets) {
                        ImageView view = reference.get();
                        if (view != null && key.equals(view.getTag())) view.setImageBitmap(ready);
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            // A rejected task leaves no waiting list behind, so the next request for this key can
            // try again.
            iconTargets.remove(key);
        }
    }

    /**
     * Includes size and date, so an edited file with the same URI gets a new cache entry.
     */
    private String thumbnailKey(Entry entry) {
        return entry.uri.toString() + ":" + entry.size + ":" + entry.date;
    }

    /**
     * One in-flight thumbnail: its own cancel signal and the views waiting for it.
     */
    private static final class ThumbnailRequest {
        final CancellationSignal cancellation = new CancellationSignal();
        final List<WeakReference<ImageView>> targets = new ArrayList<>();
    }

    /** Drops queued thumbnail work and cancels pending requests. */
    private void clearThumbnails() {
        // Queued tasks are removed without running. Running ones see their signal cancelled, and
        // their publish step finds the request gone from the map.
        thumbnails.getQueue().clear();
        for (ThumbnailRequest request : thumbnailRequests.values()) {
            try { queryCanceller.execute(request.cancellation::cancel); }
            catch (RejectedExecutionException ignored) { /* Picker is closing. */ }
        }
        thumbnailRequests.clear();
    }

    /**
     * Serves the bitmap from the cache, joins an in-flight request for the same key, or starts a
     * new request on the thumbnail pool.
     */
    private void thumbnail(Entry entry, ImageView target) {
        String key = thumbnailKey(entry);
        target.setTag(key);
        Bitmap cached = images.get(key);
        if (cached != null) { target.setImageBitmap(cached); return; }
        if (closed || flinging) return;
        // Dead references are pruned while checking whether this view already waits, so one view
        // is never added twice.
        ThumbnailRequest existing = thumbnailRequests.get(key);
        if (existing != null) {
            Iterator<WeakReference<ImageView>> waiting = existing.targets.iterator();
            while (waiting.hasNext()) {
                ImageView view = waiting.next().get();
                if (view == null) { waiting.remove(); continue; }
                if (view == target) return;
            }
            existing.targets.add(new WeakReference<>(target));
            return;
        }
        ThumbnailRequest request = new ThumbnailRequest();
        request.targets.add(new WeakReference<>(target));
        thumbnailRequests.put(key, request);
        try {
            thumbnails.execute(() -> {
                Bitmap bitmap = null;
                try {
                    // Skips work for a request that was cancelled while it waited in the queue.
                    if (closed || request.cancellation.isCanceled()) return;
                    // API 29 and later ask the resolver for a 160 x 160 thumbnail with
                    // cancellation. Older versions use the MediaStore mini thumbnails by id,
                    // picking the video or image table by MIME type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        bitmap = activity.getContentResolver().loadThumbnail(entry.uri, new Size(160, 160),
                                request.cancellation);
                    } else if (entry.mime.startsWith("video/")) {
                        bitmap = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(),
                                ContentUris.parseId(entry.uri), MediaStore.Video.Thumbnails.MINI_KIND, null);
                    } else {
                        bitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(),
                                ContentUris.parseId(entry.uri), MediaStore.Images.Thumbnails.MINI_KIND, null);
                    }
                } catch (Exception | OutOfMemoryError ignored) {
                    // The placeholder icon stays when no preview can be loaded.
                }
                Bitmap ready = bitmap;
                activity.runOnUiThread(() -> {
                    // Publishes only if this request is still the registered one;
                    // clearThumbnails() removes it.
                    if (closed || thumbnailRequests.get(key) != request) return;
                    thumbnailRequests.remove(key);
                    // A cancelled or empty result is not cached, so the next bind tries again.
                    if (ready == null || request.cancellation.isCanceled()) return;
                    images.put(key, ready);
                    for (WeakReference<ImageView> reference : request.targets) {
                        ImageView view = reference.get();
                        if (view != null && key.equals(view.getTag())) view.setImageBitmap(ready);
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            // A rejected task is unregistered so the key can be requested again.
            thumbnailRequests.remove(key);
        }
    }

    /**
     * Stops the picker for good. It marks the picker closed, invalidates row and folder work,
     * cancels the query and thumbnails, shuts every executor down, and empties the caches.
     * Background tasks that still finish check closed and publish nothing.
     */
    void close() {
        closed = true;
        clearThumbnails();
        // Bumping the generations makes any running build or expansion quit at its next check.
        rowGeneration++;
        folderGeneration++;
        if (folderTask != null) folderTask.cancel(true);
        cancelQuery();
        loader.shutdownNow();
        folderLoader.shutdownNow();
        rowBuilder.shutdownNow();
        // queryCanceller gets only shutdown, so the cancels already posted by clearThumbnails()
        // and cancelQuery() above still run.
        queryCanceller.shutdown();
        thumbnails.shutdownNow();
        packageIcons.shutdownNow();
        iconTargets.clear();
        images.evictAll();
    }

    /**
     * Callbacks to the host: leave the picker, open an external file browser, continue with the
     * chosen items, request access for a tab key, and uninstall apps.
     */
    interface Actions {
        void back();
        void browse();
        void next(List<Entry> files);
        void permission(String category);
        void uninstall(List<Entry> packages);
    }

    /**
     * One pickable item: a contact, an installed app, or a file or media item identified by URI
     * and optionally by path; fields a kind does not use keep their defaults.
     */
    static final class Entry {
        String name, mime; Uri uri; ApplicationInfo app;
        boolean recent;
        String folder = "";
        String path = "";
        long size, date;
        String title = "", artist = "";
        long duration, albumId;
        PersonalRecords.Row contact;
        /**
         * Contacts key by id and apps by package name. Files key by path when it is known, else by
         * the file URI's path, else by the full URI. A file at "/x/a.pdf" keys as "file:/x/a.pdf"
         * whether it came from a file URI or from an index row with that path.
         */
        String key() {
            if (contact != null) return "contact:" + contact.id;
            if (app != null) return "app:" + app.packageName;
            return path.isEmpty()
                    ? "file".equals(uri.getScheme()) ? "file:" + uri.getPath() : uri.toString()
                    : "file:" + path;
        }
    }
}
