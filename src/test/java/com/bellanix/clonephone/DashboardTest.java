/*
 * Checks the transfer screens by feeding MainActivity made-up progress and failures and then
 * reading back every text view in the window. The first test posts one progress update, then works
 * through the stop button's confirmation dialog, answering no and then yes, and ends on the done
 * screen. The second test pins which UI text each failure message maps to.
 */
package com.bellanix.clonephone;

import static com.bellanix.clonephone.HomeTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Test
    public void dashboardShowsTheFiguresOfARunAndStopAsksFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UiText.choose(activity, "en");
        AtomicBoolean stopped = new AtomicBoolean();
        // The stop callback only sets a flag, so the test sees whether stopping really ran after
        // each answer in the dialog.
        activity.showDashboard(true, false, () -> stopped.set(true));
        MainActivity.Item item = new MainActivity.Item("b.pdf", "application/pdf", 3 << 20, 0, null, "");
        // The expected figures fit together: 2.0 MB done is 25.0% of 8.0 MB, and the 6 MB left at
        // 1.0 MB/s takes 6 sec. The item size 3 << 20 is 3,145,728 bytes.
        activity.postItemUpdate(250, 1, 0, 1, item, 0.25, 2, 2 << 20, 1 << 20, "b.pdf", 2);
        // The update is posted, so the main looper must run before the texts are read.
        ShadowLooper.idleMainLooper();
        String shown = texts(activity.getWindow().getDecorView());
        for (String figure : new String[]{"Sending your data", "25.0%", "b.pdf", "1.0 MB/s", "6 sec", "2.0 MB",
                "8.0 MB", "1 done • 2 remaining • 1 skipped • 2 files/s"}) {
            assertTrue(figure + " in " + shown, shown.contains(figure));
        }
        // The stop button is found by its English label, which holds because the language was set
        // to en above.
        for (View view : HomeTest.views(activity.getWindow().getDecorView())) {
            if (view instanceof Button button && "Stop transfer".contentEquals(button.getText())) button.performClick();
        }
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Answering no must leave the callback uncalled.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(stopped.get());
        // An AlertDialog button dismisses the dialog, so it is shown again before the positive
        // button is pressed.
        ask.show();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(stopped.get());

        // The failure is an IOException whose cause is a SocketException, and the done screen must
        // show both t(169) and t(130) next to the count of files completed.
        activity.showDone(false, 1, true, MainActivity.failure(new IOException("x", new SocketException()), false));
        shown = texts(activity.getWindow().getDecorView());
        assertTrue(shown.contains("Transfer incomplete") && shown.contains("1 files completed")
                && shown.contains(UiText.t(169)) && shown.contains(UiText.t(130)));
    }

    @Test
    public void failuresMapToTheirMessages() {
        // The activity is set up and then dropped; only its start-up matters before UiText and
        // failure() are called.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Each message picks one text. The flag is true only for CANCELLED and USB_DISCONNECTED in
        // these cases.
        assertEquals(UiText.t(161), MainActivity.failure(new IOException("SOURCE_CHANGED: a.jpg"), false));
        assertEquals(UiText.t(215), MainActivity.failure(new IOException("DENIED"), false));
        assertEquals(UiText.t(164), MainActivity.failure(new IOException("REJECTED"), false));
        assertEquals(UiText.t(168), MainActivity.failure(new IOException("Pairing failed"), false));
        assertEquals(UiText.t(160), MainActivity.failure(new IOException("CANCELLED"), true));
        assertEquals(UiText.t(165), MainActivity.failure(new IOException("USB_DISCONNECTED"), true));
        assertEquals(UiText.t(170), MainActivity.failure(new IOException("Size mismatch"), false));
    }
}
