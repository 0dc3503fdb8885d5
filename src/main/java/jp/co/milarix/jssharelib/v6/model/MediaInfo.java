/*
 * Describes one media item by service, owning account, media id, source URI and thumbnail data,
 * and is passed as a Parcelable or Serializable value. The service string decides the kind. The
 * local marker makes mediaId a file path, "net.jsShare" marks shared media, and any other value,
 * null included, counts as online media.
 */
package jp.co.milarix.jssharelib.v6.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;

public class MediaInfo implements Parcelable, Serializable, MediaInterface {
	private static final long serialVersionUID = 7505960812546061364L;
	public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
		@Override
		public MediaInfo createFromParcel(Parcel p) {
			return new MediaInfo(p);
		}
		@Override
		public MediaInfo[] newArray(int s) {
			return new MediaInfo[s];
		}
	};
	
	/**
	 * サービス
	 */
	public String service;
	/**
	 * 登録主のアカウント
	 */
	public String account;
	/**
	 * メディアID（ローカルメディアの場合はファイルパス）
	 */
	public String mediaId;
	
	/**
	 * メディア情報を入手するURI
	 */
	public String mediaUri;

	/**
	 * サムネイルデータ
	 */
	public String thumbnailData;
	
	public MediaInfo(
			String service, String account, String mediaId,
			String mediaUri,
			String thumbnailData) {
		this.service = service;
		this.account = account;
		this.mediaId = mediaId;
		this.mediaUri = mediaUri;
		this.thumbnailData = thumbnailData;
	}
	
	/**
	 * Copies all five fields through the interface getters, turning any MediaInterface into this
	 * parcelable form.
	 */
	public MediaInfo(MediaInterface media) {
		this(media.getService(), media.getAccount(), media.getMediaId(),
				media.getMediaUri(), media.getThumbnailData());
	}
	
	/**
	 * Stores the URL as mediaId and leaves account, URI and thumbnail null.
	 */
	public MediaInfo(String service, String url) {
		this(service, null, url, null, null);
	}
	
	/**
	 * Tags the path with the local service marker so that isLocalMedia and getFilePath recognize
	 * it.
	 */
	public MediaInfo(String filePath) {
		this("jp.co.milarix.jssharelib/local", null, filePath, null, null);
	}

	public MediaInfo(File file) {
		this(file.getAbsolutePath());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Uses the same five-field order that the Parcel constructor reads.
	 */
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(service);
		p.writeString(account);
		p.writeString(mediaId);
		p.writeString(mediaUri);
		p.writeString(thumbnailData);
	}
	
	private MediaInfo(Parcel p) {
		service = p.readString();
		account = p.readString();
		mediaId = p.readString();
		mediaUri = p.readString();
		thumbnailData = p.readString();
	}

	@Override
	public String getService() {
		return service;
	}

	@Override
	public String getAccount() {
		return account;
	}

	@Override
	public String getMediaId() {
		return mediaId;
	}

	@Override
	public String getMediaUri() {
		return mediaUri;
	}

	@Override
	public String getThumbnailData() {
		return thumbnailData;
	}
	
	/**
	 * Returns null for share and online media, whose mediaId is not a path.
	 */
	@Override
	public String getFilePath() {
		return isLocalMedia() ? mediaId : null;
	}
	
	@Override
	public boolean isLocalMedia() {
		return "jp.co.milarix.jssharelib/local".equals(service);
	}
	
	@Override
	public boolean isShareMedia() {
		return "net.jsShare".equals(service);
	}
	
	/**
	 * True for anything neither local nor share, a null service included.
	 */
	@Override
	public boolean isOnlineMedia() {
		return !isLocalMedia() && !isShareMedia();
	}
}
