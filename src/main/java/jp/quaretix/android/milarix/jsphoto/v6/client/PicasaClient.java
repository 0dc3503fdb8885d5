/*
 * Reads albums and media from the Picasa Web Albums GData feed for the Google account stored in
 * settings. The constructor builds an OAuth2 credential for the Picasa scope and a
 * PicasawebService subclass that registers extra album-entry extensions. Before most feed requests
 * the cached token is invalidated, and a fresh one is fetched and set on the service. FieldBuilder
 * turns field names, filters and sub-field projections into the partial-response fields string
 * that the queries send. The TimingLogger must be set before calling getAlbums or the album-id
 * getMedias methods, because they record splits on it.
 */
package jp.quaretix.android.milarix.jsphoto.v6.client;

import android.content.Context;
import android.util.Log;
import android.util.TimingLogger;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.Preconditions;
import com.google.common.base.Joiner;
import com.google.gdata.client.Query;
import com.google.gdata.client.photos.PicasawebService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.photos.AlbumFeed;
import com.google.gdata.data.photos.UserFeed;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.google.photo.model.AlbumEntryCompat;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;

public class PicasaClient {

	private static final String TAG = PicasaClient.class.getSimpleName();

	/**
	 * Page size for album media queries and for the photo listing; larger albums need further
	 * calls with a higher startIndex.
	 */
	public static final int MAX_RESULTS = 1000;
	/**
	 * Feed root read from resources; the account name, and for media also the album path, are
	 * appended to it.
	 */
	private final String BASE_URL;
	private static final String APPLICATION_NAME = "JsPhoto2";

	private GoogleAccountCredential mCredential;
	private PicasawebService mService;
	private String mAccountName;

	private TimingLogger mLogger;

	public PicasaClient(Context context) {
		mCredential = GoogleAccountCredential.usingOAuth2(context,
				Collections.singleton(PicasaScope.PICASA));
		// The account name may be null; each request method checks it with Preconditions, which
		// throws NullPointerException before any network call.
		mAccountName = AccountAccessor.getPicasaAccount(context);
		mCredential.setSelectedAccountName(mAccountName);
		mService = new PicasawebServiceComat(APPLICATION_NAME);
		BASE_URL = context.getString(R.string.picasa_feed_url);
	}

	public void setTimingLogger(TimingLogger logger) {
	    mLogger = logger;
	}

	/**
	 * Fetches the first page of the user's albums, always from index 1, keeping only albums with
	 * more than zero photos. A missing user (ResourceNotFoundException) is reported as
	 * GoogleAuthException, and a malformed URL inside the try is logged and gives null.
	 */
	public UserFeed getAlbums(long latestUpdated, int startIndex)
			throws IOException, ServiceException, GoogleAuthException {
		Preconditions.checkNotNull(mAccountName,
				"Required parameter accountname must be specified.");

		// Invalidating first makes the next getToken fetch a new token instead of returning the
		// cached one. getToken is called twice: once to name the token to drop, once to get its
		// replacement.
		mCredential.getGoogleAccountManager().invalidateAuthToken(
				mCredential.getToken());
		mService.setAuthSubToken(mCredential.getToken());
		// The URL is built outside the try, so a malformed base URL escapes as
		// MalformedURLException (an IOException) instead of giving null.
		Query mQuery = new Query(new URL(BASE_URL + mAccountName));
		UserFeed returnFeed = null;
		try {
			mQuery.setStringCustomParameter("kind", "album");
			mQuery.setStartIndex(1);

			FieldBuilder filedBuilder = new FieldBuilder();
			filedBuilder.addProjection("published");
			filedBuilder.addProjection("updated");
			filedBuilder.addProjection("gphoto:id");
			filedBuilder.addProjection("title");
			filedBuilder.addProjection("gphoto:albumType");
			filedBuilder.addProjection("gphoto:timestamp");
			filedBuilder.addProjection("gphoto:numphotos");
			filedBuilder.addProjection("media:group");
			// With the default fields, build returns
			// updated,link[@rel='next'],openSearch:totalResults,openSearch:startIndex,openSearch:itemsPerPage,entry[gphoto:numphotos>0](published,updated,gphoto:id,title,gphoto:albumType,gphoto:timestamp,gphoto:numphotos,media:group).
			// The filter and projection therefore attach to entry, the last field.
			filedBuilder.addFilter("gphoto:numphotos", 0, ">");

			String fields = filedBuilder.build();
			mQuery.setFields(fields);
			try {
				returnFeed = mService.getFeed(mQuery, UserFeed.class);
			} catch (ResourceNotFoundException e) {
			    throw new GoogleAuthException("Non User");
            }

		} catch (MalformedURLException e) {
		    Log.e(TAG, "occurred in get albums progress", e);
		} finally {
            mLogger.addSplit("got albums from " + mQuery.getUrl());
        }
		return returnFeed;
	}

