/*
 * Holds one recognition result, with its tag scores as Meta entries plus text, place and locale
 * fields, and can be passed between Android components as a Parcelable. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so adding or reordering a field
 * means changing both together.
 */
package jp.co.milarix.jsphoto.imagerecognition.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class GetResultDto implements Parcelable {

	public static class Meta implements Parcelable {
		public String tag;
		public Double score;

		public Meta() { }

		Meta(Parcel in) {
			tag = in.readString();
			// Read order matches writeToParcel below: tag, then score.
			score = in.readDouble();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(tag);
			// Unboxes score, so score must be set before this Meta is parceled; a null score
			// throws NullPointerException.
			dest.writeDouble(score);
		}

		public static final Parcelable.Creator<Meta> CREATOR
				= new Parcelable.Creator<Meta>() {
			@Override
			public Meta[] newArray(int size) {
				return new Meta[size];
			}

			@Override
			public Meta createFromParcel(Parcel source) {
				return new Meta(source);
			}
		};
	}

	public GetResultDto() { }
	GetResultDto(Parcel in) {
		cloudId = in.readLong();
		tagId = in.readLong();
		photoId = in.readLong();
		// readParcelableArray returns a Parcelable[], which cannot be cast to Meta[] directly
		Parcelable[] parcelables = in.readParcelableArray(Meta.class.getClassLoader());
		// Copies into a real Meta[] of the same length; a null metas written by writeToParcel
		// comes back as null.
		metas = (parcelables == null) ? null : Arrays.copyOf(parcelables, parcelables.length, Meta[].class);

		character_recognition = in.readString();
		character_recognition_fixed = in.readInt();
		poi_name = in.readString();
		distance = in.readDouble();
		category_name = in.readString();
		checkin_count = in.readLong();

		locale = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(cloudId);
		dest.writeLong(tagId);
		dest.writeLong(photoId);
		// Each Meta is written through its own writeToParcel, and readParcelableArray needs Meta's
		// class loader on the reading side.
		dest.writeParcelableArray(metas, flags);

		dest.writeString(character_recognition);
		dest.writeInt(character_recognition_fixed);
		dest.writeString(poi_name);
		dest.writeDouble(distance);
		dest.writeString(category_name);
		dest.writeLong(checkin_count);
		dest.writeString(locale);
	}

	public static final Parcelable.Creator<GetResultDto> CREATOR
			= new Parcelable.Creator<GetResultDto>() {
		@Override
		public GetResultDto[] newArray(int size) {
			return new GetResultDto[size];
		}

		@Override
		public GetResultDto createFromParcel(Parcel source) {
			return new GetResultDto(source);
		}
	};

	public long cloudId;
	public long tagId;
	public long photoId;
	public Meta[] metas;

	public String character_recognition;
	public int character_recognition_fixed;
	public String poi_name;
	public double distance;
	public String category_name;
	public long checkin_count;
	public String locale;
}
