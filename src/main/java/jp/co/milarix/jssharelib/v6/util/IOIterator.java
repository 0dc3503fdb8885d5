package jp.co.milarix.jssharelib.v6.util;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * An iterator whose steps may throw IOException; terminate must be called when iteration stops
 * early.
 */
public interface IOIterator<E> {
	/**
	 *
	 * @return 次の要素。
	 * @throws IOException
	 * @throws NoSuchElementException
	 */
	public E next() throws IOException, NoSuchElementException;

	/**
	 *
	 * @return 次の要素があれば {@code true}。
	 * @throws IOException
	 */
	public boolean hasNext() throws IOException;

	/**
	 * 反復処理を中止します。
	 * データソースのクローズ等、
	 * このイテレータに関連するリソースが開放されます。
	 * 通常は全要素の反復後に自動的に呼び出されますが、
	 * 中途で反復処理を放棄する場合は明示的に呼び出してください。
	 *
	 * @throws IOException
	 */
	public void terminate() throws IOException;
}
