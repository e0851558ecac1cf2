/*
 * Parses every historical-record element of the model's history file into ChooserHistoryRecord
 * objects. Under the model's history lock it then puts them ahead of the records already held,
 * marks the model changed and trims the list. Saving is posted to the model's handler, so it runs
 * on that handler's thread after the merge.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the history file's historical-record elements into the model, then has it re-sort.
 */
final class LoadHistoryTask implements Runnable {
    LoadHistoryTask(ChooserHistoryModel model, byte unused) {
        this.model = model;
    }

    public void run() {
        List records = new ArrayList();
        try {
            FileInputStream in = model.context.openFileInput(model.historyFile);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type == XmlPullParser.START_TAG && "historical-record".equals(parser.getName())) {
                        records.add(new ChooserHistoryRecord(
                                ComponentName.unflattenFromString(parser.getAttributeValue(null, "activity")),
                                Long.parseLong(parser.getAttributeValue(null, "time")),
                                Float.parseFloat(parser.getAttributeValue(null, "weight"))));
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, bad XML or a missing or malformed attribute,
            // discards every record read so far and leaves the model untouched.
            return;
        }
        synchronized (model.historyLock) {
            // Index 0 puts the loaded records before any that were added in memory meanwhile.
            model.historyRecords.addAll(0, records);
            ChooserHistoryModel.markChanged(model);
            model.trimHistory();
        }
        model.handler.post(new Runnable() {
            public void run() {
                model.persistHistory();
            }
        });
    }

    final ChooserHistoryModel model;
}