	/**
	 * Fetches a user feed from a full URL, such as the next link the default fields keep, using
	 * the same token refresh. The split is recorded only on success.
	 */
	public UserFeed getAlbums(String url) throws IOException,
			ServiceException, GoogleAuthException {
		Preconditions.checkNotNull(mAccountName,
				"Required parameter accountname must be specified.");

		mCredential.getGoogleAccountManager().invalidateAuthToken(
				mCredential.getToken());
		mService.setAuthSubToken(mCredential.getToken());

		try {
			UserFeed returnFeed = mService.getFeed(new URL(url), UserFeed.class);
			mLogger.addSplit("got albums from " + url);
			return returnFeed;
		} catch (ResourceNotFoundException e) {
			throw new GoogleAuthException("Non User");
		}

	}

	/**
	 * Builds fields limited to updated, the total count and entries, keeps only entries updated
	 * after latestUpdated, and delegates to the four-argument overload. The filter becomes
	 * xs:dateTime(updated)>xs:dateTime('...'), with the string form of
	 * getPicasaDateTime(latestUpdated) in place of the dots.
	 */
	public AlbumFeed getMedias(String albumid, long latestUpdated,
			int startIndex) throws IOException, GoogleAuthException,
			ServiceException {
		FieldBuilder filedBuilder = new FieldBuilder();
		filedBuilder.setFields(new String[]{"updated", "openSearch:totalResults", "entry"});
		filedBuilder.addProjection("published");
		filedBuilder.addProjection("updated");
		filedBuilder.addProjection("summary");
		filedBuilder.addProjection("gphoto:id");
		filedBuilder.addProjection("gphoto:timestamp");
		filedBuilder.addProjection("media:group(media:content)");
		filedBuilder.addProjection("georss:where");
		filedBuilder.addFilter("updated", getPicasaDateTime(latestUpdated), ">");
		String fields = filedBuilder.build();

		AlbumFeed feed = getMedias(albumid, latestUpdated, startIndex, fields);
		return feed;
	}

