/*
 * Calls the image-recognition web API over HTTP and turns its JSON replies into result DTOs.
 * getAccount obtains a device id once and caches it in shared preferences; addAuthorizationInfo
 * then puts that id into the Authorization header of later requests. post uploads one image with
 * its metadata, get fetches recognition results in batches of 50, and put sends edited metadata.
 * checkResponse converts error status codes into typed exceptions for these calls. The static
 * mContext is assigned only by getAccount and getServerModelName, so one of them must run before
 * post, get, put or delete, which read the API base URL through it.
 */
package jp.co.milarix.jsphoto.imagerecognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.common.base.Joiner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.imagerecognition.dto.DeleteResultDto;
import jp.co.milarix.jsphoto.imagerecognition.dto.GetResultDto;
import jp.co.milarix.jsphoto.imagerecognition.dto.ImageRecognitionDto;
import jp.co.milarix.jsphoto.imagerecognition.dto.PostResultDto;
import jp.co.milarix.jsphoto.imagerecognition.dto.PutResultDto;
import jp.co.milarix.jsphoto.imagerecognition.exceptions.AuthenticationException;
import jp.co.milarix.jsphoto.imagerecognition.exceptions.BadRequestException;
import jp.co.milarix.jsphoto.imagerecognition.exceptions.InternalServerException;
import jp.co.milarix.jsphoto.imagerecognition.exceptions.NoDataException;
import jp.co.milarix.jsphoto.imagerecognition.exceptions.NotFoundAccountException;
import jp.co.milarix.jsphoto.imagerecognition.exceptions.PreconditionFailedException;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.jdeferred.android.DeferredAsyncTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIClient {

    /**
     * Used by every static call and every GetTask for resource lookups; it holds whichever Context
     * was passed most recently.
     */
    private static Context mContext;

    /**
     * Only the listed statuses raise exceptions; 200 and any other code, 404 included, return
     * normally, and the caller goes on to read the body. A 204 counts as an error
     * (NoDataException), so an empty reply never reaches the JSON parsers.
     */
    private static void checkResponse(HttpResponse response) throws BadRequestException, AuthenticationException,
            InternalServerException, NoDataException, PreconditionFailedException {
        int status = response.getStatusLine().getStatusCode();
        switch (status) {
        case HttpStatus.SC_BAD_REQUEST:
            throw new BadRequestException();
        case HttpStatus.SC_UNAUTHORIZED:
        case HttpStatus.SC_FORBIDDEN:
            throw new AuthenticationException();
        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
            throw new InternalServerException();
        case HttpStatus.SC_NO_CONTENT:
            throw new NoDataException();
        case HttpStatus.SC_PRECONDITION_FAILED:
        	throw new PreconditionFailedException();
        }
    }
    
    /**
     * Sends the device id in a custom Authorization scheme plus an API version header. setHeader
     * replaces any earlier value rather than adding a duplicate header.
     */
    private static void addAuthorizationInfo(HttpRequest request, String deviceId) {
        request.setHeader("Authorization", String.format("RecolleAuth devid=%s", deviceId));
        request.setHeader("X-RecolleConnectAPI", "2");
    }

    /**
     * The returned task does nothing until it is executed, and its result is the device id.
     * Assigning mContext here is what lets later upload and query calls resolve the API URL.
     */
    public static DeferredAsyncTask<Void, Void, String> getAccount(Context context) {
        mContext = context;
        return new DeferredAsyncTask<Void, Void, String>() {
            
            // getServerModelName reads the same preference name and key as literals, so a change
            // here must be made there as well.
            private static final String PREFERENCE_NAME = "imagerecognition";
            private static final String PREFERENCE_DEVICEID = "deviceId";
            
            private String getSavedDeviceId() {
                return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(PREFERENCE_DEVICEID, null);
            }

            @Override
            protected String doInBackgroundSafe(Void... p) throws ClientProtocolException, IOException, JSONException {
                // A stored id is reused, so the account request is sent only the first time, or
                // again after the preferences are cleared.
                String deviceId = getSavedDeviceId();
                if (TextUtils.isEmpty(deviceId)) {
                    HttpClient client = new DefaultHttpClient();
                    // The account is created with a GET that carries the app secret from resources
                    // as a query parameter.
                    HttpGet request = new HttpGet(context.getString(R.string.imagerecognition_api_url) + "api/account/createAccount/?secret=" + context.getString(R.string.imagerecognition_api_secret));
                    HttpResponse response = client.execute(request);
                    checkResponse(response);
                    String responseText = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    // getString throws JSONException when devid is absent, which fails the task;
                    // an empty value instead raises NotFoundAccountException below.
                    deviceId = new JSONObject(responseText).getString("devid");
                    if (TextUtils.isEmpty(deviceId)) {
                        throw new NotFoundAccountException();
                    }
                    // commit writes synchronously on this background thread, so the id is stored
                    // before the task resolves.
                    context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString(PREFERENCE_DEVICEID, deviceId).commit();
                }
                return deviceId;
            }
        };
    }
    
    /**
     * Runs the request on a pool thread but blocks the calling thread in get() until it finishes.
     * Any failure, or the lack of a saved device id, yields null instead of an exception.
     */
    public static String getServerModelName(Context context) {
    	mContext = context;
    	AsyncTask<Void, Void, String> getTask = new AsyncTask<Void, Void, String>() {
    		
    		@Override
    		protected String doInBackground(Void... params) {
    			String responseText = null;
    			try {
    	    		String devId = context.getSharedPreferences("imagerecognition", Context.MODE_PRIVATE).getString("deviceId", null);
    	            if (!TextUtils.isEmpty(devId)) {
    	    			HttpClient client = new DefaultHttpClient();
    	    	        HttpGet request = new HttpGet(context.getString(R.string.imagerecognition_api_url) + "api/data/mediaRecoModel/");
    	    	        addAuthorizationInfo(request, devId);
    	    	        HttpResponse response = client.execute(request);
    	    	        checkResponse(response);
    	    			// The raw response body is returned without parsing.
    	    			responseText = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
    	            }
				} catch (Exception e) {
					Log.e("APIClient.getServerModelName()", "error", e);
				}
    			
    			return responseText;
    		}
    	};
    	// THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
    	// queueing behind them on the serial executor.
    	getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	String result = null;
    	try {
	    	// Interruption and execution errors are swallowed here and leave result null.
	    	result = getTask.get();
    	} catch (Exception e) { }
    	return result;
    }

    /**
     * The upload is a single multipart request: the metadata JSON goes in the media part and the
     * thumbnail in the content part. Network errors from execute propagate to the caller. Any
     * status or parsing failure after that is absorbed into a fresh PostResultDto that lacks the
     * parsed ids.
     */
    public static PostResultDto post(ImageRecognitionDto imageInfo) throws ClientProtocolException, IOException,
            JSONException {
        Log.d("ImageRecognition", String.format("send image %s", imageInfo.data));
        HttpClient client = new DefaultHttpClient();
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.setCharset(Charset.forName(HTTP.UTF_8));

        // toServerDto supplies the JSON for the media part; the multipart body uses UTF-8 in
        // browser-compatible mode.
        entity.addTextBody("media", imageInfo.toServerDto(), ContentType.create("application/json"));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The thumbnail Bitmap must be non-null; it is sent as a JPEG at quality 100 with the file
        // name photoId plus .jpg, e.g. 42.jpg.
        imageInfo.thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        entity.addBinaryBody("content", bos.toByteArray(), ContentType.create("image/jpeg"), imageInfo.photoId + ".jpg");

        HttpPost post = new HttpPost(mContext.getString(R.string.imagerecognition_api_url) + "api/data/mediaUpload/");
        post.setEntity(entity.build());

        addAuthorizationInfo(post, imageInfo.deviceId);

        HttpResponse response = client.execute(post);
        PostResultDto dto;
        try {
            checkResponse(response);
            String responseText = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            dto = parsePostResponse(responseText);
        } catch (Exception e) {
            dto = new PostResultDto();
        }
        Log.d("ImageRecognition", String.format("receive image %s", imageInfo.data));
        return dto;
    }

    /**
     * id is read as a number, while tagId and photoId arrive as strings and go through
     * Long.valueOf. A non-numeric value throws NumberFormatException, which post also absorbs.
     */
    private static PostResultDto parsePostResponse(String responseText) throws JSONException {
        PostResultDto dto = new PostResultDto();
        JSONObject json = new JSONObject(responseText);
        dto.cloudId = json.getLong("id");
        dto.tagId = Long.valueOf(json.getString("tagId"));
        dto.photoId = Long.valueOf(json.getString("photoId"));
        // result becomes true only after every field has parsed, so true marks a complete reply.
        dto.result = true;
        return dto;
    }

    /**
     * Splits medias into consecutive batches of at most 50 and runs one GetTask per batch, waiting
     * for each before starting the next; 120 items give batches of 50, 50 and 20. A failed batch
     * is logged and dropped, so the returned array can be shorter than medias and need not line up
     * with it by index. An empty input returns an empty array.
     */
    public static GetResultDto[] get(ExecutorService executor, ImageRecognitionDto[] medias) {
        ArrayList<GetTask> tasks = new ArrayList<GetTask>();
        int count = medias.length;
        ArrayList<ImageRecognitionDto> files = null;
        for (int i = 0; i < count; i++) {
            // A new list opens at indexes 0, 50, 100 and so on. The task keeps a reference to that
            // list, so later adds land in that task's batch.
            if (i % 50 == 0) {
                files = new ArrayList<ImageRecognitionDto>();
                tasks.add(new GetTask(files));
            }
            files.add(medias[i]);
        }

        ArrayList<GetResultDto> result = new ArrayList<GetResultDto>();
        for (GetTask gt : tasks) {
            try {
                // get() blocks until this batch finishes, so batches run one after another even
                // when the executor has spare threads.
                GetResultDto[] grdArray = gt.executeOnExecutor(executor).get();
                result.addAll(Arrays.asList(grdArray));
            } catch (Exception e) {
                Log.e("APIClient.get()", "error", e);
            }
        }

        return result.toArray(new GetResultDto[result.size()]);
    }

    /**
     * Fetches results for one batch. Every entry needs a non-null cloudId, since createQuery calls
     * toString on it.
     */
    private static class GetTask extends DeferredAsyncTask<Void, Void, GetResultDto[]> {

        private ArrayList<ImageRecognitionDto> mFiles;

        GetTask(ArrayList<ImageRecognitionDto> files) {
            mFiles = files;
        }

        @Override
        protected GetResultDto[] doInBackgroundSafe(Void... params) throws ClientProtocolException, IOException,
                JSONException {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(mContext.getString(R.string.imagerecognition_api_url) + "api/data/mediaList/" + createQuery());

            // The whole batch is authorized with the first entry's device id. The batch is never
            // empty, because get creates it only together with an item.
            addAuthorizationInfo(request, mFiles.get(0).deviceId);

            HttpResponse response = client.execute(request);
            checkResponse(response);

            String responseText = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            return parseResponse(responseText);
        }

        /**
         * Builds the mediaIdList parameter as a bracketed list of cloud ids: ids 11 and 12 become
         * [11,12], which URL encoding turns into ?mediaIdList=%5B11%2C12%5D.
         */
        private String createQuery() {
            ArrayList<String> photoid = new ArrayList<String>();
            for (ImageRecognitionDto media : mFiles) {
                photoid.add(media.cloudId.toString());
            }

            String mediaIdList = "[" + Joiner.on(",").join(photoid) + "]";

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("mediaIdList", mediaIdList));
            return "?" + URLEncodedUtils.format(params, "UTF-8");
        }

        /**
         * Each JSON element becomes one GetResultDto, in reply order. The three recognition
         * sections are optional and parsed independently, and a malformed section rethrows
         * JSONException, which fails the whole batch in get.
         */
        private GetResultDto[] parseResponse(String responseText) throws JSONException {
            JSONArray results = new JSONArray(responseText);
            int length = results.length();
            GetResultDto[] medias = new GetResultDto[length];
            for (int i = 0; i < length; i++) {
                JSONObject m = results.getJSONObject(i);
                GetResultDto media = new GetResultDto();
                media.cloudId = m.getLong("id");
                media.tagId = m.getLong("tagId");
                media.photoId = m.getLong("photoId");
                media.locale = m.getString("locale");
                // recoResult is itself a JSON string that holds an array of tag and score objects,
                // hence the second parse.
                if (!m.isNull("recoResult")) {
                    try {
                        String recoResult = m.getString("recoResult");
                        JSONArray metas = new JSONArray(recoResult);
                        // Up to five tags are read; a recognition result with fewer entries
                        // yields fewer tags.
                        int metaCount = Math.min(5, metas.length());
                        media.metas = new GetResultDto.Meta[metaCount];
                        for (int j = 0; j < metaCount; j++) {
                            JSONObject metaJson = metas.getJSONObject(j);
                            GetResultDto.Meta meta = new GetResultDto.Meta();
                            meta.tag = metaJson.getString("tag");
                            // score arrives as a string and is converted to double.
                            meta.score = Double.valueOf(metaJson.getString("score"));
                            media.metas[j] = meta;
                        }
                    } catch (JSONException e) {
                        throw e;
                    }
                }
		        if (!m.isNull("recoResultChar")) {
		            try {
                        // Used only by the fallback below: the first recognized word found in this
                        // resource list becomes the character result.
                        String[] array_words = mContext.getResources().getStringArray(R.array.poi_character);
		                String recoResultChar = m.getString("recoResultChar");
		                JSONObject metaChar = new JSONObject(recoResultChar);
		                // recoResultChar is a JSON object string whose word field is again a
		                // string containing the array of recognized words.
		                JSONArray metaWords = new JSONArray(metaChar.getString("word"));
		                int metaCount = metaWords.length();
		                if (metaCount != 0) {
		                	CharacterRecognitionHelper charRecogHelper = CharacterRecognitionHelper.getInstance(mContext);
		                	// Returns a category text, optionally followed by a keyword, when the
		                	// words contain one of the special categories; null means none
		                	// matched.
		                	String specifiedResult = charRecogHelper.createSpecifiedCharRecog(metaWords);
		                	// 本当に欲しいカテゴリの文字認識結果があれば強引にくっつける
		                	if (specifiedResult != null) {
		                		// The fixed flag marks a result built from a special category, as
		                		// opposed to a single word picked from the list below.
		                		media.character_recognition_fixed = 1;
		                		media.character_recognition = specifiedResult;
		                	} else {
			                	// 不要な文字認識結果を除去
			                    for (int j = 0; j < metaCount; j++) {
			                    	String text;
		                        	JSONObject oneRec = metaWords.getJSONObject(j);
		                        	text = oneRec.getString("text");
		                        	// Only the first matching word is kept; with no match,
		                        	// character_recognition stays unset.
		                        	if (Arrays.asList(array_words).contains(text)) {
		                        		media.character_recognition = text;
		                        		break;
		                   			}
	                   			}
		                	}
		                } 
		            } catch (JSONException e) {
		                throw e;
		            }
		        }
		        if (!m.isNull("recoResultPoi")) {
		            try {
		                String recoResultPoi = m.getString("recoResultPoi");
		                JSONArray metaPois = new JSONArray(recoResultPoi);
		                int metaCount = metaPois.length();
		                if (metaCount != 0) {
		                    // Only the first POI entry is used, and the others are ignored.
		                    JSONObject metaJson = metaPois.getJSONObject(0);
		                    media.poi_name = metaJson.getString("name");
		                    // distance and checkinsCount arrive as strings; a non-numeric value
		                    // throws NumberFormatException, which these JSONException handlers do
		                    // not catch.
		                    media.distance = Double.valueOf(metaJson.getString("distance"));
		                    media.category_name = metaJson.getString("category");
		                    media.checkin_count = Long.valueOf(metaJson.getString("checkinsCount"));
		                } 
		            } catch (JSONException e) {
		                throw e;
		            }
		        }
                medias[i] = media;
            }
            return medias;
        }
    }

    /**
     * Sends the edited metadata as a form-encoded media field in a POST. Success simply means
     * checkResponse raised nothing, and the response body is not read.
     */
    public static PutResultDto put(ImageRecognitionDto info) throws ClientProtocolException, IOException, JSONException {
        HttpClient client = new DefaultHttpClient();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("media", info.toServerDto()));
        HttpPost put = new HttpPost(mContext.getString(R.string.imagerecognition_api_url) + "api/data/mediaEditInsert/");
        
        addAuthorizationInfo(put, info.deviceId);
        
        put.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

        HttpResponse response = client.execute(put);
        checkResponse(response);
        PutResultDto dto = new PutResultDto();
        dto.result = true;
        return dto;
    }

    /**
     * Sends an authorized POST with no body for the given device id. As with put, any status that
     * checkResponse does not map counts as success.
     */
    public static DeleteResultDto delete(String account) throws ClientProtocolException, IOException {
        HttpClient client = new DefaultHttpClient();
        HttpPost request = new HttpPost(mContext.getString(R.string.imagerecognition_api_url) + "api/data/mediaEditInsert/");

        addAuthorizationInfo(request, account);

        HttpResponse response = client.execute(request);
        checkResponse(response);
        DeleteResultDto dto = new DeleteResultDto();
        dto.result = true;
        return dto;
    }
}
