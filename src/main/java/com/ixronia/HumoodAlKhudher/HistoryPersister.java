/*
 * Both lists are untyped, so implementations must cast their elements themselves.
 */
package com.ixronia.HumoodAlKhudher;

import java.util.List;

/**
 * Orders the activities (ResolveInfoWeight) by the history records (ChooserHistoryRecord).
 */
interface HistoryPersister {
    void update(List activities, List records);
}
