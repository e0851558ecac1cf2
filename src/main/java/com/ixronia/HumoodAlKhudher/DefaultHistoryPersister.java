/*
 * Scores chooser candidates from the history records, with newer records counting more, and then
 * sorts the list by ResolveInfoWeight's own ordering.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.ComponentName;

import java.util.Collections;
import java.util.List;

/**
 * Weighs each activity by its records, newest first, each older record counting less, then sorts
 * the heaviest first.
 */
final class DefaultHistoryPersister implements HistoryPersister {
    private static final float DECAY = 0.95F;

    DefaultHistoryPersister(ChooserHistoryModel model, byte unused) {
        this.model = model;
    }

    public void update(List activities, List records) {
        // Weights are reset first, so each call scores from zero.
        for (int i = 0; i < activities.size(); i++) {
            ((ResolveInfoWeight) activities.get(i)).weight = 0.0F;
        }
        float factor = 1.0F;
        // Records are walked from the end, so the last record gets factor 1.
        for (int r = records.size() - 1; r >= 0; r--) {
            ChooserHistoryRecord record = (ChooserHistoryRecord) records.get(r);
            for (int i = 0; i < activities.size(); i++) {
                ResolveInfoWeight activity = (ResolveInfoWeight) activities.get(i);
                ComponentName name = new ComponentName(activity.resolveInfo.activityInfo.packageName,
                        activity.resolveInfo.activityInfo.name);
                if (name.equals(record.activity)) {
                    activity.weight += record.weight * factor;
                    // The factor decays only on a match, so records naming no listed activity do
                    // not age later ones. Example: three matching records of weight 1 sum to 1 +
                    // 0.95 + 0.9025.
                    factor *= DECAY;
                    break;
                }
            }
        }
        Collections.sort(activities);
    }

    final ChooserHistoryModel model;
}
