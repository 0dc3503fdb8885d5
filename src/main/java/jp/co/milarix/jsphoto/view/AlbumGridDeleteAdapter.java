/*
 * Serves as the deletion grid, reusing the checkbox selection adapter unchanged.
 */
package jp.co.milarix.jsphoto.view;

import android.content.Context;

public class AlbumGridDeleteAdapter extends AlbumGridSelectAdapter {

    public AlbumGridDeleteAdapter(Context context) {
        super(context);
    }
}
