/*
 * Schedules or sends photo-album reminder broadcasts, with the kind of search chosen by the action
 * of each start intent: a daily search, a place match, an image-recognition match, or a sample
 * reminder. onStartCommand runs one search method on the main thread and then stops the service,
 * so each start finishes its work before returning. Search results are stored as reminder rows
 * through ReminderAccessor, and albums are ranked by calcFogettingRate. The chosen album goes out
 * as an ACTION_NOTIFY_REMIND broadcast, either at once or later through AlarmManager. The daily
 * search and the image-recognition search end by broadcasting ACTION_SET_COMPLETED.
 */
package jp.quaretix.android.milarix.jsphoto.v6.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.ReminderAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.define.Constants;
import jp.quaretix.android.milarix.jsphoto.v6.entity.AlbumV7;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Reminder;
import jp.quaretix.android.milarix.jsphoto.v6.logic.relatedalbum.RelatedAlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.remind.DateRemindSearcher;
import jp.quaretix.android.milarix.jsphoto.v6.remind.IRemindSearcher;
import jp.quaretix.android.milarix.jsphoto.v6.remind.KeywordRemindSearcher;
import jp.quaretix.android.milarix.jsphoto.v6.remind.PreviousDayRemindSearcher;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;
import jp.quaretix.android.milarix.jsphoto.v6.util.ReminderUtil;

/**
 * 思い出しの管理
 *
 */
public class ReminderService extends Service {
	
	/** ログ用タグ */
	private final static String TAG = ReminderService.class.getSimpleName();
	
	/** Intentアクション：通知 */
    public static final String ACTION_NOTIFY_REMIND = "jp.co.milarix.jsphoto.remindnotify";
    
    /** Intentアクション：思い出し設定完了 */
    public static final String ACTION_SET_COMPLETED = "jp.co.milarix.jsphoto.remind.set_completed";
    
    /**
     *　選択されたアルバムID
     */
    public static final String EXTRA_ALBUMS = "albums";
	
	/** 思い出しサーチャ */
	private final IRemindSearcher[] SEARCHERS = new IRemindSearcher[]{
		new DateRemindSearcher(),		// 同日同月の出来事
		new KeywordRemindSearcher(),	// キーワード
		new PreviousDayRemindSearcher()	// 前日
	};

