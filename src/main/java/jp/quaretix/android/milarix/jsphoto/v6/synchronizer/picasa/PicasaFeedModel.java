/*
 * Contract a feed model offers the synchronizer: diff remote creates and updates, diff remote
 * deletions, store the latest updated time, and report the remote total and the new-file count.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer.picasa;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;

import jp.quaretix.android.milarix.jsphoto.v6.client.PicasaClient;

public interface PicasaFeedModel {
	
	PicasaFeedModel diffCreatedUpdated(PicasaClient client) 
				throws IOException, GoogleAuthException, ServiceException;
	PicasaFeedModel diffDeleted(PicasaClient client) 
				throws IOException, GoogleAuthException, ServiceException;
	void saveLatestUpdated();
	int getPicasaTotalResults();
	int getNewFileCount();
}
