/*
 * Runs at most one KPI upload pass per handled intent. onHandleIntent checks the enabled flag and
 * the time since the last upload, then chains makeKPIData, createCSV, zipCompress and kpiUpload,
 * and stops at the first step that reports failure. The files kpi.csv and kpi.zip in private app
 * storage carry data between those steps, and mUUID carries the hashed install id into both the
 * rows and the request. Rows are stamped and deleted, and the last-upload time is saved, only
 * after the server accepts the upload, so a failed pass leaves everything for the next intent.
 */
package jp.co.milarix.jsphoto.kpi.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.MimeTypeMap;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.kpi.define.KPIConstants;
import jp.co.milarix.jsphoto.kpi.helper.KPIDatabaseHelper;
import jp.co.milarix.jsphoto.kpi.model.KPIResultInfo;
import jp.co.milarix.jsphoto.kpi.provider.KPIDBProvider;
import jp.co.milarix.jsphoto.kpi.provider.KPIPreference;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Uploads unsent KPI log rows at most once per 24 hours: rows are written to CSV, zipped, posted,
 * then marked with this run's time and deleted by that mark.
 */
public class KPIConnectService extends IntentService {

	private static final String TAG = KPIConnectService.class.getSimpleName();
	public static final String CSV_NAME = "kpi.csv";
	public static final String ZIP_NAME = "kpi.zip";

	public static final Charset CHARSET = Charset.forName("utf-8");

	/**
	 * Starts empty and is filled by getHashedUUID, before makeKPIData copies it into each row and
	 * kpiUpload sends it as the account parameter.
	 */
	public String mUUID = "";

	public KPIConnectService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		//----------------------------------------------------------
		//送信可否判定
		boolean kpiPref = KPIPreference.getBoolean(this.getContentResolver(), "kpiEnabled");
		// With sending disabled, -1L makes deleteKPIData clear every log row, sent or not, so rows
		// logged while disabled are never uploaded later.
		if (kpiPref == false) {
			//KPI送信許可なし.送信データを削除し、処理終了
			deleteKPIData(-1L);
			return;
		}

		//----------------------------------------------------------
		//時間判定（24時間内）
		long nowDate = new Date().getTime();
		long latestUploadTime = KPIPreference.getLong(this.getContentResolver(), "kpiLastUpload");

		// The stored time advances only at the end of a fully successful pass, so a failed attempt
		// can retry on the next intent without waiting out the interval.
		if ((nowDate - latestUploadTime) < KPIConstants.KPI_UPLOAD_INTERBAL) {
			//24時間未満のため、処理終了
			return;
		}
		// Must run before makeKPIData, which copies mUUID into every row it builds.
		mUUID = getHashedUUID();

		//----------------------------------------------------------
		//送信対象が存在するか判定（未送信レコード取得）
		ArrayList<KPIResultInfo> kpiList = makeKPIData(nowDate);
		// makeKPIData returns null when reading throws and an empty list when no row matches;
		// either way the pass ends with nothing sent.
		if (kpiList == null || kpiList.size() == 0) {
			//送信対象なし。処理終了
			return;
		}

		//----------------------------------------------------------
		//CSV作成
		boolean result = createCSV(kpiList);
		if (!result) return;

		//データのZIP圧縮
		result = zipCompress();
		// From here the order matters: rows get nowDate as their upload_date only after the server
		// accepted the zip, and the delete then removes exactly those stamped rows, which leaves
		// rows with a later insert_date for the next pass.
		if (!result) return;

		//KPIへデータアップロード
		if (!kpiUpload()) return;

		//対象データの更新日(upLoadDate)を更新
		updateKPIData_updateDate(kpiList, nowDate);

		//対象データをDELETE
		deleteKPIData(nowDate);