	/**
	 * Returning null means the service cannot be bound; clients can only start it with an intent.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any exception from a search stops the service with stopSelf() and no startId, which
		// stops it even if later start requests are pending; START_NOT_STICKY keeps the system
		// from recreating it afterwards.
		try{
			// The action defaults to the empty string, so an intent without an action falls
			// through the equals chain to searchRemind.
			String action = "";
			if(intent.getAction() != null){
				action = intent.getAction();
			}
			
			if("jp.co.milarix.jsphoto.REMINDSERVICE_GEO_NOTIFY".equals(action)){
				//地点思い出しオフは何もしない
				if(JsPhotoLib.isRemindedPlace(this)){
					// A null extras bundle makes the next line throw, and control goes to the
					// catch branch.
					Bundle extras = intent.getExtras();
					ArrayList<String> list = extras.getStringArrayList("jp.co.milarix.jsphoto.EXTRA_GEO_LIVE_POSITIONING");
					String name = intent.getStringExtra("jp.co.milarix.jsphoto.EXTRA_GEO_RESULT_PLACE_NAME");
					searchPlaceRemind(this, list, name);
				}
			} else if("jp.co.milarix.jsphoto.REMINDESERVICE_IMAGERECOGNITION_NOTIFY".equals(action)){
				// A missing EXTRA_ALBUMS extra leaves ids null, so the loop throws into the catch
				// branch; the array is boxed into a list because searchImageRecognition takes an
				// ArrayList<Long>.
				long[] ids = intent.getLongArrayExtra(EXTRA_ALBUMS);
				ArrayList<Long> listId = new ArrayList<Long>();
				for(long id : ids){
					listId.add(id);
				}
				searchImageRecognition(this, listId);
			} else if("jp.co.milarix.jsphoto.REMINDSERVICE_SAMPLEREMIND_NOTIFY".equals(action)){
				searchSampleRemind(this);
			} else {		// その他のアクション
				searchRemind();
			}
		} catch (Exception e) {
			this.stopSelf();
			return START_NOT_STICKY;
		}
		
		// The work above is synchronous, so the service stops itself once the action is handled.
		this.stopSelf(startId);
		return START_NOT_STICKY;
	}
	
	/**
	 * Runs the daily pass: it tidies reminder rows relative to local midnight, lets every searcher
	 * add candidates, then schedules one alarm for the first notifiable reminder at a
	 * category-specific hour today.
	 */
	private void searchRemind() {
		Time time = new Time();
		time.setToNow();
		time.hour = 0;
		time.minute = 0;
		time.second = 0;
		// time now holds 00:00:00 today in local time; the same Time object is reused in the
		// switch below, so only its hour changes and the alarm always lands on today's date.
		long currentdata = time.toMillis(false);
		
		// 無視範囲に入ったアルバムを移動
		ReminderAccessor.moveToIgnore(this, currentdata);		
		ReminderAccessor.deleteReminder(this, currentdata);
		
		// 画像認識による思い出し有無
		boolean recognition = JsPhotoLib.isUseImageRecognition(this);
		
		boolean notification = false;
		// Searchers run in array order (date, keyword, previous day), and notification becomes
		// true if any of them returns true.
		for(IRemindSearcher searcher : SEARCHERS) {
			// 画像認識が使用可能な場合、前日の思い出しはここでは実行しない
			if(searcher instanceof PreviousDayRemindSearcher && recognition){
				continue;
			}
			
			// 思い出しの検索（日付、キーワード、前日）
			boolean res = searcher.search(this);
			if(!notification) {
				notification = res;
			}
		}
		
		// DBから通知対象を取得
		ArrayList<Reminder> reminders = ReminderAccessor.getRemindForNotify(this);
		
		// カテゴリIDから表示するテンプレートの決定
		/* 【タイマーセット】 */
		if(reminders != null && reminders.size() > 0) {	
			// 先頭の思い出しを通知
			Reminder reminder = reminders.get(0);
			
            // Only reminders.get(0) is scheduled, so the order returned by getRemindForNotify
            // decides which album is reminded.
            Intent notifyIntent = new Intent(ACTION_NOTIFY_REMIND); 
            notifyIntent.putExtra("albumId", reminder.album_id);
            notifyIntent.putExtra("imagePath", reminder.album.data);
            String titleStr = reminder.album.name;
            // An album without a name uses its base date, formatted as yyyy.MM.dd, as the title.
            if(!TextUtils.isEmpty(titleStr)){
                notifyIntent.putExtra("contentTitle", titleStr);
            } else {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(reminder.album.dateBase);
				titleStr = DateFormat.format("yyyy.MM.dd", calendar).toString();
				notifyIntent.putExtra("contentTitle", titleStr);
            }
            notifyIntent.putExtra("remind_category", reminder.remind_category);

			// The trigger becomes today at 20:00, 20:00, 09:00 or 08:00; the place case sets no
			// tickerText, and an unlisted category keeps 00:00 with no tickerText. A time already
			// past, such as 08:00 when the pass runs at 10:00, is delivered at once by
			// AlarmManager.
			switch(reminder.remind_category) {

				case Constants.REMIND_CATEGORY_DATE:
					// 20時に設定
					time.hour = 20;
					notifyIntent.putExtra("tickerText", 
							ReminderUtil.getDateReminderStr(this, 
									titleStr, reminder.album.dateBase));
					break;
									
				case Constants.REMIND_CATEGORY_KEYWORD:
					// 20時に設定
					time.hour = 20;
		            notifyIntent.putExtra("tickerText", 
		            		ReminderUtil.getKeywordReminderStr(this, reminder.remind_category));
					break;
					
				case Constants.REMIND_CATEGORY_PLACE:
					time.hour = 9;
					break;
					
				case Constants.REMIND_CATEGORY_PREVIOUSDAY:
					// 8時に設定
					time.hour = 8;
		            notifyIntent.putExtra("tickerText", this.getText(R.string.reminder_string));
					break;
			}

            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        	// Request code 0 with this action matches the PendingIntent built in
        	// searchSampleRemind, because extras are not part of intent matching;
        	// FLAG_UPDATE_CURRENT swaps in the new extras and set() replaces the earlier alarm, so
        	// these two paths keep at most one pending reminder alarm.
        	PendingIntent pi = PendingIntent.getBroadcast(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP, time.toMillis(false), pi);
            
            // 通知日時を更新
            ReminderAccessor.updateAlbum_DateReminded(
            		this, reminder.album_id, new Date().getTime());
        }
		
		// 設定完了を通知
        sendBroadcast(new Intent(ACTION_SET_COMPLETED));
	}
	
