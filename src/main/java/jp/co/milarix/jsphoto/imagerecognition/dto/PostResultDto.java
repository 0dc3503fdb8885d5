/*
 * Carries the outcome of posting one photo, its tag and photo ids and an optional thumbnail, and
 * parcels them in a fixed order.
 */
package jp.co.milarix.jsphoto.imagerecognition.dto;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class PostResultDto implements Parcelable {
	public PostResultDto() {
		
	}
	
	PostResultDto(Parcel in) {
		// result travels as the int 1 or 0.
		result = in.readInt() > 0;
		tagId = in.readLong();
		photoId = in.readLong();
		try {
			// If decoding the thumbnail runs out of memory, the error is logged and thumbnail
			// stays null rather than failing the whole read.
			thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
			
		}
		catch (OutOfMemoryError e) {
			Log.e("OutOfMemory", "もういっぱいいっぱいです", e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(result?1:0);
		dest.writeLong(tagId);
		dest.writeLong(photoId);
		
		dest.writeParcelable(thumbnail, flags);
	}
	

	
	@Override
	public String toString() {
		return String.format("[POST]\ntagId=%d\nphotoId=%d", tagId, photoId);
	}



	public static final Parcelable.Creator<PostResultDto> CREATOR
	= new Parcelable.Creator<PostResultDto>() {
		public PostResultDto[] newArray(int size) {
			return new PostResultDto[size];
		}
		
		public PostResultDto createFromParcel(Parcel source) {
			return new PostResultDto(source);
		}
	};



	public boolean result;
	public long tagId;
	public long photoId;
	public Bitmap thumbnail;
	/**
	 * Not parceled and not in toString, so it comes back as 0 after a Parcel round trip.
	 */
	public long cloudId;
}
