/*
 * Runs one background pass that asks ImageRecognizer to receive recognition results, then reports
 * the outcome as a short Toast. start() queues an intent for the IntentService worker.
 * onHandleIntent builds a recognizer and subscribes to the promise that receiveResult returns. On
 * success it shows a fixed notice; on failure it matches the exception type against known cases to
 * pick a Japanese error message.
 */
package jp.co.milarix.jsphoto.imagerecognition.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.widget.Toast;

import java.io.IOException;

import jp.co.milarix.jsphoto.imagerecognition.ImageRecognizer;
import jp.co.milarix.jsphoto.imagerecognition.exceptions.NotFoundAccountException;
import jp.co.milarix.jsphoto.imagerecognition.exceptions.NotFoundMediaException;
import jp.co.milarix.jsphoto.imagerecognition.exceptions.NotFoundResultException;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Album;

import org.apache.http.client.ClientProtocolException;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;

public class ImageRecognitionReceiveService extends IntentService {

	/**
	 * Sends an intent with no extras; onHandleIntent does not read the intent.
	 */
	public static final void start(Context context){
		// serviceを開始
		Intent service = new Intent(context, ImageRecognitionReceiveService.class);
		context.startService(service);
	}

	public ImageRecognitionReceiveService(){
		super(ImageRecognitionReceiveService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		new ImageRecognizer(ImageRecognitionReceiveService.this)
		.receiveResult()
		.done(new DoneCallback<Album[]>(){
			@Override
			public void onDone(Album[] result) {
				Toast.makeText(ImageRecognitionReceiveService.this,
						"RECEIVED IMAGE RECOGNITION", Toast.LENGTH_SHORT).show();
			}
		})
		.fail(new FailCallback<Throwable>(){
			@Override
			public void onFail(Throwable t) {
				// Checks run top to bottom and the first match wins; a Throwable that matches none
				// of them shows nothing.
				if(t instanceof NotFoundAccountException){
					showError("アカウントが見つかりませんでした");
				}else if(t instanceof NotFoundMediaException){
					showError("対象のファイルが無いため解析結果を受信しませんでした");
				}else if(t instanceof ClientProtocolException || t instanceof IOException){
					showError("送信内容にエラーがあるか、ネットワークに接続されていません");
				}else if(t instanceof JSONException){
					showError("レスポンスの解析に失敗しています");
				}else if(t instanceof RemoteException || t instanceof OperationApplicationException){
					showError("レスポンスをDBに反映できませんでした");
				}else if(t instanceof NotFoundResultException){
					showError("解析結果はありませんでした");
				}
			}
		});
	}

	private void showError(String message){
		Toast.makeText(ImageRecognitionReceiveService.this,
				message, Toast.LENGTH_SHORT).show();
	}
}
