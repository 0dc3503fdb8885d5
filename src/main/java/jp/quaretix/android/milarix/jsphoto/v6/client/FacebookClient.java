/*
 * Runs FQL queries against Facebook through the SDK's Facebook object and returns each reply
 * parsed as JSON. The constructor creates that object with the app id from resources and applies
 * any stored token and expiry. Each query method clears the shared Bundle, puts its query under
 * key "q", loads the stored token again if none is set, requests the "fql" path and parses the
 * reply. All four query methods record a split on the TimingLogger in a finally block, so
 * setTimingLogger must be called before any query. The Bundle and query string are instance
 * fields, so calls on one instance have to run one at a time.
 */
package jp.quaretix.android.milarix.jsphoto.v6.client;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TimingLogger;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.IOException;
import java.net.MalformedURLException;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookClient {

    private static final String TAG = FacebookClient.class.getSimpleName();

    private Facebook mFacebook;
    private String mFqlQuery;
    private Bundle mBundle;
    private TimingLogger mLogger;
    private Context mContext;

    /**
     * Stored credentials are applied only when the token is non-empty and the expiry is positive;
     * otherwise the SDK object holds no token, and each query method tries to load it again.
     */
    public FacebookClient(Context c) {
        mContext = c;
        mBundle = new Bundle();

        if (mFacebook == null) {
            mFacebook = new Facebook(c.getString(R.string.facebook_app_id));
        }
        
        final String token = AccountAccessor.getFacebookToken(mContext);
        final long expires = AccountAccessor.getFacebookExpires(mContext);
        if (token != null && !TextUtils.isEmpty(token) && expires > 0) {
        	mFacebook.setAccessToken(token);
        	mFacebook.setAccessExpires(expires);
        }
        
    }

    public void setTimingLogger(TimingLogger logger) {
        mLogger = logger;
    }

    /**
     * Lists albums owned by the signed-in user, newest first by creation time. Returns null when
     * the reply cannot be parsed as JSON or the URL is malformed. A FacebookError is rethrown as a
     * new FacebookError carrying only the message, and other IOExceptions propagate.
     */
    public JSONObject getAlbums() throws IOException, FacebookError, JSONException {

        mBundle.clear();
        mFqlQuery = "SELECT object_id,type,name,created,modified,photo_count" + 
                    " FROM album" + 
                    " WHERE owner = me()" + 
                    " ORDER BY created DESC";
        mBundle.putString("q", mFqlQuery);

        JSONObject json = null;
        try {
        	// Picks up a token stored after this object was built; unlike the constructor, the
        	// stored values are applied here without checking emptiness or expiry.
        	if (mFacebook.getAccessToken() == null) {
            	final String token = AccountAccessor.getFacebookToken(mContext);
        		final long expires = AccountAccessor.getFacebookExpires(mContext);
        		mFacebook.setAccessToken(token);
        		mFacebook.setAccessExpires(expires);
        	}
            String ret = mFacebook.request("fql", mBundle);
            json = Util.parseJson(ret);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        } catch (FacebookError e) {
            throw new FacebookError(e.getMessage());
        } catch (MalformedURLException e) {
            Log.e(TAG, "occurred in get albums progress", e);
        } finally {
            // Runs on success and on every caught or propagated error, so the split marks the end
            // of the request either way.
            mLogger.addSplit("got albums");
        }
        return json;
    }

    /**
     * Lists one album's photos, newest first. album_id is placed between double quotes in the FQL
     * text exactly as given. Error handling and the null result match getAlbums.
     */
    public JSONObject getPhotos(String album_id) throws IOException, FacebookError, JSONException {

        mBundle.clear();
        mFqlQuery = "SELECT src_big,caption,modified,created,object_id,place_id" + 
                    " FROM photo" + 
                    " WHERE album_object_id=\"" + album_id + "\"" + 
                    " ORDER BY created DESC";
        mBundle.putString("q", mFqlQuery);

        JSONObject json = null;
        try {
        	if (mFacebook.getAccessToken() == null) {
            	final String token = AccountAccessor.getFacebookToken(mContext);
        		final long expires = AccountAccessor.getFacebookExpires(mContext);
        		mFacebook.setAccessToken(token);
        		mFacebook.setAccessExpires(expires);
        	}
            String ret = mFacebook.request("fql", mBundle);
            json = Util.parseJson(ret);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        } catch (FacebookError e) {
            throw new FacebookError(e.getMessage());
        } catch (MalformedURLException e) {
            Log.e(TAG, "occurred in get photos progress", e);
        } finally {
            mLogger.addSplit("got photos");
        }
        return json;
    }

    /**
     * Lists videos owned by the signed-in user, newest first by created_time; errors are handled
     * as in getAlbums.
     */
    public JSONObject getVideos() throws IOException, FacebookError, JSONException {

        mBundle.clear();
        mFqlQuery = "SELECT created_time,description,src,thumbnail_link,updated_time,vid" + 
                    " FROM video" + 
                    " WHERE owner = me()" + 
                    " ORDER BY created_time DESC";
        mBundle.putString("q", mFqlQuery);

        JSONObject json = null;
        try {
        	if (mFacebook.getAccessToken() == null) {
            	final String token = AccountAccessor.getFacebookToken(mContext);
        		final long expires = AccountAccessor.getFacebookExpires(mContext);
        		mFacebook.setAccessToken(token);
        		mFacebook.setAccessExpires(expires);
        	}
            String ret = mFacebook.request("fql", mBundle);
            json = Util.parseJson(ret);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        } catch (FacebookError e) {
            throw new FacebookError(e.getMessage());
        } catch (MalformedURLException e) {
            Log.e(TAG, "occurred in get videos progress", e);
        } finally {
            mLogger.addSplit("got videos");
        }
        return json;
    }

    /**
     * Looks up latitude and longitude for a page id, such as the place_id that getPhotos selects
     * for each photo; errors are handled as in getAlbums.
     */
    public JSONObject getPlace(String place_id) throws IOException, FacebookError, JSONException {

        mBundle.clear();
        mFqlQuery = "SELECT latitude,longitude" + 
                    " FROM place" + 
                    " WHERE page_id=\"" + place_id + "\"";
        mBundle.putString("q", mFqlQuery);

        JSONObject json = null;
        try {
        	if (mFacebook.getAccessToken() == null) {
            	final String token = AccountAccessor.getFacebookToken(mContext);
        		final long expires = AccountAccessor.getFacebookExpires(mContext);
        		mFacebook.setAccessToken(token);
        		mFacebook.setAccessExpires(expires);
        	}
            String ret = mFacebook.request("fql", mBundle);
            json = Util.parseJson(ret);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        } catch (FacebookError e) {
            throw new FacebookError(e.getMessage());
        } catch (MalformedURLException e) {
            Log.e(TAG, "occurred in get place progress", e);
        } finally {
            mLogger.addSplit("got place");
        }
        return json;
    }
}
