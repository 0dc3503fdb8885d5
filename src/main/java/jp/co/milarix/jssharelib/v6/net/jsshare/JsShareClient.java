/*
 * Implements the client side of a media-sharing server's HTTP API. Each public method builds its
 * request parameters, sends them through the base class's execute or executeGet helpers or through
 * the Google HTTP client factory in mFactory, and maps the status code and body onto model
 * objects, booleans, files or null. Authentication state is static and shared by every instance:
 * setAuthCredentials fills a map of per-account tokens and picks one as the account token, and
 * most calls read it through getAccountToken, which throws IOException until credentials are set.
 * Requests go out as URL-encoded forms, as GETs whose query comes from JsShareUrl fields, or as
 * Apache multipart bodies when a file or JSON part is attached. The nested PostExecutor wraps the
 * form and multipart cases, and JSON bodies are parsed with Gson, mostly through readJson, which
 * closes the reader afterwards.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.UrlEncodedContent;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.milarix.jssharelib.v6.JsShareDefine;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.model.MediaInterface;
import jp.co.milarix.jssharelib.v6.model.NotificationCache;
import jp.co.milarix.jssharelib.v6.model.PublicAlbumInfo;
import jp.co.milarix.jssharelib.v6.net.clients.ExternalServiceClient;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Account;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Album;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.AlbumHistory;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Media;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.ShareAccount;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.TransactionKey;
import jp.co.milarix.jssharelib.v6.util.IOUtil;
import jp.co.milarix.jssharelib.v6.util.JsonUtil;
import jp.co.milarix.jssharelib.v6.util.MediaUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * As HttpRequestInitializer, initialize registers this instance as the interceptor of each request
 * it is handed, and intercept then leaves those requests unchanged.
 */
