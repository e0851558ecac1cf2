/*
 * An immutable value: all three fields are final and set only in the constructor.
 * DefaultHistoryPersister matches activity against candidates and scales weight by recency.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;

/**
 * One choice in the share history: which activity, when, and how much it weighs.
 */
final class ChooserHistoryRecord {
    ChooserHistoryRecord(ComponentName activity, long time, float weight) {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }

    final ComponentName activity;
    final long time;
    final float weight;
}
