/*
 * Forwards two geo reminder broadcasts to ReminderService. For either action, the receiver copies
 * the message list and place name into a new service intent. It gives that intent the action
 * ACTION_REMINDESERVICE_GEO_NOTIFY and starts the service. Every other action, including
 * ACTION_NOTIFY_REMIND, is ignored.
 */
package jp.co.milarix.jsphoto.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import jp.quaretix.android.milarix.jsphoto.v6.service.ReminderService;

public class RemindGeoNotificationReceiver extends BroadcastReceiver {
	
	private static final String TAG = RemindGeoNotificationReceiver.class.getSimpleName();
    
    public static final String ACTION_NOTIFY_REMIND = "jp.co.milarix.jsphoto.remindnotify";
    public static final String ACTION_REMIND_ALBUMS_GEO_NOTIFY = "jp.co.milarix.jsphoto.REMIND_ALBUMS_GEO_NOTIFY";
    public static final String ACTION_REMIND_ALBUMS_GEO_RECOMMEND = "jp.co.milarix.jsphoto.REMIND_ALBUMS_GEO_RECOMMEND";
    public static final String ACTION_REMINDESERVICE_GEO_NOTIFY = "jp.co.milarix.jsphoto.REMINDSERVICE_GEO_NOTIFY";
    
    /**
     * These extra keys are used both on the incoming broadcast and on the outgoing service intent,
     * so the sender, this receiver and the service must agree on them.
     */
    public static final String EXTRA_GEO_LIVE_POSITIONING_RESULT = "jp.co.milarix.jsphoto.EXTRA_GEO_LIVE_POSITIONING";
    public static final String EXTRA_GEO_RESULT_PLACE_NAME = "jp.co.milarix.jsphoto.EXTRA_GEO_RESULT_PLACE_NAME";

	
	
	
	
    @Override
    public void onReceive(Context context, Intent intent) {
       String action = intent.getAction();
       Bundle bundle = intent.getExtras();
       
       // Both actions map to the same service action, so the service intent does not carry which
       // of the two arrived.
       if( action.equals(ACTION_REMIND_ALBUMS_GEO_NOTIFY) || action.equals(ACTION_REMIND_ALBUMS_GEO_RECOMMEND) ){
    	   
    	   // The list is read from the extras bundle and the place name from the intent, but both
    	   // come from the same extras. A missing extra is passed on as null.
    	   ArrayList<String> geoResultMessageList = bundle.getStringArrayList(EXTRA_GEO_LIVE_POSITIONING_RESULT);
           String placeName = intent.getStringExtra(EXTRA_GEO_RESULT_PLACE_NAME);
    	   
           Intent serviceIntent = new Intent(context,ReminderService.class);
           serviceIntent.putStringArrayListExtra(EXTRA_GEO_LIVE_POSITIONING_RESULT, geoResultMessageList);
           serviceIntent.putExtra(EXTRA_GEO_RESULT_PLACE_NAME, placeName);
           serviceIntent.setAction(ACTION_REMINDESERVICE_GEO_NOTIFY);
           context.startService(serviceIntent);
           
       }
       
    }
}
