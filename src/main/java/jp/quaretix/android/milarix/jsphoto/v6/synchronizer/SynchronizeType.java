/*
 * Names each kind of synchronizer and is Parcelable so that SynchronizeType arrays can travel
 * through the binder calls. Each constant can also carry a Bundle of arguments, which is written
 * to the parcel after the name.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Synchronizer の種類を定義します。<br />
 */
public enum SynchronizeType implements Parcelable {

	LOCAL,
	SHARE,
	GOOGLE_CALENDAR,
	PICASAALBUM,
	PICASAFILE,
	PICASADETACH,
	PICASAACCOUNT,
	JSPHOTO2LITE,
	SLIDESHOW,
	FACEBOOKALBUM,
	FACEBOOKFILE,
	FACEBOOKDETACH;
	
	/** 同期処理の添付情報 */
	private Bundle arguments;
	
	/**
	 * このタイプのSync 処理に使用する引数を設定します。
	 * @param arguments
	 */
	public SynchronizeType setArguments(Bundle arguments) {
		// The Bundle is stored on the shared enum constant, so it stays set for every later use of
		// that constant in the process.
		this.arguments = arguments;
		return this;
	}
	
	/**
	 * このタイプのSync 処理の添付情報を取得します。
	 * @return
	 */
	public Bundle getArguments() {
		return arguments;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads these two values back in the same order.
		dest.writeString(name());
		dest.writeParcelable(arguments, flags);
	}
	
	public static final Parcelable.Creator<SynchronizeType> CREATOR =
			new Parcelable.Creator<SynchronizeType>() {

				@Override
				public SynchronizeType[] newArray(int size) {
					return new SynchronizeType[size];
				}

				@Override
				public SynchronizeType createFromParcel(Parcel source) {
					String valueName = source.readString();
					Bundle arguments = source.readParcelable(Bundle.class.getClassLoader());
					// valueOf throws IllegalArgumentException for an unknown name. The Bundle that
					// was read, possibly null, then replaces the arguments on the receiving
					// process's constant.
					SynchronizeType type = SynchronizeType.valueOf(valueName);
					return type.setArguments(arguments);
				}
	};
}
