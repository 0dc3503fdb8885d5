/*
 * Walks getParent links from the given activity to the outermost one; a null argument gives null,
 * and an activity without a parent is returned as is.
 */
package jp.co.milarix.jssharelib.v6.util;

import android.app.Activity;

public class ActivityUtil {

    /**
     * 親を辿って最上位のActivityを返す
     */
    public static Activity getRootActivity(Activity activity) {
        if (activity != null) {
            Activity root = activity;
            Activity parent = root.getParent();
            while (parent != null) {
                root = parent;
                parent = root.getParent();
            }
            return root;
        }
        return null;
    }

}
