/*
 * Sends HTTP requests to the JsMedia server. Subclasses supply credentials through authorize.
 * execute stamps each request with the API version header and 20-second connect and read timeouts,
 * then hands it to authorize and sends it. Requests come from a per-instance factory built on one
 * transport that every instance shares.
 */
package jp.co.milarix.jssharelib.v6.net.jsmedia;

import android.content.Context;
import android.util.Pair;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;

import java.io.IOException;

public abstract class AbstractJsMediaClient {

    private static final int VERSION_NUMBER = 1;
    private static final String HEADER_API_VER = "X-JsMediaAPI";

    protected static final HttpTransport mTransport = AndroidHttp.newCompatibleTransport();

    protected final Context mContext;
    protected final HttpRequestFactory mFactory;

    protected AbstractJsMediaClient(Context context) {
        mContext = context;
        mFactory = mTransport.createRequestFactory();
    }

    /**
     * @return APIバージョンヘッダ (ヘッダ名, 値)。JsShareサーバへの要求にも付ける。
     */
    public static Pair<String, String> generateApiVersionHeader() {
        return new Pair<String, String>(HEADER_API_VER, String.valueOf(VERSION_NUMBER));
    }

    public HttpResponse executeGet(JsMediaUrl url) throws IOException {
        return execute(mFactory.buildGetRequest(url));
    }

    /**
     * 端末の認証情報を要求に設定する。
     */
    protected abstract void authorize(HttpRequest request);

    protected HttpResponse execute(HttpRequest request) throws IOException {
        Pair<String, String> version = generateApiVersionHeader();
        // The version header is set before authorize runs, so a subclass could overwrite it there;
        // the shown subclass sets only Authorization.
        request.getHeaders().set(version.first, version.second);
        // Timeouts are in milliseconds: 20000 is 20 seconds for connecting, and again 20 seconds
        // for each read.
        request.setConnectTimeout(20000);
        request.setReadTimeout(20000);
        authorize(request);
        try {
            return request.execute();
        } catch (HttpResponseException e) {
            // 401 is reported with the platform's message for an unanswered challenge, which
            // JsShareAuth reads as "drop the JsMedia credential and retry once".
            if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED) {
                // The HttpResponseException stays attached as the cause, so its status and body
                // remain reachable to the caller.
                throw new IOException("Received authentication challenge is null", e);
            }
            // Any other error status reaches the caller as the unchanged HttpResponseException.
            throw e;
        }
    }
}
