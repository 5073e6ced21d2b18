package com.bellanix.clonephone;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** SKELETON: the picker issue fills this. */
final class PersonalRecords {
    static final class Row {
        final String id, label;
        Row(String id, String label) { this.id = id; this.label = label; }
    }
    static final class Result {
        final List<Row> rows = new ArrayList<>();
    }
    static Result load(Activity activity, String kind, PickerFiles.Check check) throws IOException {
        return new Result();
    }
    static File write(Context context, String kind, Collection<Row> rows) throws IOException {
        throw new IOException("TODO");
    }
}
