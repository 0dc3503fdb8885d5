package jp.quaretix.android.milarix.jsphoto.v6;

/**
 * 機能制限の定義。
 */
public final class FunctionalRestriction {
	/** バックアップ */
	public static final boolean V6_PHASE2 = false;
	/** バックアップ・α版 */
	public static final boolean V6_PHASE2_ALPHA = false;
	/** タイムライン,ムービー自動生成 */
	public static final boolean V6_PHASE3 = false;
}
