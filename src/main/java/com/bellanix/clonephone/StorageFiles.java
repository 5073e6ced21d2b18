package com.bellanix.clonephone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** SKELETON: the picker issue fills this. */
final class StorageFiles {
    static List<File> list(File root, File folder, PickerFiles.Check check) throws IOException { return new ArrayList<>(); }
    static List<File> collect(File root, List<File> targets, PickerFiles.Check check, PickerFiles.Batch batch) throws IOException { return new ArrayList<>(); }
}