	/**
	 * Handles a place match: it replaces all place reminder rows with the albums found through
	 * getTagID and getAlbumsV7, and sends at most one notification immediately.
	 */
	public static void searchPlaceRemind(Context context, ArrayList<String> list, String PlaceName){
		// 前の地点思い出しが残っている場合はレコードを削除する
		ReminderAccessor.deleteReminderCategory(context, Constants.REMIND_CATEGORY_PLACE);
		
		//選択されたアルバムに紐付くタグを取得する
		ArrayList<Long> albumIDs = ReminderAccessor.getTagID(context, list);
		// These early returns come after the old place rows were deleted, so a match with no
		// albums still clears the previous place reminder.
		if(albumIDs == null || albumIDs.size() == 0){
			return;
		}
		//タグに紐づく別アルバムIDを取得する。
		ArrayList<AlbumV7> albums = ReminderAccessor.getAlbumsV7(context, albumIDs);
		if(albums == null || albums.size() == 0){
			return;
		}
		// Ranking first means the notification goes to the first album, in calcFogettingRate
		// order, that passes the checks below.
		calcFogettingRate(albums);
		boolean bNotify = false;
		long now = new Date().getTime();
		if(albums != null && albums.size() > 0){
			for (AlbumV7 data : albums) {
				// Albums shown fewer than 5 times and with priority -1 are neither notified nor
				// registered; searchSampleRemind applies the complement of this rule as its SQL
				// selection.
				if(data._count < 5 && data.priority == -1){
				} else {
					//画像がない場合は追加しない
					if(TextUtils.isEmpty(data.data)){
						continue;
					}
					//前回通知から一定期間内であれば、通知を作成しない
					if((!bNotify) 
							&& (now - data.date_reminded > Constants.REMIND_SUPPRESS_INTERBAL)) {
				        Intent notifyIntent = new Intent(ACTION_NOTIFY_REMIND); 
				        notifyIntent.putExtra("albumId", data.id);
				        notifyIntent.putExtra("imagePath", data.data);
				        String titleStr = data.name;
				        if(!TextUtils.isEmpty(titleStr)){
				            notifyIntent.putExtra("contentTitle", titleStr);
				        } else {
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(data.dateBase);
							String date = DateFormat.format("yyyy.MM.dd", calendar).toString();
							notifyIntent.putExtra("contentTitle", date);
				        }
			            notifyIntent.putExtra("tickerText", 
		                		ReminderUtil.getPlaceReminderStr(context, PlaceName));
			            notifyIntent.putExtra("remind_category",
			            		Constants.REMIND_CATEGORY_PLACE);
			            // The broadcast is sent at once, not through AlarmManager, and
			            // date_reminded is set to the same now used for the suppression check.
			            context.sendBroadcast(notifyIntent);
						bNotify = true;
						// 通知日時を更新
				        ReminderAccessor.updateAlbum_DateReminded(context, data.id, now);
					}
					
					// 地点思い出しとして登録
					ReminderAccessor.addRemind(
							context, data.id, Constants.REMIND_CATEGORY_PLACE, now);
				}
			}
		}
	}
	
