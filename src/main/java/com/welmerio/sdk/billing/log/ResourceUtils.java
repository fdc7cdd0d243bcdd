package com.welmerio.sdk.billing.log;

import android.content.Context;

public class ResourceUtils {

    /**
     * The app's resource id for the type ("drawable", "style", …) and name, 0 when there is none.
     */
    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
