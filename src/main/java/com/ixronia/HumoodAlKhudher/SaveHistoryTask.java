/*
 * Writes the chooser model's history records to its private history file as XML, one
 * historical-record element per entry with the activity component, time and weight. The list is
 * copied under historyLock first, so the file writing runs without holding the lock.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the model's history records to its history file.
 */
final class SaveHistoryTask implements Runnable {
    SaveHistoryTask(ChooserHistoryModel model, byte unused) {
        this.model = model;
    }

    public void run() {
        List records;
        // Snapshot taken under the lock; records added while the file is written are not in this
        // file.
        synchronized (model.historyLock) {
            records = new ArrayList(model.historyRecords);
        }
        try {
            // MODE_PRIVATE replaces the previous file rather than appending to it.
            FileOutputStream out = model.context.openFileOutput(model.historyFile, Context.MODE_PRIVATE);
            try {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", Boolean.TRUE);
                serializer.startTag(null, "historical-records");
                for (int i = 0; i < records.size(); i++) {
                    ChooserHistoryRecord record = (ChooserHistoryRecord) records.get(i);
                    serializer.startTag(null, "historical-record");
                    // The component is stored in its flattened string form, and time and weight as
                    // decimal text.
                    serializer.attribute(null, "activity", record.activity.flattenToString());
                    serializer.attribute(null, "time", String.valueOf(record.time));
                    serializer.attribute(null, "weight", String.valueOf(record.weight));
                    serializer.endTag(null, "historical-record");
                }
                serializer.endTag(null, "historical-records");
                serializer.endDocument();
            } finally {
                out.close();
            }
        } catch (Exception e) {
        }
    }

    final ChooserHistoryModel model;
}
