/*
 * Decides once per instance whether home-as-up navigation is used, then returns the cached answer
 * on every later call, whatever activity or behavior is passed.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.Activity;

public final class HomeAsUpChecker {

    private boolean useHomeAsUp;

    private boolean homeAsUpChecked;

    public final boolean shouldUseHomeAsUp(final Activity activity, final String behavior) {
        if (!homeAsUpChecked) {
            String message = "shouldUseHomeAsUp called from " + activity;
            // Any behavior except "none", including null, gives true; "none" gives true only if
            // the activity has a parent activity name.
            boolean result = !"none".equals(behavior);
            if (!result) {
                if (ActivityHelper.getParentActivityName(activity) != null) {
                    result = true;
                }
            }
            useHomeAsUp = result;
            homeAsUpChecked = true;
        }
        return useHomeAsUp;
    }

}
