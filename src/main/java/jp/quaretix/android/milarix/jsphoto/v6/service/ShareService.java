/*
 * Serves share operations through the IShareService AIDL interface. onBind hands out an
 * IShareService.Stub, and each of its methods builds a new ShareLogic on the application context
 * and returns that call's boolean result. No state is kept between calls in this class.
 * ServiceBinder gives same-process code a way to reach the service object.
 */
package jp.quaretix.android.milarix.jsphoto.v6.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import jp.co.milarix.jsphoto.v6.service.IShareService;
import jp.co.milarix.jsphoto.v6.service.dto.AlbumInfo;
import jp.co.milarix.jsphoto.v6.service.dto.HistoryInfo;
import jp.co.milarix.jsphoto.v6.service.dto.PhotoInfo;
import jp.co.milarix.jsphoto.v6.service.dto.ShareInfo;
import jp.quaretix.android.milarix.jsphoto.v6.logic.ShareLogic;

public class ShareService extends Service {
	
    /**
     * Local-Service Interface Imple
     */
    private final IShareService.Stub mBinder = new IShareService.Stub() {
        
		@Override
		public boolean updatePhotos(long shareId, PhotoInfo[] infos)
				throws RemoteException {
			
			// A new ShareLogic is made for every call on the application context rather than the
			// service, so no logic object is reused across calls.
			ShareLogic logic = new ShareLogic(ShareService.this.getApplicationContext());
			boolean ret = logic.update(shareId, infos);
			
			return ret;
		}

		@Override
		public boolean updateInfo(ShareInfo shareInfo, AlbumInfo albumInfo)
				throws RemoteException {
			
			ShareLogic logic = new ShareLogic(ShareService.this.getApplicationContext());
			boolean ret = logic.update(shareInfo, albumInfo);
			
			return ret;
		}

		@Override
		public boolean create(ShareInfo shareInfo, AlbumInfo albumInfo,
				PhotoInfo[] infos) throws RemoteException {
			
			ShareLogic logic = new ShareLogic(ShareService.this.getApplicationContext());
			boolean ret = logic.create(shareInfo, albumInfo, infos);
			
			return ret;
		}
		
		@Override
		public boolean createHistory(long shareId, HistoryInfo[] infos)
				throws RemoteException {

			ShareLogic logic = new ShareLogic(ShareService.this.getApplicationContext());
			return logic.createHistory(shareId, infos);
		}

		@Override
		public boolean remove(long shareId) throws RemoteException {
			
			ShareLogic logic = new ShareLogic(ShareService.this.getApplicationContext());
			boolean ret = logic.remove(shareId);
			
			return ret;
		}
    };
    
    /**
     * クライアントバインダー
     * ローカルサービスを使用するためのクライアントバインダー。
     */
    public class ServiceBinder extends Binder {
    	
        /**
         * サービスを取得します.
         * @return サービス
         */
    	public ShareService getService() {
    		// Returns the enclosing service instance, so same-process callers can invoke its
    		// methods directly.
    		return ShareService.this;
    	}
    }
    
    /**
     * バインダ
     */
    @Override
    public IBinder onBind(Intent intent) {
    	// Every bind receives the AIDL stub, not a ServiceBinder.
    	return mBinder;
    }
}
