/*
 * Extends the recognition row with a device id and a thumbnail, builds the JSON request body for
 * posting a photo, and parcels itself by writing the parent's fields first and its own after.
 */
package jp.co.milarix.jsphoto.imagerecognition.dto;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import jp.co.milarix.jsphoto.imagerecognition.entity.ImageRecognitionInfo;

public class ImageRecognitionDto extends ImageRecognitionInfo {
	
	public ImageRecognitionDto() {

	}
	public ImageRecognitionDto(String deviceId, Cursor c) {
		super(c);
		this.deviceId = deviceId;
	}
	
	public ImageRecognitionDto(ImageRecognitionInfo base) {
		
	}
	
	/**
	 * Builds the JSON by hand; tagId comes from albumId and both ids are written as quoted
	 * numbers, e.g. {"tagId":"3", "photoId":"15", "location":"35.6,139.7", "locale":"ja-JP"}.
	 */
	public String toServerDto() {
		StringBuilder sb = new StringBuilder();
		// Takes the default locale and turns underscores into hyphens, e.g. ja_JP becomes ja-JP.
		String locale = Locale.getDefault().toString().replaceAll("_", "-");
		String gcj2wgs = "";
		// Replaces null coordinates with "" on this object itself, not just locally.
		latitude = (latitude == null)?"":latitude;
		longitude = (longitude == null)?"":longitude;
		// Location is sent only when both coordinates are present; otherwise it is an empty
		// string.
		if (!latitude.equals("") && !longitude.equals("")) {
			gcj2wgs = latitude + "," + longitude;
		}
		
		sb.append("{");
		sb.append(String.format("\"tagId\":\"%d\"", albumId));
		sb.append(String.format(", \"photoId\":\"%d\"", photoId));
		sb.append(String.format(", \"location\":\"%s\"", gcj2wgs));
		sb.append(String.format(", \"locale\":\"%s\"", locale));
		sb.append("}");
		
		return sb.toString();
	}

	ImageRecognitionDto(Parcel in) {
		super(in);
		
		deviceId = in.readString();
		thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(deviceId);
		
		dest.writeParcelable(thumbnail, flags);
	}

	public static final Parcelable.Creator<ImageRecognitionDto> CREATOR
	= new Parcelable.Creator<ImageRecognitionDto>() {
		public ImageRecognitionDto[] newArray(int size) {
			return new ImageRecognitionDto[size];
		}
		
		public ImageRecognitionDto createFromParcel(Parcel source) {
			return new ImageRecognitionDto(source);
		}
	};

	public static ImageRecognitionDto valueOf(ImageRecognitionInfo base) {
		ImageRecognitionDto dto = new ImageRecognitionDto();
		// Only fields handled by ImageRecognitionInfo.clone are copied; deviceId and thumbnail
		// stay null.
		ImageRecognitionInfo.clone(dto, base);
		return dto;
	}
	
	public static final void clone(ImageRecognitionDto dest, ImageRecognitionDto src) {
		// thumbnail is not copied.
		ImageRecognitionInfo.clone(dest, src);
		
		dest.deviceId = src.deviceId;
		dest.data = src.data;
	}
	
	public String deviceId;
	public Bitmap thumbnail;
}
