/*
 * Runs one background pass that calls ImageRecognizer.recognizeOldAlbums and reports the result as
 * a Toast. start() queues an intent for the IntentService worker, and onHandleIntent subscribes to
 * the returned promise. On success it shows how many results came back; on failure it picks a
 * Japanese message by exception type.
 */
package jp.co.milarix.jsphoto.imagerecognition.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.IOException;

import jp.co.milarix.jsphoto.imagerecognition.ImageRecognizer;
import jp.co.milarix.jsphoto.imagerecognition.dto.PostResultDto;
import jp.co.milarix.jsphoto.imagerecognition.exceptions.NotFoundAccountException;
import jp.co.milarix.jsphoto.imagerecognition.exceptions.NotFoundMediaException;

import org.apache.http.client.ClientProtocolException;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;

public class ImageRecognitionRequestService extends IntentService {

	public static final void start(Context context){
		// serviceを開始
		Intent service = new Intent(context, ImageRecognitionRequestService.class);
		context.startService(service);
	}

	public ImageRecognitionRequestService() {
		super(ImageRecognitionRequestService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ImageRecognizer recognizer = new ImageRecognizer(ImageRecognitionRequestService.this);
		// Passes the current time in milliseconds, read once when the intent is handled.
		recognizer.recognizeOldAlbums(System.currentTimeMillis())
		.done(new DoneCallback<PostResultDto[]>(){
			@Override
			public void onDone(PostResultDto[] result) {
				// Shows result.length, e.g. IMAGE RECOGNITION DONE (3) for three entries.
				Toast.makeText(ImageRecognitionRequestService.this,
						String.format("IMAGE RECOGNITION DONE (%d)", result.length),
						Toast.LENGTH_SHORT).show();
			}
		})
		.fail(new FailCallback<Throwable>(){
			@Override
			public void onFail(Throwable t) {
				// Failures outside these four branches show no message. Unlike the receive
				// service, this handler matches no database or missing-result exceptions.
				if(t instanceof NotFoundAccountException){
					showError("アカウントが見つかりませんでした");
				}else if(t instanceof NotFoundMediaException){
					showError("対象のファイルが無いため送信しませんでした");
				}else if(t instanceof ClientProtocolException || t instanceof IOException){
					showError("送信内容にエラーがあるか、ネットワークに接続されていません");
				}else if(t instanceof JSONException){
					showError("レスポンスの解析に失敗しています");
				}
			}
		});
	}

	private void showError(String message){
		Toast.makeText(ImageRecognitionRequestService.this,
				message, Toast.LENGTH_SHORT).show();
	}
}
