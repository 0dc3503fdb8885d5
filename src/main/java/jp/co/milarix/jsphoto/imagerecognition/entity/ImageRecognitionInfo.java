/*
 * Holds one image-recognition result row and moves it between a database Cursor, an Android Parcel
 * and other instances. The Cursor constructor fills the nullable boxed fields, writeToParcel
 * writes them, and the Parcel constructor reads them back, so it must read values in exactly the
 * order they were written. Parcel primitives cannot hold null, so several numeric fields are
 * written as sentinel values and turned back into null on read. CREATOR is what the platform uses
 * to rebuild instances from a Parcel.
 */
package jp.co.milarix.jsphoto.imagerecognition.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Recognitionの1件分（1媒体に関する1結果分）のEntity。
 */
public class ImageRecognitionInfo implements Parcelable {

	public Long id;
	public Long albumId;
	public Long photoId;
	public Long cloudId;
	public String tag;
	public Double score;
	public String character_recognition;
	public Integer character_recognition_fixed;
	public String poi_name;
	public Double distance;
	public String category_name;
	public Long checkin_count;
	public String locale;
	public Integer priority;
	public String data;
	public String albumName;
	public String latitude;
	public String longitude;

	/**
	 * Sentinel written in place of a null Long id, count or key; any real value equal to -1 also
	 * reads back as null.
	 */
	private static final long INVALID_ID = -1;

	public ImageRecognitionInfo(){}

	/**
	 * Reads fields in the same order writeToParcel writes them; reordering either side shifts
	 * every later value. Sentinels map back to null: -1 for the Long fields, 0 or below for score
	 * and distance (so a score of 0.0 becomes null), and Integer.MAX_VALUE for priority.
	 */
	protected ImageRecognitionInfo(Parcel in) {
		long id = in.readLong();
		this.id = id != INVALID_ID ? id : null;
		long cloudId = in.readLong();
		this.cloudId = cloudId != INVALID_ID ? cloudId : null;
		long albumId = in.readLong();
		this.albumId = albumId != INVALID_ID ? albumId : null;
		long photoId = in.readLong();
		this.photoId = photoId != INVALID_ID ? photoId : null;
		this.tag = in.readString();
		double score = in.readDouble();
		this.score = score > 0 ? score : null;
		this.character_recognition = in.readString();
		// Written with writeValue, which records null itself, so this field needs no sentinel.
		this.character_recognition_fixed = (Integer) in.readValue(Integer.class.getClassLoader());
		this.poi_name = in.readString();
		double distance = in.readDouble();
		this.distance = distance > 0 ? distance : null;
		this.category_name = in.readString();
		long checkin_count = in.readLong();
		this.checkin_count = checkin_count != INVALID_ID ? checkin_count : null;
		this.locale = in.readString();
		int priority = in.readInt();
		this.priority = priority != Integer.MAX_VALUE ? priority : null;
		this.data = in.readString();
		this.albumName = in.readString();
		this.latitude = in.readString();
		this.longitude = in.readString();
	}

	/**
	 * Expects the row to contain every column read here; getColumnIndexOrThrow throws
	 * IllegalArgumentException if one is absent. A SQL NULL leaves the field null. Columns tag_id
	 * and name feed albumId and albumName.
	 */
	public ImageRecognitionInfo(Cursor c) {
		if (!c.isNull(c.getColumnIndexOrThrow("_id"))) {
			id = c.getLong(c.getColumnIndex("_id"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("cloud_id"))) {
			cloudId = c.getLong(c.getColumnIndex("cloud_id"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("tag_id"))) {
			albumId = c.getLong(c.getColumnIndex("tag_id"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("photo_id"))) {
			photoId = c.getLong(c.getColumnIndex("photo_id"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("tag"))) {
			tag = c.getString(c.getColumnIndex("tag"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("score"))) {
			score = c.getDouble(c.getColumnIndex("score"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("character_recognition"))) {
			character_recognition = c.getString(c.getColumnIndex("character_recognition"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("character_recognition_fixed"))) {
			character_recognition_fixed = c.getInt(c.getColumnIndex("character_recognition_fixed"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("poi_name"))) {
			poi_name = c.getString(c.getColumnIndex("poi_name"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("distance"))) {
			distance = c.getDouble(c.getColumnIndex("distance"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("category_name"))) {
			category_name = c.getString(c.getColumnIndex("category_name"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("checkin_count"))) {
			checkin_count = c.getLong(c.getColumnIndex("checkin_count"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("locale"))) {
			locale = c.getString(c.getColumnIndex("locale"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("priority"))) {
			priority = c.getInt(c.getColumnIndex("priority"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("data"))) {
			data = c.getString(c.getColumnIndex("data"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("name"))) {
			albumName = c.getString(c.getColumnIndex("name"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("latitude"))) {
			latitude = c.getString(c.getColumnIndex("latitude"));
		}
		if (!c.isNull(c.getColumnIndexOrThrow("longitude"))) {
			longitude = c.getString(c.getColumnIndex("longitude"));
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// A null albumId or photoId is formatted as the text null rather than throwing, e.g.
		// [album] null.
		builder.append(String.format("[album] %d", albumId));
		builder.append(String.format("\n[photo] %d", photoId));
		return builder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here defines the parcel layout that the Parcel constructor reads. Null numbers
		// are replaced by sentinels, e.g. a null priority is written as Integer.MAX_VALUE.
		dest.writeLong(id != null ? id : INVALID_ID);
		dest.writeLong(cloudId != null ? cloudId : INVALID_ID);
		dest.writeLong(albumId != null ? albumId : INVALID_ID);
		dest.writeLong(photoId != null ? photoId : INVALID_ID);
		dest.writeString(tag);
		dest.writeDouble(score != null ? score : 0);
		dest.writeString(character_recognition);
		dest.writeValue(character_recognition_fixed);
		dest.writeString(poi_name);
		dest.writeDouble(distance != null ? distance : 0);
		dest.writeString(category_name);
		dest.writeLong(checkin_count != null ? checkin_count : INVALID_ID);
		dest.writeString(locale);
		dest.writeInt(priority != null ? priority : Integer.MAX_VALUE);
		dest.writeString(data);
		dest.writeString(albumName);
		dest.writeString(latitude);
		dest.writeString(longitude);
	}

	/**
	 * Used by the platform to rebuild instances; createFromParcel delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<ImageRecognitionInfo> CREATOR
	= new Parcelable.Creator<ImageRecognitionInfo>() {
		public ImageRecognitionInfo[] newArray(int size) {
			return new ImageRecognitionInfo[size];
		}

		public ImageRecognitionInfo createFromParcel(Parcel in) {
			return new ImageRecognitionInfo(in);
		}
	};

	/**
	 * Assigns src's field values onto dst, so dst keeps its identity and anyone holding it sees
	 * the new values. Strings and boxed numbers are shared by reference, not duplicated.
	 */
	public static void clone(ImageRecognitionInfo dst, ImageRecognitionInfo src){
		dst.id = src.id;
		dst.cloudId = src.cloudId;
		dst.albumId = src.albumId;
		dst.photoId = src.photoId;
		dst.tag = src.tag;
		dst.score = src.score;
		dst.character_recognition = src.character_recognition;
		dst.poi_name = src.poi_name;
		dst.distance = src.distance;
		dst.category_name = src.category_name;
		dst.checkin_count = src.checkin_count;
		dst.locale = src.locale;
		dst.priority = src.priority;
		dst.data = src.data;
		dst.albumName = src.albumName;
		dst.latitude = src.latitude;
		dst.longitude = src.longitude;
	}
}