	/**
	 * Registers the given albums and every album related to them by image recognition, and
	 * notifies at most one immediately; the finally block sends ACTION_SET_COMPLETED on every
	 * exit, including the early returns and exceptions.
	 */
	public static void searchImageRecognition(Context context, ArrayList<Long> albumIDs){
		try{
			boolean isEnabledImageRecognition = JsPhotoLib.isUseImageRecognition(context);
			if(!isEnabledImageRecognition){
				return;
			}
			// 前の画像認識思い出しが残っている場合はレコードを削除する
			ReminderAccessor.deleteReminderCategory(context, Constants.REMIND_CATEGORY_IMAMGERECOGNITION);
			
			// アルバムID一覧が空なら処理しない
			if(albumIDs.isEmpty()){
				// The deletion above runs before this check and removes only
				// REMIND_CATEGORY_IMAMGERECOGNITION rows, so an empty list clears those rows but
				// leaves earlier relation rows in place.
				return;
			}
			
			// アルバム情報を取得する
			ArrayList<AlbumV7> albums = ReminderAccessor.getAlbumsV7(context, albumIDs);
			if(albums == null || albums.size() == 0){
				return;
			}
			
			// 忘却曲線でソート
			calcFogettingRate(albums);
			
			// 通知フラグ
			boolean bNotify = false;
			
			long now = new Date().getTime();
			if(albums != null && albums.size() > 0){
				// One RelatedAlbumLogic instance serves every album in the loop.
				RelatedAlbumLogic relatedAlbumLogic = new RelatedAlbumLogic(context);
				
				for (AlbumV7 data : albums) {
					// 表示回数が少なく、かつ優先度が-1のアルバムは除外
					if(data._count < 5 && data.priority == -1){
					} else {
						//画像がない場合は追加しない
						if(TextUtils.isEmpty(data.data)){
							continue;
						}

						// 前回通知から一定期間経過していれば、通知を一つのみ送る
						if((!bNotify) 
								&& (now - data.date_reminded > Constants.REMIND_SUPPRESS_INTERBAL)) {
					        Intent notifyIntent = new Intent(ACTION_NOTIFY_REMIND); 
					        notifyIntent.putExtra("albumId", data.id);
					        notifyIntent.putExtra("imagePath", data.data);
					        String titleStr = data.name;
					        if(!TextUtils.isEmpty(titleStr)){
					            notifyIntent.putExtra("contentTitle", titleStr);
					        } else {
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(data.dateBase);
								// titleStr is reassigned in this fallback so that the ticker text
								// below uses the same date title.
								titleStr = DateFormat.format("yyyy.MM.dd", calendar).toString();
								notifyIntent.putExtra("contentTitle", titleStr);
					        }
				            notifyIntent.putExtra("tickerText", 
			                		ReminderUtil.getImageRecognitionReminderStr(context, titleStr));
				            context.sendBroadcast(notifyIntent);
							bNotify = true;
							
							// 通知日時を更新
					        ReminderAccessor.updateAlbum_DateReminded(context, data.id, now);
						}
						
						// 画像認識思い出しとして登録
						ReminderAccessor.addRemind(
								context, data.id, Constants.REMIND_CATEGORY_IMAMGERECOGNITION, now);
						
						// 関連アルバムを取得
						Cursor cursor = relatedAlbumLogic.getRelatedAlbumsByImageRecognition(data.id, new String[]{
								"_id",	
								"name",
								"data",
								"priority",
								"date_base"
						}, Integer.MAX_VALUE);
						// Only column 0, _id, is read from this cursor; a null or empty cursor
						// moves on to the next source album without registering relations.
						if(cursor == null){
							continue;
						}
						if(!cursor.moveToFirst()){
							cursor.close();
							continue;
						}
						
						ArrayList<Long> ids = new ArrayList<Long>();
						
							do {
								ids.add(cursor.getLong(0));
							} while (cursor.moveToNext());
				
						cursor.close();
						
						ArrayList<AlbumV7> tmpAlbums = ReminderAccessor.getAlbumsV7(context, ids);
						// 忘却曲線でソート
						calcFogettingRate(tmpAlbums);
						
						for (AlbumV7 tmpAlbum : tmpAlbums) {
					
							// The reminder list is reloaded for every related album, so each
							// lookup sees rows written in earlier iterations, as far as
							// getRemindList(context, false) returns them.
							ArrayList<Reminder> reminders = ReminderAccessor.getRemindList(context, false);
							Reminder remind = null;
							for(Reminder candidate: reminders) {
								if(candidate.album_id == tmpAlbum.id) {
									remind = candidate;
									break;
								}
							}
							// A related album that already has a listed reminder row of any
							// category, including one just added as IMAMGERECOGNITION in this run,
							// has that row rewritten to the relation category with reminded_date
							// set to now.
							if(remind == null) {
								// 関連アルバムとして登録
								ReminderAccessor.addRemind(
										context, tmpAlbum.id, Constants.REMIND_CATEGORY_IMAGERECOGNITION_RELATION, now);
							} else {
								// 既存の思い出しを関連アルバムとして更新
								ContentValues remindValues = new ContentValues();
								
								remindValues.put("album_id", remind.album_id);
								
								remindValues.put("remind_category", Constants.REMIND_CATEGORY_IMAGERECOGNITION_RELATION);
								remindValues.put("reminded_date", now);
								
								ReminderAccessor.updateRemind(context, remind._id, remindValues);
							}
						}
					}
				}					
			}
		} finally {
			// 設定完了を通知
	        context.sendBroadcast(new Intent(ACTION_SET_COMPLETED));
		}
	}
	
