package jp.co.milarix.util;

/**
 * 変換操作を表します。
 *
 * @param <S> 変換元
 * @param <D> 変換後
 */
public interface Converter<S, D> {

	/**
	 * Implementations receive whatever the caller passes, which may be null when it comes from a
	 * cursor column.
	 */
	D convert(S s);
	
}
