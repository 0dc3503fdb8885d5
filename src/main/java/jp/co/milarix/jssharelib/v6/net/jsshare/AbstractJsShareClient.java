/*
 * Base class for clients that talk to the share server over HTTP through two stacks: the Google
 * HTTP client, with a request factory built from one shared transport, and Apache's
 * DefaultHttpClient, built new for each call. Every request sent through either path carries the
 * share API version header plus the extra version header produced by the media client. The Apache
 * path turns a 413 reply into EntityLargeException and any other non-200 reply into
 * HttpStatusCodeException, shutting down its client first. Subclasses supply credentials through
 * setAuthCredentials.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare;

import android.content.Context;
import android.util.Pair;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;

import jp.co.milarix.jssharelib.v6.net.jsmedia.AbstractJsMediaClient;
import jp.co.milarix.jssharelib.v6.util.IOUtil;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class AbstractJsShareClient {

    /**
     * Sent as the X-ShareAPI header value on both request paths; the Google path sets it as an
     * integer, the Apache path as its decimal string.
     */
    private static final int VERSION_NUMBER = 2;
    private static final String HEADER_API_VER = "X-ShareAPI";
    
    /**
     * One transport shared by every instance; each client builds its own request factory from it.
     */
    protected static final HttpTransport mTransport = AndroidHttp.newCompatibleTransport();

    protected final Context mContext;
    protected final HttpRequestFactory mFactory;

    protected AbstractJsShareClient(Context context) {
        mContext = context;
        mFactory = mTransport.createRequestFactory(); // 未認証のrequest-factory
    }

    /**
     * HttpHeaders.set replaces any earlier value, so calling this more than once on one request,
     * as the execute overloads do, still leaves a single copy of each header.
     */
    private void setVersionHeader(HttpRequest req) {
        req.getHeaders().set(HEADER_API_VER, VERSION_NUMBER);

        // バージョンヘッダを設定する
        Pair<String, String> version = AbstractJsMediaClient.generateApiVersionHeader();
        req.getHeaders().set(version.first, version.second);
    }

    /**
     * Builds a GET for the URL with the given timeouts in milliseconds; a non-null etag is sent as
     * If-None-Match so the server may answer 304 instead of a body.
     */
    public HttpResponse executeGet(JsShareUrl url, int connectTimeout,
            int readTimeout, String etag) throws IOException {
        HttpRequest request = mFactory.buildGetRequest(url);
        setVersionHeader(request);
        request.setConnectTimeout(connectTimeout);
        request.setReadTimeout(readTimeout);
        if (etag != null) {
            request.getHeaders().setIfNoneMatch(etag);
        }

        return execute(request);
    }

    /**
     * Uses 20-second connect and read timeouts and no etag.
     */
    public HttpResponse executeGet(JsShareUrl url) throws IOException {
        return executeGet(url, 20000, 20000, null);
    }

    /**
     * Same setup as executeGet, but for a request of any method that the caller has already built.
     */
    public HttpResponse execute(HttpRequest request, int connectTimeout,
            int readTimeout, String etag) throws IOException {
        setVersionHeader(request);
        request.setConnectTimeout(connectTimeout);
        request.setReadTimeout(readTimeout);
        if (etag != null) {
            request.getHeaders().setIfNoneMatch(etag);
        }
        return execute(request);
    }

    /**
     * The catch rethrows HttpResponseException unchanged, so error replies reach the caller as
     * that type.
     */
    protected HttpResponse execute(HttpRequest request) throws IOException {
        setVersionHeader(request);
        try {
            HttpResponse response = request.execute();
            return response;
        } catch (HttpResponseException e) {
            // 後処理にエラーを返すため、エラーをスロー
            throw e;
        }
    }
    
    /**
     * 認証情報を設定する。
     */
    public abstract void setAuthCredentials(Map<String, String> credentials);
    

    /**
     * Wraps the Apache path with 20-second connection and socket timeouts.
     */
    protected org.apache.http.HttpResponse execute(HttpUriRequest request)
            throws IOException {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        return execute(request, params);
    }
    
    /**
     * @return Accept-Languageで指定される言語。
     * <lang>-<region>の語句となる。
     */
    protected String getAcceptLanguage() {
    	// For a Japanese locale in Japan this gives ja-JP; a locale with no country gives the
    	// language followed by a bare hyphen.
    	Locale locale = Locale.getDefault();
    	return String.format("%s-%s", locale.getLanguage(), locale.getCountry());
    }

    protected org.apache.http.HttpResponse execute(HttpUriRequest request, HttpParams params)
            throws IOException {
    	
    	// 共通ヘッダの設定
    	request.addHeader(HEADER_API_VER, String.valueOf(VERSION_NUMBER));

        // バージョンヘッダを設定する
        Pair<String, String> version = AbstractJsMediaClient.generateApiVersionHeader();
        request.addHeader(version.first, version.second);

        // リクエスト実行
        HttpClient client = new DefaultHttpClient(params);
        org.apache.http.HttpResponse response;
        try {
            // A connection failure shuts down the new client before rethrowing, so its connection
            // manager is not left open.
            response = client.execute(request);
        } catch (IOException e) {
            client.getConnectionManager().shutdown();
            throw e;
        }
        // 413 is checked first so that it surfaces as EntityLargeException rather than as the
        // generic status exception.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_REQUEST_TOO_LONG) {
        	client.getConnectionManager().shutdown();
        	throw new EntityLargeException();
        }
        // Any status other than 200, including other 2xx codes such as 202, is treated as an error
        // here; for example, a 500 reply whose body is oops gives a message made of the status
        // line, a newline, then oops.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        	String errmsg;
        	try {
        	    // The body is read as UTF-8; if reading fails for any reason, the message falls
        	    // back to the status line alone.
        	    String responsedContent = IOUtil.readString(response.getEntity().getContent(), Charset.forName("UTF-8"));
        		errmsg = String.format("%s\n%s", response.getStatusLine().toString(), responsedContent);
        	} catch (Exception e) {
        		errmsg = response.getStatusLine().toString();
        	}
        	HttpStatusCodeException exception = 
        			new HttpStatusCodeException(errmsg, response.getStatusLine().getStatusCode());
            client.getConnectionManager().shutdown();
            throw exception;
        }
        // On 200 the client is not shut down, because the caller still has to read the response
        // entity.
        return response;
    }

    public static class EntityLargeException extends IOException {
		private static final long serialVersionUID = 5266681064175664466L;

		public EntityLargeException() {
		}
		
		public EntityLargeException(String message) {
			super(message);
		}
    }
    
    /**
     * Carries the HTTP status of a rejected Apache-path reply; it is null when built with the
     * no-arg constructor.
     */
    public static class HttpStatusCodeException extends IOException {
    	private static final long serialVersionUID = 673831578330197742L;
    	private Integer httpStatusCode = null;
    	
    	public HttpStatusCodeException() { }
    	public HttpStatusCodeException(String message, int httpStatusCode) { 
    		super(message); 
    		this.httpStatusCode = httpStatusCode;
    	}
    	/**
    	 * @return the httpStatusCode
    	 */
    	public Integer getHttpStatusCode() {
    		return httpStatusCode;
    	}
    }
}
