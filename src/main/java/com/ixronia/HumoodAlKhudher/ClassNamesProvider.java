/*
 * A single-method interface returning an array of class names for a given Context.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.Context;

/**
 * A screen that lists other screens by class name.
 */
public interface ClassNamesProvider {
    public abstract String[] getClassNamesArray(Context context);
}