public class JsShareClient extends AbstractJsShareClient implements JsShareServerClient,
        ExternalServiceClient, HttpRequestInitializer, HttpExecuteInterceptor {
    /** 認証の際に使用したアカウントごとの認証トークン */
    private final static Map<String, String> mCredentials = Collections
            .synchronizedMap(new HashMap<String, String>());
    /** 複数の認証済みアカウントからピックアップされたアカウントトークン */
    private static String mAccountToken = null;

    /**
     * Only passes the context to the base class. The token map and account token are static, so a
     * new instance sees whatever credentials were set earlier through any instance.
     */
    public JsShareClient(Context context) {
        super(context);
    }

    /**
     * Replaces every stored token. The map is cleared first, then each value is parsed as a JSON
     * object and its "token" entry is stored under the same account key; for example {"a":
     * "{\"token\":\"t1\"}"} stores a → t1. Passing null or an empty map leaves no tokens, so the
     * account token becomes null and later calls fail in getAccountToken.
     */
    @Override
    public synchronized void setAuthCredentials(Map<String, String> credentials) {
        mCredentials.clear();
        if (credentials != null) {
            for (String account : credentials
                    .keySet()) {
                String json = credentials.get(account);
                Map<String, String> credential = JsonUtil.fromJson(json,
                        new TypeToken<Map<String, String>>() {
                        }.getType());
                mCredentials.put(account, credential.get("token"));
            }
        }
        // The account token is reset before a new one is picked, so an empty credential map leaves
        // it null instead of keeping an older account's token.
        mAccountToken = null;
        if (mCredentials.size() > 0) {
            // Takes the first value in the map's iteration order and stops. With several accounts
            // the chosen token depends on HashMap ordering, not on the order the credentials were
            // given.
            for (String token : mCredentials.values()) {
                mAccountToken = token;
                break;
            }
        }
    }

    /**
     * Copies the static field into a local first, so the emptiness check and the return see the
     * same value even if setAuthCredentials runs in between. A null or empty token surfaces as
     * IOException, the same type the network calls throw.
     */
    @Override
    public String getAccountToken() throws IOException {
        String accountToken = mAccountToken;
        if (TextUtils.isEmpty(accountToken)) {
            throw new IOException("Received authentication challenge is null");
        }
        return accountToken;
    }

    /**
     * Runs before each request that initialize has attached it to, and adds nothing to that
     * request.
     */
    @Override
    public void intercept(HttpRequest request) throws IOException {
    }

    /**
     * Attaches this object as the execute interceptor of each request built with this initializer.
     */
    @Override
    public void initialize(HttpRequest request) throws IOException {
        request.setInterceptor(this);
    }

    /**
     * Parses a response body and closes its reader, so the connection is released.
     */
    private static <T> T readJson(JsonReader reader, Type type) throws IOException {
        try {
            return JsonUtil.fromJson(reader, type);
        } finally {
            reader.close();
        }
    }

    /**
     * Gson target for the certification response. Its field names must match the JSON keys devid
     * and token, and certifyShareService returns them as a pair in that order.
     */
    private static class CertifyShareResult {
        public String devid;
        public String token;
    }

    /**
     * Gson target for the create-album response. Only albumId and albumToken are read, and
     * createAlbum copies them into a fresh Album.
     */
    private static class CreateAlbumResult {

        public Long albumId;

        public String albumToken;
    }

    /**
     * Registers with the share service through a multipart POST to the given authUrl rather than a
     * JsShareUrl endpoint, and returns (devid, token) on status 200 or null on any other status.
     * Null text arguments are left out of the form by putIf. An IOException closes the icon stream
     * before it is rethrown; on the success path the stream belongs to the multipart body and is
     * not closed here.
     */
    @Override
    public Pair<String, String> certifyShareService(String authUrl, String nickname, String albumToken,
            String accountToken, String comment, String regId, boolean firstTime,
            String iconPath) throws IOException {
        JsShareUrl url = new JsShareUrl(authUrl);
        InputStream is = null;
        try {
            HttpPost req = new HttpPost(url.build());

            MultipartEntity entity = new MultipartEntity();
            putIf(entity, "nickname", nickname);
            putIf(entity, "albumToken", albumToken);
            putIf(entity, "accountToken", accountToken);
            putIf(entity, "comment", comment);
            putIf(entity, "registrationId", regId);

            // With no account token the flag is always "1". Otherwise firstTime true sends "0" and
            // firstTime false sends "1".
            if (TextUtils.isEmpty(accountToken)) {
                putIf(entity, "firstShareFlag", "1");
            } else {
                putIf(entity, "firstShareFlag", firstTime ? "0" : "1");
            }
            // deviceType is fixed at "0", and locale comes from the base class's
            // getAcceptLanguage.
            putIf(entity, "deviceType", "0");
            putIf(entity, "locale", getAcceptLanguage());

            // The icon file is opened here and streamed as the accountIcon part, with its MIME
            // type taken from the path. A missing file throws FileNotFoundException, which the
            // catch below closes over and rethrows.
            if (iconPath != null) {
                is = new FileInputStream(iconPath);
                entity.addPart("accountIcon", new InputStreamBody(is,
                        MediaUtil.getMimeTypeFromPath(iconPath), iconPath));
            }
            req.setEntity(entity);
            HttpResponse res = execute(req);
            final Pair<String, String> ret;
            if (res.getStatusLine().getStatusCode() == 200) {
                JsonReader reader = new JsonReader(new InputStreamReader(res
                        .getEntity().getContent()));
                CertifyShareResult result = readJson(reader,
                        new TypeToken<CertifyShareResult>() {
                        }.getType());
                ret = new Pair<String, String>(result.devid, result.token);
            } else {
                ret = null;
            }
            return ret;
        } catch (IOException e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ie) {
                }
            }
            throw e;
        }
    }

    /**
     * Adds a UTF-8 text part only when the value is non-null, so absent fields are omitted rather
     * than sent empty. The UnsupportedEncodingException is swallowed; the Java platform requires
     * UTF-8 support, so that exception is not expected here.
     */
    private void putIf(MultipartEntity entity, String key, String value) {
        if (value != null) {
            try {
                entity.addPart(key, new StringBody(value, Charset
                        .forName("UTF-8")));
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    /**
     * Boolean form of putIf: true becomes "1", false becomes "0", and null adds no part.
     */
    private void putIf(MultipartEntity entity, String key, Boolean value) {
        try {
            if (value != null) {
                entity.addPart(key, new StringBody(value ? "1" : "0", Charset
                        .forName("UTF-8")));
            }
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * GET with the account token as a query field. On 200 the body is parsed as a TransactionKey,
     * and any other status gives null. The write methods below send that key's transactionId as
     * their transactionKey field.
     */
    @Override
    public TransactionKey getTransactionKey() throws IOException {
        JsShareUrl url = JsShareUrl.transactionKey(mContext);
        url.accountToken = getAccountToken();
        com.google.api.client.http.HttpResponse response = executeGet(url);
        final TransactionKey ret;
        if (response.getStatusCode() == 200) {
            JsonReader reader = new JsonReader(new InputStreamReader(response
                    .getContent(), Charset.forName("UTF-8")));
            TransactionKey result = readJson(reader,
                    new TypeToken<TransactionKey>() {
                    }.getType());
            ret = result;
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * URL-encoded POST in which shareType is always "1". A null transactionKey throws
     * NullPointerException before any request is made. On 200 the body is parsed into
     * CreateAlbumResult and only its id and token are copied into a new Album; other statuses
     * return null.
     */
    @Override
    public Album createAlbum(TransactionKey transactionKey, String albumName,
            String message) throws IOException {
        JsShareUrl url = JsShareUrl.createAlbum(mContext);
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("transactionKey", Long.toString(transactionKey.transactionId));
        param.put("accountToken", getAccountToken());
        param.put("albumName", albumName);
        param.put("message", message);
        param.put("shareType", String.valueOf(1));

        HttpRequest request = mFactory.buildPostRequest(url,
                new UrlEncodedContent(param));
        com.google.api.client.http.HttpResponse response = execute(request);
        final Album ret;
        if (response.getStatusCode() == 200) {
            JsonReader reader = new JsonReader(new InputStreamReader(response
                    .getContent(), Charset.forName("UTF-8")));
            CreateAlbumResult result = readJson(reader,
                    new TypeToken<CreateAlbumResult>() {
                    }.getType());
            Album album = new Album();
            album.albumId = result.albumId;
            album.albumToken = result.albumToken;
            ret = album;
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Multipart POST carrying the transaction, the tokens, the dimensions, the Media object
     * serialized as an application/json part, and the raw content stream typed by filename's
     * extension. Unlike most calls here it does not check the status: whatever body comes back is
     * read as UTF-8 text and parsed as Media. The content stream is not closed here.
     */
    @Override
    public Media uploadMedia(TransactionKey transactionKey, String albumToken,
            Media media, InputStream content, String filename, int width,
            int height) throws IOException {
        JsShareUrl url = JsShareUrl.mediaUpload(mContext);

        HttpPost request = new HttpPost(url.build());

        MultipartEntity entity = new MultipartEntity();
        entity.addPart(
                "transactionKey",
                new StringBody(Long.toString(transactionKey.transactionId),
                        Charset.forName("UTF-8")));
        entity.addPart("accountToken",
                new StringBody(getAccountToken(), Charset.forName("UTF-8")));
        entity.addPart("albumToken",
                new StringBody(albumToken, Charset.forName("UTF-8")));
        entity.addPart("width", new StringBody(Integer.toString(width), Charset
                .forName("UTF-8")));
        entity.addPart("height",
                new StringBody(Integer.toString(height), Charset
                        .forName("UTF-8")));
        entity.addPart("media", new StringBody(JsonUtil.toJson(media),
                "application/json", Charset.forName("UTF-8")));
        entity.addPart("content", new InputStreamBody(content, MediaUtil
                .getMimeTypeFromPath(filename), filename));

        request.setEntity(entity);
        HttpResponse response = execute(request);
        HttpEntity responsedEntity = response.getEntity();
        String json = IOUtil.readString(responsedEntity.getContent(), Charset
                .forName("UTF-8"));
        return JsonUtil.fromJson(json, Media.class);
    }

    /**
     * Sends one part of a video upload, with endFlag passed through as given. The content's
     * filename and MIME type come from media.fileName, not from a separate argument. Returns the
     * response body as a string on 200, and null for 403 or any other status, because ret starts
     * as null.
     */
    @Override
    public String uploadVideoMedia(String accountToken, int endFlag,
            Media media, InputStream content, String meta, String albumName,
            int selectType) throws IOException {
        String ret = null;
        JsShareUrl url = JsShareUrl.videoMediaUpload(mContext);

        HttpPost req = new HttpPost(url.build());

        Charset charset = Charset.forName("UTF-8");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("accountToken", new StringBody(accountToken, charset));
        entity.addPart("endFlag", new StringBody(Integer.toString(endFlag),
                charset));
        entity.addPart("media", new StringBody(JsonUtil.toJson(media),
                "application/json", charset));
        entity.addPart("content",
                new InputStreamBody(content,
                        MediaUtil.getMimeTypeFromPath(media.fileName),
                        media.fileName));
        // The meta part is added only when meta is non-null. albumName and selectType are sent
        // only when meta and albumName are non-null and selectType is positive.
        if (meta != null) {
            entity.addPart("meta", new StringBody(meta, "text/plain", charset));
        }
        if (meta != null && albumName != null && selectType > 0) {
            entity.addPart("albumName", new StringBody(albumName, charset));
            entity.addPart("selectType",
                    new StringBody(Integer.toString(selectType), charset));
        }

        req.setEntity(entity);
        HttpResponse res = execute(req);
        int sc = res.getStatusLine().getStatusCode();
        if (sc == 200) {
            HttpEntity resEntity = res.getEntity();
            ret = IOUtil.readString(resEntity.getContent(), charset);
        } else if (sc == 403) {
            ret = null;
        }
        return ret;
    }

    /**
     * Adds shareAccountId as a sharer of the album. The result is true on 200 and false on other
     * statuses, except 500, which is raised as NonRetryableErrorException instead of a boolean. A
     * null shareAccountId is unboxed by Long.toString and throws NullPointerException before the
     * request.
     */
    @Override
    public boolean appendShare(TransactionKey transactionKey,
            String albumToken, Long shareAccountId) throws IOException {
        final boolean ret;
        JsShareUrl url = JsShareUrl.sharerAdding(mContext);
        HashMap<String, String> param = new HashMap<String, String>();
        param
                .put("transactionKey", Long
                        .toString(transactionKey.transactionId));
        param.put("accountToken", getAccountToken());
        param.put("albumToken", albumToken);
        param.put("shareAccountId", Long.toString(shareAccountId));

        HttpRequest request = mFactory.buildPostRequest(url,
                new UrlEncodedContent(param));
        com.google.api.client.http.HttpResponse response = execute(request);
        int statusCode = response.getStatusCode();
        if (statusCode == 200) {
            ret = true;
        } else if (statusCode == 500) {
            throw new NonRetryableErrorException();
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Same form shape as appendShare but keyed by albumSharerId. Only 200 counts as success, and a
     * 500 here is simply false.
     */
    @Override
    public boolean removeShare(TransactionKey transactionKey,
            String albumToken, Long albumSharerId) throws IOException {
        JsShareUrl url = JsShareUrl.sharerDelete(mContext);
        HashMap<String, String> param = new HashMap<String, String>();
        param
                .put("transactionKey", Long
                        .toString(transactionKey.transactionId));
        param.put("accountToken", getAccountToken());
        param.put("albumToken", albumToken);
        param.put("albumSharerId", Long.toString(albumSharerId));

        HttpRequest request = mFactory.buildPostRequest(url,
                new UrlEncodedContent(param));
        com.google.api.client.http.HttpResponse response = execute(request);
        return response.getStatusCode() == 200;
    }

    /**
     * mediaId is sent as given, and the result is true only on status 200.
     */
    @Override
    public boolean deleteMedia(TransactionKey transactionKey,
            String albumToken, String mediaId) throws IOException {
        JsShareUrl url = JsShareUrl.mediaDelete(mContext);
        HashMap<String, String> param = new HashMap<String, String>();
        param
                .put("transactionKey", Long
                        .toString(transactionKey.transactionId));
        param.put("accountToken", getAccountToken());
        param.put("albumToken", albumToken);
        param.put("mediaId", mediaId);

        HttpRequest request = mFactory.buildPostRequest(url,
                new UrlEncodedContent(param));
        com.google.api.client.http.HttpResponse response = execute(request);
        return response.getStatusCode() == 200;
    }

    /**
     * Sends both albumToken and the numeric albumId. albumId is unboxed by Long.toString, so a
     * null value throws NullPointerException before any request.
     */
    @Override
    public boolean deleteAlbum(TransactionKey transactionKey,
            String albumToken, Long albumId) throws IOException {
        JsShareUrl url = JsShareUrl.albumDelete(mContext);
        HashMap<String, String> param = new HashMap<String, String>();
        param
                .put("transactionKey", Long
                        .toString(transactionKey.transactionId));
        param.put("accountToken", getAccountToken());
        param.put("albumToken", albumToken);
        param.put("albumId", Long.toString(albumId));

        HttpRequest request = mFactory.buildPostRequest(url,
                new UrlEncodedContent(param));
        com.google.api.client.http.HttpResponse response = execute(request);
        return response.getStatusCode() == 200;
    }

    /**
     * Returns the open response stream on 200, for the caller to read and close, and null on other
     * statuses. This overload POSTs the tokens and mediaId, while the three-argument overload
     * fetches by the media's URI.
     */
    @Override
    public InputStream downloadMedia(String albumToken, String mediaId)
            throws IOException {
        JsShareUrl url = JsShareUrl.mediaDownload(mContext);
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("accountToken", getAccountToken());
        param.put("albumToken", albumToken);
        param.put("mediaId", mediaId);

        HttpRequest request = mFactory.buildPostRequest(url,
                new UrlEncodedContent(param));
        com.google.api.client.http.HttpResponse response = execute(request);
        final InputStream ret;
        if (response.getStatusCode() == 200) {
            ret = response.getContent();
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Fetches the media through getMediaContent, which also reports the response Content-Type.
     * That type goes to JsShareLib.getDownloadMediaFile to choose the target file. Returns null
     * when no stream is available, or when the target already exists and does not end in .xml; an
     * existing .xml target is overwritten. The input stream is closed in the outer finally on
     * every path, the early returns included.
     */
    @Override
    public File downloadMedia(String albumToken, Long albumId,
            MediaInterface media) throws IOException {
        InputStream is = null;
        final File ret;
        try {
            // One-slot array used as an output parameter: getMediaContent writes the response
            // Content-Type into element 0.
            String[] contentType = new String[1];
            is = getMediaContent(media, contentType);
            if (is == null) {
                return null;
            }

            File downloadLocation = JsShareLib.getDownloadMediaFile(albumId,
                    media.getMediaId(), contentType[0]);
            if (downloadLocation.exists()
                    && !downloadLocation.getName().endsWith(".xml")) {
                return null;
            }
            // Parent folders are created only when the target file does not exist yet.
            if (!downloadLocation.exists()) {
                downloadLocation.getParentFile().mkdirs();
            }
            {
                FileOutputStream os = new FileOutputStream(downloadLocation);
                try {
                    IOUtil.copy(is, os);
                } catch (IOException e) {
                    downloadLocation.delete();
                    throw e;
                } finally {
                    os.close();
                }
            }
            ret = downloadLocation;
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return ret;
    }

    /**
     * Multipart POST to the account update endpoint with the nickname, a fixed deviceType "0", the
     * locale and iconDeleteFlag "1" or "0", plus the icon file when iconPath is set. Returns the
     * parsed Account on 200 and null otherwise. Any IOException inside the try, including a
     * missing token from getAccountToken or an unreadable icon path, closes the icon stream and is
     * turned into a null return.
     */
    @Override
    public Account updateAccount(String nickname, String iconPath,
            boolean deleteIcon) throws IOException {
        JsShareUrl url = JsShareUrl.accountUpdate(mContext);
        InputStream is = null;
        try {
            HttpPost req = new HttpPost(url.build());

            MultipartEntity entity = new MultipartEntity();
            putIf(entity, "accountToken", getAccountToken());
            putIf(entity, "nickname", nickname);
            putIf(entity, "deviceType", "0");
            putIf(entity, "locale", getAcceptLanguage());
            putIf(entity, "iconDeleteFlag", deleteIcon ? "1" : "0");

            if (iconPath != null) {
                is = new FileInputStream(iconPath);
                entity.addPart("accountIcon", new InputStreamBody(is,
                        MediaUtil.getMimeTypeFromPath(iconPath), iconPath));
            }
            req.setEntity(entity);
            HttpResponse res = execute(req);
            if (res.getStatusLine().getStatusCode() == 200) {
                JsonReader reader = new JsonReader(new InputStreamReader(res
                        .getEntity().getContent(), Charset.forName("UTF-8")));
                return readJson(reader,
                        new TypeToken<Account>() { }.getType());
            } else {
                return null;
            }
        } catch (IOException e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ie) {
                }
            }
            return null;
        }
    }

    /**
     * URL-encoded POST. On 200 the whole body is parsed as an Album, whereas createAlbum copies
     * only two fields.
     */
    @Override
    public Album updateAlbum(TransactionKey transactionKey, String albumToken,
            String albumName, String message) throws IOException {
        JsShareUrl url = JsShareUrl.albumUpdate(mContext);
        HashMap<String, String> param = new HashMap<String, String>();
        param
                .put("transactionKey", Long
                        .toString(transactionKey.transactionId));
        param.put("accountToken", getAccountToken());
        param.put("albumToken", albumToken);
        param.put("albumName", albumName);
        param.put("message", message);

        HttpRequest request = mFactory.buildPostRequest(url,
                new UrlEncodedContent(param));
        com.google.api.client.http.HttpResponse response = execute(request);
        final Album ret;
        if (response.getStatusCode() == 200) {
            JsonReader reader = new JsonReader(new InputStreamReader(response
                    .getContent(), Charset.forName("UTF-8")));
            Album album = readJson(reader,
                    new TypeToken<Album>() {
                    }.getType());
            ret = album;
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * GET with the token as a query field; 200 yields the parsed Account, and any other status
     * yields null.
     */
    @Override
    public Account getAccount() throws IOException {
        JsShareUrl url = JsShareUrl.account(mContext);
        url.accountToken = getAccountToken();
        com.google.api.client.http.HttpResponse res = executeGet(url);
        final Account ret;
        if (res.getStatusCode() == 200) {
            JsonReader reader = new JsonReader(new InputStreamReader(res
                    .getContent(), Charset.forName("UTF-8")));
            Account result = readJson(reader,
                    new TypeToken<Account>() {
                    }.getType());
            ret = result;
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Reads the body as text without checking the status. An empty body gives null, and otherwise
     * the text is parsed as a long, so "42" becomes 42L. A non-numeric body throws
     * NumberFormatException.
     */
    @Override
    public Long getCurrentMediaVersion() throws IOException {
        JsShareUrl url = JsShareUrl.currentVersion(mContext);
        url.accountToken = getAccountToken();
        com.google.api.client.http.HttpResponse res = executeGet(url);
        String version = res.parseAsString();
        if (TextUtils.isEmpty(version)) {
            return null;
        } else {
            return Long.parseLong(version);
        }
    }

    /**
     * Paged GET using the from, to and mediaLimit query fields, calling the four-argument
     * executeGet with 20000, 60000 and null. Only 200 is parsed; 204 and every other status return
     * an empty list, so an empty list appears both for no content and for an error status.
     */
    @Override
    public List<Album> getAlbumList(Long from, Long to, int mediaLimit)
            throws IOException {
        JsShareUrl url = JsShareUrl.albumList(mContext);
        url.accountToken = getAccountToken();
        url.from = from;
        url.to = to;
        url.mediaLimit = mediaLimit;
        com.google.api.client.http.HttpResponse res = executeGet(url, 20000, 60000, null);
        final List<Album> ret;
        if (res.getStatusCode() == 204) {
            ret = new ArrayList<Album>();
        } else if (res.getStatusCode() == 200) {
            JsonReader reader = new JsonReader(new InputStreamReader(res
                    .getContent(), Charset.forName("UTF-8")));
            List<Album> albums = readJson(reader,
                    new TypeToken<List<Album>>() {
                    }.getType());
            ret = albums;
        } else {
            ret = new ArrayList<Album>();
        }
        return ret;
    }

    /**
     * Same paging and status mapping as getAlbumList, scoped to one album by albumToken.
     */
    @Override
    public List<Media> getMediaList(String albumToken, Long from, Long to)
            throws IOException {
        JsShareUrl url = JsShareUrl.mediaList(mContext);
        url.accountToken = getAccountToken();
        url.albumToken = albumToken;
        url.from = from;
        url.to = to;
        com.google.api.client.http.HttpResponse res = executeGet(url, 20000, 60000, null);
        final List<Media> ret;
        if (res.getStatusCode() == 204) {
            ret = new ArrayList<Media>();
        } else if (res.getStatusCode() == 200) {
            JsonReader reader = new JsonReader(new InputStreamReader(res
                    .getContent(), Charset.forName("UTF-8")));
            List<Media> medias = readJson(reader,
                    new TypeToken<List<Media>>() {
                    }.getType());
            ret = medias;
        } else {
            ret = new ArrayList<Media>();
        }
        return ret;
    }

    /**
     * lastDate, accountLimit and sortType travel as query fields. 304 is handled like 204 and
     * yields an empty list, as does any other status except 200.
     */
    @Override
    public List<ShareAccount> getShareAccountList(Long lastDate,
            int accountLimit, int sortType) throws IOException {
        JsShareUrl url = JsShareUrl.shareAccountList(mContext);
        url.accountToken = getAccountToken();
        url.lastDate = lastDate;
        url.accountLimit = accountLimit;
        url.sortType = sortType;

        com.google.api.client.http.HttpResponse res = executeGet(url, 20000, 60000, null);
        final List<ShareAccount> ret;
        if (res.getStatusCode() == 204) {
            ret = new ArrayList<ShareAccount>();
        } else if (res.getStatusCode() == 304) {
            ret = new ArrayList<ShareAccount>();
        } else if (res.getStatusCode() == 200) {
            JsonReader reader = new JsonReader(new InputStreamReader(res
                    .getContent(), Charset.forName("UTF-8")));
            List<ShareAccount> shareAccounts = readJson(reader,
                    new TypeToken<List<ShareAccount>>() {
                    }.getType());
            ret = shareAccounts;
        } else {
            ret = new ArrayList<ShareAccount>();
        }
        return ret;
    }

    /**
     * Same 204, 200 and other-status mapping as the list calls above, but using executeGet's
     * shorter overload.
     */
    @Override
    public List<AlbumHistory> getAlbumHistoryList(String albumToken, Long from,
            Long to) throws IOException {
        JsShareUrl url = JsShareUrl.historyList(mContext);
        url.accountToken = getAccountToken();
        url.albumToken = albumToken;
        url.from = from;
        url.to = to;
        com.google.api.client.http.HttpResponse res = executeGet(url);
        final List<AlbumHistory> ret;
        if (res.getStatusCode() == 204) {
            ret = new ArrayList<AlbumHistory>();
        } else if (res.getStatusCode() == 200) {
            JsonReader reader = new JsonReader(new InputStreamReader(res
                    .getContent(), Charset.forName("UTF-8")));
            List<AlbumHistory> histories = readJson(reader,
                    new TypeToken<List<AlbumHistory>>() {
                    }.getType());
            ret = histories;
        } else {
            ret = new ArrayList<AlbumHistory>();
        }
        return ret;
    }

    /**
     * Constant identifier this client reports as its ExternalServiceClient service type.
     */
    @Override
    public String getServiceType() {
        return "net.jsShare";
    }

    /**
     * Gson target for one entry of a media's thumbnail JSON; getThumbnail reads uri, width and
     * height from each entry.
     */
    public static class Thumbnail {
        public String uri;

        public int width;

        public int height;
    }

    /**
     * Picks a thumbnail URL from the media's stored JSON list and downloads it with
     * request.execute() directly, not through the base class helpers. The default is the last
     * entry, and the loop then prefers the first entry whose width and height both reach sizeHint.
     * For entries 100x100, 480x360 and 800x600 with sizeHint 480, 480x360 fails on height and
     * 800x600 is used; with sizeHint 1000 nothing matches and the last entry is kept. Malformed
     * JSON is only logged and leads to null.
     */
    @Override
    public InputStream getThumbnail(MediaInterface media, int sizeHint)
            throws IOException {
        List<Thumbnail> thumbnails = null;
        try {
            thumbnails = JsonUtil.fromJson(
                    media.getThumbnailData(),
                    new TypeToken<List<Thumbnail>>() {
                    }.getType());
        } catch (JsonSyntaxException e) {
            Log.d(getClass().getSimpleName(),
                    "Thumbnail parse error of shared server. ", e);
        }

        String uri = null;
        if (thumbnails != null && thumbnails.size() > 0) {
            uri = thumbnails.get(thumbnails.size() - 1).uri;
        }

        /**
         * オリジナルの代替画像として指定されたサイズのサムネイルを返す.
         */
        if (thumbnails != null) {
            for (Thumbnail thumbnail : thumbnails) {
                if (thumbnail.width >= sizeHint && thumbnail.height >= sizeHint) {
                    uri = thumbnail.uri;
                    break;
                }
            }
        }

        if (uri == null) {
            return null;
        }

        GenericUrl url = new GenericUrl(uri);

        HttpRequest request = mFactory.buildGetRequest(url);
        com.google.api.client.http.HttpResponse response = request.execute();
        if (response.getStatusCode() == 200) {
            return response.getContent();
        }

        return null;
    }

    /**
     * Delegates with sizeHint 480, so the first listed thumbnail that is at least 480 on both
     * sides is chosen, falling back to the last entry.
     */
    @Override
    public InputStream getLargeThumbnail(MediaInterface media)
            throws IOException {
        return getThumbnail(media, 480);
    }

    /**
     * GETs the media URI directly and returns the content stream without checking the status code.
     * The response Content-Type is stored in out_contentType[0], so the array needs at least one
     * slot. A NullPointerException raised while building the URL is logged and becomes a null
     * return, which downloadMedia treats as nothing to save.
     */
    @Override
    public InputStream getMediaContent(MediaInterface media,
            String[] out_contentType) throws IOException {
        GenericUrl url;
        try {
            url = new GenericUrl(media.getMediaUri());
        } catch (NullPointerException e) {
            Log.e(getClass().getSimpleName(), "Invalid media URI", e);
            return null;
        }

        HttpRequest request = mFactory.buildGetRequest(url);
        com.google.api.client.http.HttpResponse response = request.execute();
        out_contentType[0] = response.getContentType();
        return response.getContent();
    }

    /**
     * Media objects from this server already carry their content type, so no request is made for
     * them. For any other MediaInterface a GET is issued only to read the Content-Type header, and
     * the response is disconnected without reading the body.
     */
    @Override
    public String getMediaContentType(MediaInterface media) throws IOException {
        final String ret;
        if (media instanceof Media) {
            Media shareMedia = (Media) media;
            ret = shareMedia.contentType;
        } else {
            GenericUrl url = new GenericUrl(media.getMediaUri());
            HttpRequest request = mFactory.buildGetRequest(url);
            com.google.api.client.http.HttpResponse response = request.execute();
            ret = response.getContentType();
            response.disconnect();
        }
        return ret;
    }

    /**
     * Makes no network call: it pairs the media URI with the content type the caller passes in.
     */
    @Override
    public Pair<String, String> getContentsUrl(MediaInterface media,
            String contentType) {
        return new Pair<String, String>(media.getMediaUri(),
                contentType);
    }

    /**
     * POSTs the album and account tokens. The result is true only when the status is 200 and the
     * body parses to an integer other than 1: "0" gives true, "1" gives false, and a 404 gives
     * false. A non-numeric 200 body throws NumberFormatException.
     */
    @Override
    public boolean isAlreadyShared(String albumToken) throws IOException {
        boolean ret = true;
        com.google.api.client.http.HttpResponse hr = new PostExecutor(JsShareUrl.firstShareCheck(mContext))
                .put("albumToken", albumToken).put("accountToken", getAccountToken()).exec();
        if (hr.getStatusCode() == 200) {
            String result = hr.parseAsString();
            if (Integer.valueOf(1).equals(Integer.parseInt(result))) {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Reads only the first line of the body as UTF-8, then closes the reader. readLine returns
     * null when the body is empty.
     */
    private String getContentString(com.google.api.client.http.HttpResponse response) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(response.getContent(), Charset.forName("UTF-8")));
            return reader.readLine();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Inner builder, not static, so it can use the enclosing client's mFactory and execute. The
     * String put skips null values, so optional fields can be chained without checks, while the
     * long put always adds. exec sends a URL-encoded form; execMultipart is the path that can
     * carry the file set by putFile.
     */
    class PostExecutor {
        private JsShareUrl url;
        private HashMap<String, String> params = new HashMap<String, String>();
        private String fileKey;
        private String fileValue;
        private InputStream in;
        public PostExecutor(JsShareUrl url) {
            this.url = url;
        }
        public PostExecutor put(String key, String value) {
            if (value != null) {
                params.put(key, value);
            }
            return this;
        }
        public PostExecutor put(String key, long value) {
            params.put(key, Long.toString(value));
            return this;
        }
        public PostExecutor putFile(String key, String value) {
            fileKey = key;
            fileValue = value;
            return this;
        }
        public com.google.api.client.http.HttpResponse exec() throws IOException {
            // A file cannot travel in a URL-encoded form, so exec fails fast with
            // IllegalArgumentException once putFile has set a path.
            if (fileValue != null) {
                throw new IllegalArgumentException();
            }
            HttpRequest req = mFactory.buildPostRequest(url,
                    new UrlEncodedContent(params));
            return execute(req);
        }
        /**
         * Each stored parameter becomes a UTF-8 text part, and the file, if any, is opened and
         * streamed under fileKey. The opened stream is kept in the in field and is not closed
         * here.
         */
        public HttpResponse execMultipart() throws IOException {
            MultipartEntity entity = new MultipartEntity();
            for (String key : params.keySet()) {
                entity.addPart(key, new StringBody(params.get(key), Charset.forName("UTF-8")));
            }
            if (fileValue != null) {
                in = new FileInputStream(fileValue);
                entity.addPart(fileKey, new InputStreamBody(in, MediaUtil
                        .getMimeTypeFromPath(fileValue), fileValue));
            }
            HttpPost req = new HttpPost(url.build());
            req.setEntity(entity);
            return execute(req);
        }
    }

    /**
     * 共有リクエストへの応答結果を送信する.
     *
     * @param key
     * @param notificationCacheId
     * @param accept
     * @return 成功失敗
     * @throws IOException
     */
    private boolean requestResult(TransactionKey key, String notificationCacheId, boolean accept) throws IOException {
        // resultType is "0" for accept and "1" for decline. The transactionId goes through the
        // long put and is always sent, while a null notificationCacheId is dropped by the String
        // put.
        com.google.api.client.http.HttpResponse res = new PostExecutor(JsShareUrl.requestResult(mContext))
        .put("transactionKey", key.transactionId)
        .put("accountToken", getAccountToken())
        .put("notificationCacheId", notificationCacheId)
        .put("resultType", accept ? "0" : "1").exec();
        return res.getStatusCode() == 200;
    }

    /**
     * Accepting is requestResult with resultType "0"; the result is true only on status 200.
     */
    @Override
    public boolean acceptSharing(TransactionKey key, String notificationCacheId) throws IOException {
        return requestResult(key, notificationCacheId, true);
    }

    /**
     * Declining is requestResult with resultType "1".
     */
    @Override
    public boolean declineSharing(TransactionKey key, String notificationCacheId) throws IOException {
        return requestResult(key, notificationCacheId, false);
    }

    /**
     * POSTs the cache id and the account token to the noticeComp endpoint, and returns true only
     * on status 200.
     */
    @Override
    public boolean clearNotification(String notificationCacheId) throws IOException {
        com.google.api.client.http.HttpResponse res = new PostExecutor(JsShareUrl.noticeComp(mContext))
        .put("notificationCacheId", notificationCacheId)
        .put("accountToken", getAccountToken()).exec();
        return res.getStatusCode() == 200;
    }

    /**
     * Reuses the account update endpoint as a URL-encoded form rather than multipart. It sends the
     * nickname, the locale, deviceType 0 and iconDeleteFlag 0, so no icon deletion is requested. A
     * null nickname or regId is simply omitted by put.
     */
    @Override
    public boolean updateRegistrationId(String nickname, String regId) throws IOException {
        // The registration field name is passed exactly as written.
        com.google.api.client.http.HttpResponse res = new PostExecutor(JsShareUrl.accountUpdate(mContext))
        .put("accountToken", getAccountToken())
        .put("nickname", nickname)
        .put("locale", getAcceptLanguage())
        .put("deviceType", 0L)
        .put("registractionId", regId)
        .put("iconDeleteFlag", 0L).exec();
        return res.getStatusCode() == 200;
    }

    /**
     * Same form as updateRegistrationId, without a registration id; the result is true only on
     * status 200.
     */
    @Override
    public boolean removeIcon(String nickname) throws IOException {
        // iconDeleteFlag 1 asks the account update to drop the icon.
        com.google.api.client.http.HttpResponse res = new PostExecutor(JsShareUrl.accountUpdate(mContext))
        .put("accountToken", getAccountToken())
        .put("nickname", nickname)
        .put("locale", getAcceptLanguage())
        .put("deviceType", 0L)
        .put("iconDeleteFlag", 1L).exec();
        return res.getStatusCode() == 200;
    }

    /**
     * POSTs to shareUriUpdate within a transaction and returns the response body text on 200, null
     * otherwise.
     */
    @Override
    public String changeSharingURL(TransactionKey key, String albumToken) throws IOException {
        com.google.api.client.http.HttpResponse res = new PostExecutor(JsShareUrl.shareUriUpdate(mContext))
        .put("transactionKey", key.transactionId)
        .put("accountToken", getAccountToken())
        .put("albumToken", albumToken).exec();
        return res.getStatusCode() == 200 ? res.parseAsString() : null;
    }

    /**
     * GET counterpart through shareUri with the account and album tokens; it returns the body text
     * on 200 and null otherwise.
     */
    @Override
    public String getSharingURL(String albumToken) throws IOException {
        JsShareUrl url = JsShareUrl.shareUri(mContext);
        url.accountToken = getAccountToken();
        url.albumToken = albumToken;
        com.google.api.client.http.HttpResponse res = executeGet(url);
        return res.getStatusCode() == 200 ? res.parseAsString() : null;
    }

    /**
     * Sends only albumToken and albumId, without the account token. albumId arrives as a string
     * and is parsed with Long.parseLong, so a null or non-numeric value throws
     * NumberFormatException before any request.
     */
    @Override
    public PublicAlbumInfo getPublicAlbumInfo(String albumToken, String albumId)
            throws IOException {
        JsShareUrl url = JsShareUrl.uriAlbumInfo(mContext);
        url.albumToken = albumToken;
        url.albumId = Long.parseLong(albumId);
        com.google.api.client.http.HttpResponse res = executeGet(url);
        if (res.getStatusCode() == 200) {
            JsonReader reader = null;
            try {
                reader = new JsonReader(new InputStreamReader(res.getContent(), Charset.forName("UTF-8")));
                return JsonUtil.fromJson(reader, PublicAlbumInfo.class);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the parsed array on 200 and null on any other status, unlike the list methods above,
     * which return empty lists.
     */
    @Override
    public NotificationCache[] getNotificationCache() throws IOException {
        JsShareUrl url = JsShareUrl.noticeList(mContext);
        url.accountToken = getAccountToken();
        com.google.api.client.http.HttpResponse res = executeGet(url);
        if (res.getStatusCode() == 200) {
            JsonReader reader = null;
            try {
                reader = new JsonReader(new InputStreamReader(res.getContent(), Charset.forName("UTF-8")));
                return JsonUtil.fromJson(reader, NotificationCache[].class);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } else {
            return null;
        }
    }

    /**
     * POST with only the account token. On 200 the body is read as a JSON array of strings;
     * otherwise the result is null.
     */
    @Override
    public List<String> getSlideshowBgmList() throws IOException {
        com.google.api.client.http.HttpResponse res = new PostExecutor(JsShareUrl.slideshowBgmList(mContext))
        .put("accountToken", getAccountToken()).exec();
        if (res.getStatusCode() != 200) {
            return null;
        }
        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(res.getContent(), Charset
                    .forName("UTF-8")));
            return JsonUtil.fromJson(reader, new TypeToken<List<String>>() {}.getType());
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * The file's own name is sent as bgmName, and the body is written into that same File,
     * replacing its contents. Both streams are closed after copying. No parent folder is created
     * here, so it must already exist.
     */
    @Override
    public File downloadSlideshowBgm(File bgm) throws IOException {
        com.google.api.client.http.HttpResponse res = new PostExecutor(JsShareUrl.slideshowBgm(mContext))
        .put("bgmName", bgm.getName())
        .put("accountToken", getAccountToken()).exec();
        if (res.getStatusCode() != 200) {
            return null;
        }
        InputStream is = res.getContent();
        FileOutputStream os = new FileOutputStream(bgm);
        try {
            IOUtil.copy(is, os);
        } finally {
            os.close();
            is.close();
        }
        return bgm;
    }

    /**
     * notificationCacheId binds to the long put overload by unboxing, so a null id throws
     * NullPointerException. albumId is not sent and serves only to name the folder and the file.
     */
    @Override
    public File downloadSlideshowVideo(Long notificationCacheId, String albumId, String albumToken) throws IOException {
        com.google.api.client.http.HttpResponse res = new PostExecutor(JsShareUrl.slideshowVideo(mContext))
        .put("albumToken", albumToken)
        .put("accountToken", getAccountToken())
        .put("notificationCacheId", notificationCacheId).exec();
        if (res.getStatusCode() != 200) {
            return null;
        }
        File dir = new File(JsShareDefine.PATH_DOWNLOAD_PICTURE_ROOT, albumId);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The result path is PATH_DOWNLOAD_PICTURE_ROOT/albumId/albumId; for album "12" that is
        // …/12/12. A second download for the same album overwrites the first.
        File file = new File(dir, albumId);
        InputStream is = res.getContent();
        FileOutputStream os = new FileOutputStream(file);
        try {
            IOUtil.copy(is, os);
        } finally {
            os.close();
            is.close();
        }
        return file;
    }

}
