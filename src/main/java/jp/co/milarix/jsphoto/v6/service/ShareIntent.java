package jp.co.milarix.jsphoto.v6.service;

/**
 * 共有サービスのインテント情報を定義するクラスです。
 */
public class ShareIntent {
	/**
	 * 共有機能の名前空間。
	 */
	private static final String NAMESPACE = "jp.co.milarix.jsphoto.v6.share";
	
	/**
	 * アクションの名前空間。
	 */
	private static final String ACTION_NAMESPACE = NAMESPACE + ".action";
	
	
	/**
	 * エクストラな情報の名前空間。
	 */
	private static final String EXTRA_NAMESPACE = NAMESPACE + ".extra";
	
	
	/**
	 * 共有の結果。
	 */
	public static final String EXTRA_RESULT = EXTRA_NAMESPACE + ".RESULT";
	
	
	/**
	 * 共有ID。
	 */
	public static final String EXTRA_SHAREID = EXTRA_NAMESPACE + ".SHAREID";
	
	
	/**
	 * {@link IShareService#create(jp.co.milarix.jsphoto.v6.service.dto.ShareInfo, jp.co.milarix.jsphoto.v6.service.dto.AlbumInfo, jp.co.milarix.jsphoto.v6.service.dto.PhotoInfo[])} の実行結果。
	 */
	public static final String ACTION_RESULT_CREATED = ACTION_NAMESPACE + ".RESULT_CREATED";
	
	
	/**
	 * {@link IShareService#updateInfo(jp.co.milarix.jsphoto.v6.service.dto.ShareInfo, jp.co.milarix.jsphoto.v6.service.dto.AlbumInfo)} の実行結果。
	 */
	public static final String ACTION_RESULT_UPDATEDINFO = ACTION_NAMESPACE + ".RESULT_UPDATEDINFO";
	
	
	/**
	 * {@link IShareService#updatePhotos(long, jp.co.milarix.jsphoto.v6.service.dto.PhotoInfo[])} の実行結果。
	 */
	public static final String ACTION_RESULT_UPDATEDPHOTOS = ACTION_NAMESPACE + ".RESULT_UPDATEDPHOTOS";

	
	/**
	 * {@link IShareService#remove(long)} の実行結果。
	 */
	public static final String ACTION_RESULT_REMOVED = ACTION_NAMESPACE + ".RESULT_REMOVED";
	
	
	/**
	 * {@link IShareService#createHistory(long, jp.co.milarix.jsphoto.v6.service.dto.HistoryInfo[])} の実行結果。
	 */
	public static final String ACTION_RESULT_CREATEDHISTORY = ACTION_NAMESPACE + ".RESULT_CREATEDHISTORY";
	
	
	
}
