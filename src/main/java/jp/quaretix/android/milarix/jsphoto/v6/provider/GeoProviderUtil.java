/*
 * Builds content URIs under a separate geo provider authority, each ending in a view segment, for
 * photo locations and fixed living areas.
 */
package jp.quaretix.android.milarix.jsphoto.v6.provider;

import android.net.Uri;

public class GeoProviderUtil {

    @SuppressWarnings("unused")
    private static final String TAG = GeoProviderUtil.class.getSimpleName();

    /**
     * Each call builds a new Uri; nothing is cached.
     */
    public static final Uri getPhotoGeoContentURI() {
        return Uri.withAppendedPath(Uri.withAppendedPath(Uri.parse("content://"
                + "jp.co.milarix.jsphoto.geo.dbprovider"), "photoGeo"), "view");
    }

    public static final Uri getLiveAreaContentURI() {
        return Uri.withAppendedPath(Uri.withAppendedPath(Uri.parse("content://"
                + "jp.co.milarix.jsphoto.geo.dbprovider"), "livingAreaFixed"),
                "view");
    }
}
