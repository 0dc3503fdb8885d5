/*
 * Looks up a per-author avatar drawable by building the resource name ic_avatar_ plus the author
 * id at runtime.
 */
package jp.co.milarix.jsphoto.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class UserHelper {

    public static Drawable getIcon(Context context, int authorId) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when no drawable has that name, and getDrawable then throws
        // Resources.NotFoundException, so every authorId passed needs a matching resource.
        int resId = res.getIdentifier("ic_avatar_" + authorId, "drawable", context.getPackageName());
        return res.getDrawable(resId);
    }
}
