/*
 * Looks up a string resource through the Application context that AppContext keeps; it works only
 * after AppContext.onCreate has run.
 */
package util;

import app.AppContext;

public class ResourceStrings {
    public static String getString(int id) {
        return AppContext.getContext().getString(id);
    }
}
