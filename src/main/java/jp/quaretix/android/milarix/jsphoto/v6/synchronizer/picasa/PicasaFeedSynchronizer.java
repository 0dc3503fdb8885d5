/*
 * Runs the shared sync sequence for a feed model: count local rows, diff remote changes into a
 * fresh model, write them, and run a deletion pass only when the counts show local rows missing
 * remotely. The latest updated time is saved last. Subclasses supply the local count, model
 * creation and the database write.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer.picasa;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.TimingLogger;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;

import jp.quaretix.android.milarix.jsphoto.v6.client.PicasaClient;

public abstract class PicasaFeedSynchronizer<Model extends PicasaFeedModel> extends ContextWrapper {

	final PicasaClient mClient;
	/**
	 * Must be set through setTimingLogger before synchronize, which logs through it.
	 */
	TimingLogger mLogger;
	
	
	public PicasaFeedSynchronizer(Context context, PicasaClient client) {
		super(context);
		
		mClient = client;
	}
	
	public PicasaFeedSynchronizer<Model> setTimingLogger(TimingLogger logger) {
		mLogger = logger;
		return this;
	}
	
	public void synchronize() 
			throws IOException, GoogleAuthException, ServiceException {
		
		int latestLocalTotalFiles = getLatestLocalTotalResults();

		// picasaからの新しい結果と
		// 保存されているLatestUpdated
		// からfeedModelを取得します
		 Model model = instantiateModel();
		 model.diffCreatedUpdated(mClient);
		 
		 int latestPicasaTotalFiles = model.getPicasaTotalResults();
		 
		 // DBを編集します
		 updateDatabase(model);
		 
		 // リストのうち何枚が新しく追加されたもの？
		 int newTotalFiles = model.getNewFileCount();
		 
		 mLogger.addSplit("DB内に格納されているEntry数: " + latestLocalTotalFiles);
		 mLogger.addSplit("Picasa上のEntry数: " + latestPicasaTotalFiles);
		 mLogger.addSplit("新しく追加されたEntry数: " + newTotalFiles);
		 
		 // もし削除がある場合
		// 現在持っている登録削除を行う
		 if (latestPicasaTotalFiles - newTotalFiles < latestLocalTotalFiles) {
			 final Model deletedModel = instantiateModel();
			 deletedModel.diffDeleted(mClient);
			 updateDatabase(deletedModel);
		 }

		 // modelが持っているLatestUpdatedを保存します
		 model.saveLatestUpdated();

	}
	
	abstract int getLatestLocalTotalResults();
	
	abstract Model instantiateModel();
	
	abstract void updateDatabase(Model model) throws ServiceException;

}
