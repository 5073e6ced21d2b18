/*
 * Pairs a PersonalRecords.Result with the views and collections it belongs to, and on run passes
 * them all to MainActivity.showRecords. The constructor stores references only.
 */
package com.bellanix.clonephone;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

final class DeferredRecordsUpdate implements Runnable {
    private final MainActivity activity;
    private final EditText searchBox;
    private final List items;
    private final PersonalRecords.Result result;
    private final ListView listView;
    private final Set selected;
    private final TextView countView;

    DeferredRecordsUpdate(
            MainActivity activity,
            EditText searchBox,
            List items,
            PersonalRecords.Result result,
            ListView listView,
            Set selected,
            TextView countView
    ) {
        this.activity = activity;
        this.searchBox = searchBox;
        this.items = items;
        this.result = result;
        this.listView = listView;
        this.selected = selected;
        this.countView = countView;
    }

    @Override
    public void run() {
        // The order must match the target's parameters. items and selected are raw List and Set,
        // so element types are not checked at this call.
        activity.showRecords(
                searchBox, items, result, listView, selected, countView
        );
    }
}