	/**
	 * Fetches up to MAX_RESULTS entries of one album, starting at the 1-based startIndex.
	 * ResourceNotFoundException becomes GoogleAuthException, and other IOExceptions and
	 * ServiceExceptions are rethrown. Any other exception leads to the null at the end.
	 */
	public AlbumFeed getMedias(String albumid, long latestUpdated,
			int startIndex, String fields) throws IOException,
			GoogleAuthException, ServiceException {
		Preconditions.checkNotNull(mAccountName,
				"Required parameter accountname must be specified.");
		Preconditions.checkNotNull(albumid,
				"Required parameter albumid must be specified.");
		AlbumFeed returnFeed = null;

		// invalidate the cached token
		mCredential.getGoogleAccountManager().invalidateAuthToken(
				mCredential.getToken());
		mService.setAuthSubToken(mCredential.getToken());
		Query mQuery = new Query(new URL(BASE_URL + mAccountName + "/"
				+ "albumid" + "/" + albumid));
		mQuery.setStartIndex(startIndex);
		mQuery.setMaxResults(MAX_RESULTS);
		mQuery.setFields(fields);
		try {
			returnFeed = mService.getFeed(mQuery, AlbumFeed.class);
			return returnFeed;
		} catch (ResourceNotFoundException e) {
			throw new GoogleAuthException("Non User");
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof ServiceException) {
                throw (ServiceException) e;
            }
        } finally {
            mLogger.addSplit("got medias from " + mQuery.getUrl());
        }
		return null;
	}

	/**
	 * Wraps an epoch millisecond value in a DateTime that carries the default zone's offset in
	 * minutes at that instant, so daylight saving is taken into account. For example, an offset of
	 * 9 hours is 32,400,000 ms, and dividing by 60,000 gives 540.
	 */
	public static final DateTime getPicasaDateTime(long millisecond) {
		final int tzShift = TimeZone.getDefault().getOffset(millisecond)
				/ (60 * 1000);
		return new DateTime(millisecond, tzShift);
	}

	/**
	 * Returns the DateTime's millisecond value unchanged; its time-zone shift is not applied.
	 */
	public static final long toLocalTime(DateTime updated) {
	    return updated.getValue();
	}

	/**
	 * Lists the user's photos across albums with kind=photo, up to MAX_RESULTS from index 1. It
	 * sets no token itself and uses whatever token the service already holds. A malformed URL
	 * yields null.
	 */
	public UserFeed getMedias() throws IOException, ServiceException,
			GoogleAuthException {
		Preconditions.checkNotNull(mAccountName,
				"Required parameter accountname must be specified.");
		UserFeed returnFeed = null;
		try {
			Query mQuery = new Query(new URL(BASE_URL + mAccountName));
			mQuery.setMaxResults(MAX_RESULTS);
			mQuery.setStartIndex(1);
			mQuery.setStringCustomParameter("kind", "photo");
			returnFeed = mService.query(mQuery, UserFeed.class);
		} catch (ResourceNotFoundException e) {
			throw new GoogleAuthException("Non User");
		} catch (MalformedURLException e) {
		}
		return returnFeed;
	}

	public static class PicasaScope {
		/** Picasa */
		public static final String PICASA = "https://picasaweb.google.com/data/";
	}

	/**
	 * Registers the AlbumEntryCompat extensions on the service's extension profile at
	 * construction, so album entries in returned feeds are parsed with them.
	 */
	private static class PicasawebServiceComat extends PicasawebService {

		public PicasawebServiceComat(String applicationName) {
			super(applicationName);

			AlbumEntryCompat albumEntryCompat = new AlbumEntryCompat();
			albumEntryCompat.declareExtensions(this.extProfile);
		}

	}

	/**
	 * Builds a fields string: the top-level fields joined by commas, then any filters joined by "
	 * and " inside brackets, then any projections inside parentheses. Duplicate filters and
	 * projections are ignored.
	 */
	public static class FieldBuilder {

		private static final String[] DEFAULT_FIELDS = new String[] {
				"updated", "link[@rel='next']",
				"openSearch:totalResults",
				"openSearch:startIndex",
				"openSearch:itemsPerPage", "entry" };

		private final ArrayList<String> filters = new ArrayList<String>();
		private final ArrayList<String> projection = new ArrayList<String>();
		private String[] fields;

		public String build() {

			// An unset field list is replaced by DEFAULT_FIELDS and kept, so a later setFields
			// call still overrides it.
			if (fields == null) {
				fields = DEFAULT_FIELDS;
			}

			final StringBuilder builder = new StringBuilder(Joiner.on(",").join(
					fields));

			if (!filters.isEmpty()) {
				builder.append("[");
				builder.append(Joiner.on(" and ").join(filters));
				builder.append("]");
			}

			if (!projection.isEmpty()) {
				builder.append("(");
				builder.append(Joiner.on(",").join(projection));
				builder.append(")");
			}
			return builder.toString();
		}

		public FieldBuilder setFields(String[] fields) {
			this.fields = fields;
			return this;
		}

		/**
		 * Quotes the value; for example, ("kind", "album", "=") gives kind='album'.
		 */
		public FieldBuilder addFilter(String field, String value, String operator) {
			String filter = field + operator + "'" + value + "'";
			if (!filters.contains(filter)) {
				filters.add(filter);
			}
			return this;
		}

		/**
		 * Numbers stay unquoted; for example, ("gphoto:numphotos", 0, ">") gives
		 * gphoto:numphotos>0.
		 */
		public FieldBuilder addFilter(String field, int value, String operator) {
			String filter = field + operator + value;
			if (!filters.contains(filter)) {
				filters.add(filter);
			}
			return this;
		}

		public FieldBuilder addFilter(String field, long value, String operator) {
			String filter = field + operator + value;
			if (!filters.contains(filter)) {
				filters.add(filter);
			}
			return this;
		}

		/**
		 * Wraps both sides in xs:dateTime so the comparison is made as times rather than as text.
		 */
		public FieldBuilder addFilter(String field, DateTime value,
				String operator) {
			String filter = "xs:dateTime(" + field + ")" + operator
					+ "xs:dateTime('" + value.toString() + "')";
			if (!filters.contains(filter)) {
				filters.add(filter);
			}
			return this;
		}

		public FieldBuilder addProjection(String field) {
			if (!projection.contains(field)) {
				projection.add(field);
			}
			return this;
		}
	}
}
