/*
 * Builds an ACTION_SEND intent that carries the app's share_text string as plain text; the caller
 * starts it.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.Context;
import android.content.Intent;

public final class ShareIntentHelper {
    public static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text));
        return intent;
    }
}