		//アップロード日を更新
		KPIPreference.putLong(this.getContentResolver(), "kpiLastUpload", nowDate);

	}

	/**
	 * Returns the stored install hash, and creates a new one when the stored value is 10
	 * characters or shorter, including empty. A new value is the 32-byte digest from GetDigest
	 * written as 64 lowercase hex characters, so once saved it passes the length check and is
	 * reused on later runs.
	 */
	private String getHashedUUID() {
		String uuid = KPIPreference.getString(this.getContentResolver(), "kpiHashUUID");

		if (uuid.length() <= 10) {
			byte[] digest = GetDigest(UUID.randomUUID().toString());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two hex digits. For the byte 0xA7 (-89 when signed), b >> 4
				// gives -6 and & 0xf keeps 0xA, so the pair is 'a' then '7'.
				sb.append(Character.forDigit(b >> 4 & 0xf, 16))
				  .append(Character.forDigit(b & 0xf, 16));
			}
			uuid = sb.toString();
			KPIPreference.putString(this.getContentResolver(), "kpiHashUUID", uuid);
		}

		return uuid;
	}

	/**
	 * Hashes twice with SHA-256: first H = SHA-256(str), then SHA-256 of H followed by str's
	 * bytes, which gives 32 bytes. For a 36-character UUID string the second input is 32 + 36 = 68
	 * bytes. Any exception returns null.
	 */
	private byte[] GetDigest(String str) {
	    try{
	        MessageDigest md = MessageDigest.getInstance("SHA-256");
	        byte[] wkByte;

	        md.reset();
	        md.update(str.getBytes());

	        // digest() resets the MessageDigest, so the first digest is kept and reused below.
	        byte[] first = md.digest();
	        wkByte = new byte[first.length + str.getBytes().length];

	        System.arraycopy(first, 0, wkByte, 0,
	                         first.length);
	        System.arraycopy(str.getBytes(), 0, wkByte,
	                         first.length, str.getBytes().length);

	        md.update(wkByte);

	        return md.digest();

	    } catch (NoSuchAlgorithmException ex){
	        return null;
	    } catch (Exception ex){
	        return null;
	    }
	}

	/**
	 * Posts kpi.zip as the multipart part named content to the configured server URL plus
	 * api/usInsert/. The key and account values go URL-encoded into the query string, not into the
	 * body. Only HTTP status 200 counts as success; any other status or any exception returns
	 * false.
	 */
	private boolean kpiUpload() {
		boolean result = true;

		//サーバを指定
		String strUrl = getString(R.string.kpi_server_url);

		//パラメータのセット
		ArrayList<NameValuePair> alNameValue = new ArrayList<NameValuePair>();
		alNameValue.add(new BasicNameValuePair("secret", getString(R.string.kpi_server_key)));
		alNameValue.add(new BasicNameValuePair("account", mUUID));
		String param = URLEncodedUtils.format(alNameValue, "UTF-8");

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(getString(R.string.kpi_server_url) + "api/usInsert/?" + param);

		InputStream is = null;
		try {
			is = openFileInput(ZIP_NAME);
			String mimeType = getMimeTypeFromPath(ZIP_NAME);
			InputStreamBody isb = new InputStreamBody(is, mimeType, ZIP_NAME);

			MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipart.addPart("content", isb);

			httpPost.setEntity(multipart);
			HttpResponse response = httpClient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() != 200) result = false;

		} catch (Exception e) {
			result = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			// Runs whether or not the request succeeded, and releases the connections of the
			// client built for this call.
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * ファイルパスからMIMEタイプを取得します。
	 * @param file ファイルパス
	 * @return MIMEタイプ
	 */
	public static String getMimeTypeFromPath(String file) {
		String mimeType = null;
		try {
			// Takes the text after the last dot, so kpi.zip gives zip and a.b.ZIP gives zip after
			// lowercasing. A name with no dot, or an extension MimeTypeMap does not know, returns
			// null.
			int extStart = file.lastIndexOf('.');
			if (extStart >= 0) {
				String extension = file.substring(extStart + 1).toLowerCase();
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				mimeType = mime.getMimeTypeFromExtension(extension);
			}
		} catch (Exception e) {
		}
		return mimeType;
	}

	/**
	 * Reads every row not yet uploaded whose insert_date is no later than nowDate, oldest first,
	 * and copies each column as a string into a KPIResultInfo. The nowDate bound keeps rows with a
	 * later insert_date out of the batch, so the later stamp and delete touch only what was read
	 * here.
	 */
	private ArrayList<KPIResultInfo> makeKPIData(long nowDate) {
		ArrayList<KPIResultInfo> resList = new ArrayList<KPIResultInfo>();

		KPIDatabaseHelper helper = KPIDatabaseHelper.getInstance(this.getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();

		KPIResultInfo res;
		StringBuilder sql = new StringBuilder();
		sql.append("select * from kpi_log ");
		sql.append("  where kpi_log.upload_date is null and kpi_log.insert_date <= ").append(String.valueOf(nowDate));
		sql.append("  order by");
		sql.append("    kpi_log.insert_date ");

		Cursor c = null;
		try {
			c = db.rawQuery(sql.toString(), null);
			if (c == null || !c.moveToFirst()) {
				return resList;
			}
			do{
				res = new KPIResultInfo();
				res.setId(c.getString(c.getColumnIndex("_id")));
				res.setUuid(mUUID);
				res.setTimeStamp(c.getString(c.getColumnIndex("time_stamp")));
				res.setActionKind(c.getString(c.getColumnIndex("action_kind")));
				res.setCountryCode(c.getString(c.getColumnIndex("country_code")));
				res.setRecolleVer(c.getString(c.getColumnIndex("recolle_ver")));
				res.setAlbumId(c.getString(c.getColumnIndex("album_id")));
				res.setDeviceName(c.getString(c.getColumnIndex("device_name")));
				res.setDeviceId(c.getString(c.getColumnIndex("device_id")));
				res.setOsVer(c.getString(c.getColumnIndex("os_ver")));
				res.setTotalPhotoNum(c.getString(c.getColumnIndex("total_photo_num")));
				res.setTotalAlbumNum(c.getString(c.getColumnIndex("total_album_num")));
				res.setSharePhotoNum(c.getString(c.getColumnIndex("share_photo_num")));
				res.setShareAlbumNum(c.getString(c.getColumnIndex("share_album_num")));
				res.setPicasaPhotoNum(c.getString(c.getColumnIndex("picasa_photo_num")));
				res.setPicasaAlbumNum(c.getString(c.getColumnIndex("picasa_album_num")));
				res.setFacebookPhotoNum(c.getString(c.getColumnIndex("facebook_photo_num")));
				res.setFacebookAlbumNum(c.getString(c.getColumnIndex("facebook_album_num")));
				res.setJoinPicasa(c.getString(c.getColumnIndex("join_picasa")));
				res.setJoinGoogleCal(c.getString(c.getColumnIndex("join_google_cal")));
				res.setJoinFacebook(c.getString(c.getColumnIndex("join_facebook")));
				res.setAutoPlanAlbumNum(c.getString(c.getColumnIndex("auto_plan_album_num")));
				res.setAutoPlanCategoryNum(c.getString(c.getColumnIndex("auto_plan_category_num")));
				res.setChangeAlbumTitleNum(c.getString(c.getColumnIndex("change_album_title_num")));
				res.setChangeCategoryNum(c.getString(c.getColumnIndex("change_category_num")));
				res.setChangeAlbumTitle(c.getString(c.getColumnIndex("change_album_title")));
				res.setChangeAlbumCategory(c.getString(c.getColumnIndex("change_album_category")));
				res.setStartNotification(c.getString(c.getColumnIndex("start_notification")));
				res.setSetReminderKind(c.getString(c.getColumnIndex("set_reminder_kind")));
				res.setSetReminderNum(c.getString(c.getColumnIndex("set_reminder_num")));
				res.setRecommendViewKind(c.getString(c.getColumnIndex("recommend_view_kind")));
				res.setRelationViewKind(c.getString(c.getColumnIndex("relation_view_kind")));
				res.setPlaySlideshowKind(c.getString(c.getColumnIndex("play_slideshow_kind")));
				res.setSetSlideshowMusic(c.getString(c.getColumnIndex("set_slideshow_music")));
				res.setSetMusicName(c.getString(c.getColumnIndex("set_music_name")));
				res.setShareSlideshowMenu(c.getString(c.getColumnIndex("share_slideshow_menu")));
				res.setShareIntentKind(c.getString(c.getColumnIndex("share_intent_kind")));
				res.setInsertDate(c.getString(c.getColumnIndex("insert_date")));
				res.setUploadDate(c.getString(c.getColumnIndex("upload_date")));
				res.setAutoRecoImage(c.getString(c.getColumnIndex("auto_reco_image")));
				res.setAutoRecoPoi(c.getString(c.getColumnIndex("auto_reco_poi")));
				res.setAutoRecoChar(c.getString(c.getColumnIndex("auto_reco_char")));
				resList.add(res);

			} while (c.moveToNext());
		}catch(Exception e){
			return null;
		}finally{
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return resList;
	}

	private void deleteKPIData(long date) {
		ContentResolver cr = getApplicationContext().getContentResolver();

		// -1L stands for deleting the whole table. Any other value deletes only the rows whose
		// upload_date matches it, passed as a string argument.
		if(date == -1L){
			cr.delete(KPIDBProvider.KpiLog.CONTENT_URI_TABLE, null, null);
		}else{
			cr.delete(KPIDBProvider.KpiLog.CONTENT_URI_TABLE, "upload_date = ?", new String[]{String.valueOf(date)});
		}
	}

	/**
	 * Issues one update per row, matched by _id, so that deleteKPIData can later pick out the same
	 * batch by this pass's time.
	 */
	private void updateKPIData_updateDate(ArrayList<KPIResultInfo> kpiList, long date) {
		ContentResolver cr = getApplicationContext().getContentResolver();

		ContentValues values = new ContentValues();
		values.put("upload_date", date);

		for (KPIResultInfo kpi : kpiList) {
			cr.update(KPIDBProvider.KpiLog.CONTENT_URI_TABLE, values, "_id = ?", new String[]{kpi.getId()});
		}
	}

	/**
	 * Rewrites kpi.csv from scratch, one line per record from toStringArray, with no header line.
	 * Because buffered text is written out only on close, a failed close in the finally block
	 * returns false and overrides a true result.
	 */
	private boolean createCSV(ArrayList<KPIResultInfo> kpi) {
		CSVWriter extractor = null;
		FileOutputStream out = null;
		try {
			out = openFileOutput(CSV_NAME, Context.MODE_PRIVATE);
			extractor = createWriterFor(out);

			for (KPIResultInfo rec : kpi) {
				extractor.writeNext(rec.toStringArray());
			}
		} catch (IOException e) {
			return false;
		} finally {
			// a failed close means the CSV may be incomplete
			if(extractor != null){
				try {
					extractor.close();
				} catch (IOException e) {
					return false;
				}
			}
			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					return false;
				}
			}
		}
		return true;
	}

	public static CSVWriter createWriterFor(OutputStream out) throws IOException {
		// The canonical name of the utf-8 charset is UTF-8, so this writes the UTF-8 byte order
		// mark EF BB BF before any text.
		if ("UTF-8".equals(CHARSET.displayName())) {
			out.write(0xEF);
			out.write(0xBB);
			out.write(0xBF);
		}
		Writer w = new BufferedWriter(new OutputStreamWriter(out, CHARSET), 0x07E8);
		// Fields are separated by commas and quoted with double quotes. A double quote inside a
		// field is escaped by doubling it, and each record ends with a bare newline.
		CSVWriter extractor = new CSVWriter(w, ',', '"', '"', "\n");
		return extractor;

	}

	/**
	 * Packs kpi.csv into kpi.zip as a single entry named kpi.csv, and copies it in 1024-byte
	 * chunks until read returns -1. The zip stream is closed after the entry is finished, which
	 * completes the archive. Returns false if either file cannot be opened or any copy step
	 * throws.
	 */
	public boolean zipCompress() {
		//----------------------------------------------------------
		//ZIP生成
		ZipOutputStream zos = null;
		FileOutputStream out = null;
		try {
			out = openFileOutput(ZIP_NAME, Context.MODE_PRIVATE);
			zos = new ZipOutputStream(out);
		} catch (FileNotFoundException e) {
			return false;
		}

		//CSVデータをZIPに圧縮
		InputStream is = null;
		byte[] buf = new byte[1024];
		try {
			is = openFileInput(CSV_NAME);
			ZipEntry ze = new ZipEntry(CSV_NAME);
			zos.putNextEntry(ze);

			int len = 0;

			while (true) {
				len = is.read(buf);
				if (len == -1) {
					break;
				}
				zos.write(buf, 0, len);
			}
			is.close();
			zos.closeEntry();
			zos.close();

		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e){
			return false;
		}
		return true;
	}

}
