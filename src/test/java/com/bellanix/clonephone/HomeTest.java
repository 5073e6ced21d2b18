/*
 * Provides view-tree helpers that other tests reuse, then checks that the home screen follows the
 * chosen language. The walk lists a window's views root first, and the other helpers search that
 * list by text or content description. The test starts in Central Kurdish (ckb), switches language
 * through the language dialog, and checks texts and layout direction after each switch, including
 * after the activity is recreated.
 */
package com.bellanix.clonephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Pre-order walk: each view comes before its children, so the list holds every view once, in
     * tree order.
     */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i)));
        }
        return out;
    }

    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        // A newline after each text keeps neighbouring texts from joining into a false match for
        // contains().
        for (View view : views(root)) if (view instanceof TextView text) out.append(text.getText()).append('\n');
        return out.toString();
    }

    static View described(View root, String description) {
        // String.valueOf turns a missing description into "null" instead of throwing, so views
        // with no description are simply passed over.
        for (View view : views(root)) if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        throw new AssertionError("No view described " + description);
    }

    /**
     * Opens the language dialog from the view described t(262) and taps the list row at the given
     * index; the assertions below show index 1 gives English and 2 gives Arabic.
     */
    private static void choose(MainActivity activity, int language) {
        described(activity.getWindow().getDecorView(), UiText.t(262)).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, language, language);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void homeShowsVersionAndActionsAndFollowsTheChosenLanguage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        assertTrue(texts(root).contains("v18.0"));
        for (int row : new int[]{5, 7, 312}) described(root, Translations.get("ckb", row));
        // The default ckb layout runs right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, described(root, Translations.get("ckb", 5)).getLayoutDirection());

        choose(controller.get(), 1);
        root = controller.get().getWindow().getDecorView();
        assertTrue(texts(root).contains("Old phone"));
        assertTrue(texts(root).contains("Direct USB-C cable transfer with no internet required."));
        assertEquals(View.LAYOUT_DIRECTION_LTR, described(root, "New phone").getLayoutDirection());

        choose(controller.get(), 2);
        // Recreating the activity checks that the Arabic choice survives a rebuild, not just the
        // live screen.
        controller.recreate();
        root = controller.get().getWindow().getDecorView();
        assertTrue(texts(root).contains(Translations.get("ar", 5)));
        assertEquals(View.LAYOUT_DIRECTION_RTL, described(root, Translations.get("ar", 7)).getLayoutDirection());
    }
}