	/**
	 * Schedules a one-off sample reminder 24 hours ahead for one album. The selection keeps albums
	 * with priority above -1, or with priority -1 and _count of at least 5.
	 */
	public static void searchSampleRemind(Context context) {
		Log.i(TAG, "searchSampleRemind(): start");
		
	    String[] projection  = {"_id", "data", "name", "date_base"};
	    String selection = "priority > ? OR (priority = ? AND _count >= ?)";
	    String[] selectionArgs  = {String.valueOf(-1), String.valueOf(-1), String.valueOf(5)};
	    ContentResolver resolver = context.getContentResolver();
	    Cursor cursor = resolver.query(JsPhotoProvider.Album.CONTENT_URI_TABLE, projection, selection, selectionArgs, null);
	    if(cursor == null){
	    	Log.i(TAG, "Not found album");
	    } else {
	    	// No sort order is passed, so moveToLast picks the final row in the provider's default
	    	// order.
	    	if(!cursor.moveToLast()){
	    		cursor.close();
	    		Log.i(TAG, "Not found album");
	    	} else {
	    		long albumId = cursor.getLong(cursor.getColumnIndex("_id"));
	    		String data = cursor.getString(cursor.getColumnIndex("data"));
	    		String name = cursor.getString(cursor.getColumnIndex("name"));
	    		long baseDate = cursor.getLong(cursor.getColumnIndex("date_base"));
	    		cursor.close();
		        Intent notifyIntent = new Intent(ACTION_NOTIFY_REMIND); 
		        notifyIntent.putExtra("albumId", albumId);
		        notifyIntent.putExtra("imagePath", data);
		        String titleStr = name;
		        if(!TextUtils.isEmpty(titleStr)){
		            notifyIntent.putExtra("contentTitle", titleStr);
		        } else {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(baseDate);
					String date = DateFormat.format("yyyy.MM.dd", calendar).toString();
					notifyIntent.putExtra("contentTitle", date);
		        }
	            notifyIntent.putExtra("tickerText", 
            		context.getString(R.string.reminder_string_sampleremind));
	            PendingIntent pIntent = PendingIntent.getBroadcast(
	            			context,0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// 60 * 60 * 24 * 1000 is 86,400,000 ms, one day, and this int product does not
				// overflow before it is added to the long time.
				long triggerAtTime = System.currentTimeMillis() + (60 * 60 * 24 * 1000);
	            AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
	            am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pIntent);
	            
	            // date_reminded is set to the future trigger time, so now - date_reminded stays
	            // negative, and therefore below any positive REMIND_SUPPRESS_INTERBAL, until that
	            // time.
	            ReminderAccessor.updateAlbum_DateReminded(context, albumId, triggerAtTime);
				ReminderAccessor.addRemind(
						context, albumId, Constants.REMIND_CATEGORY_SAMPLE, triggerAtTime);
	    	}
	    }
	}
	
	// PrivateMethod
	
	/**
	 * 忘却曲線を計算してソート
	 * 
	 * /// 忘却率の計算式
	 * /// (最終表示日時 - 現在の日時) / (24 * 60 * 60 * 1000) * 0.8 +
	 * ///	(最終通知日時 - 現在の日時) / (24 * 60 * 60 * 1000) * 0.2
	 * 
	 * @param albums リマインド対象アルバム
	 */
	private static void calcFogettingRate(ArrayList<AlbumV7> albums){
		// アルバムがない、または1件の場合はソートしない
		if(albums == null || albums.size() == 1){
			// A single album needs no ranking; an empty list falls through to a loop and sort that
			// do nothing.
			return;
		}
		long now = new Date().getTime();

		for (AlbumV7 rec : albums){
			// 忘却率計算
			rec.forgetting_rate = 0;
			// Each term is whole days from now, using long division that truncates toward zero,
			// times a weight from Constants; past dates give negative days. Example: date_shown
			// 3.5 days ago gives -302,400,000 / 86,400,000 = -3, then times
			// ELAPSED_SINCE_PREVIOUS_SHOWN_RATE.
			if(rec.date_shown != 0){
				// 表示済み
				rec.forgetting_rate += (rec.date_shown - now) / (24 * 60 * 60 * 1000) * Constants.ELAPSED_SINCE_PREVIOUS_SHOWN_RATE;
			} else {
				// 未表示
				rec.forgetting_rate += (rec.dateBase - now) / (24 * 60 * 60 * 1000) * Constants.ELAPSED_SINCE_PREVIOUS_SHOWN_RATE;
			}

			// 通知ずみ
			if(rec.date_reminded != 0){
				// A zero date_reminded means the album was never reminded, and then dateBase is
				// used instead, so the album weighs in by its age.
				rec.forgetting_rate += (rec.date_reminded - now) / (24 * 60 * 60 * 1000) * Constants.ELAPSED_SINCE_PREVIOUS_REMINDER_RATE;
			} else {
				// 未通知
				rec.forgetting_rate += (rec.dateBase - now) / (24 * 60 * 60 * 1000) * Constants.ELAPSED_SINCE_PREVIOUS_REMINDER_RATE;
			}
		}
		// The resulting order, and so which album a caller treats as first, is defined by
		// AlbumComparator.
		Collections.sort(albums, new AlbumComparator());
	}
}
