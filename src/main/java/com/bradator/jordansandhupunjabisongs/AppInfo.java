/*
 * Finds a name for the app. getNameRes turns the application's label resource id into a value
 * where -1 marks a label that is not a resource. getName turns that value into text, either from
 * the string resource or from the package manager's label.
 */
package com.bradator.jordansandhupunjabisongs;

import android.content.Context;

/**
 * The app's own name, for texts that have nothing else to name.
 */
final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource of the app's label, or -1 when the label is not a resource.
     */
    static int getNameRes(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource
        // reference.
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : -1;
    }

    static String getName(Context context, int labelRes) {
        if (labelRes != -1)
            return context.getString(labelRes);
        // For -1 the package manager supplies the label, which also covers a literal label.
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
