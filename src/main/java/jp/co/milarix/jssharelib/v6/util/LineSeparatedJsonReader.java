/*
 * Reads UTF-8 text line by line, decodes each line as one JSON object of the given class, and
 * iterates over the results. It keeps a one-element look-ahead: the constructor and each next()
 * parse the following line in advance, and hasNext only checks the cached value. The stream is
 * closed at end of input, when construction fails, or through terminate.
 */
package jp.co.milarix.jssharelib.v6.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 1行1オブジェクト形式のJSONを読み込み、オブジェクトの集合を反復処理します。
 * 
 *
 * @param <T> 要素の型。
 */
public class LineSeparatedJsonReader<T> implements IOIterator<T> {
	private final BufferedReader mSource;
	private T mNext;
	private final Class<T> mType;
	
	public LineSeparatedJsonReader(InputStream source, Class<T> type) throws IOException {
		mSource = new BufferedReader(
				new InputStreamReader(source, Charset.forName("UTF-8")));
		mType = type;
		// The caller never receives a reader whose constructor threw, so the stream is closed here
		// before rethrowing.
		try {
			prepareNext();
		} catch (IOException e) {
			terminate();
			throw e;
		} catch (RuntimeException e) {
			terminate();
			throw e;
		}
	}
	
	private void prepareNext() throws IOException {
		String line = mSource.readLine();
		if (line == null) {
			// Null marks the end. A line that Gson decodes to null therefore also ends iteration
			// at that point.
			mNext = null;
			terminate();
		} else {
			mNext = JsonUtil.fromJson(line, mType);
		}
	}

	@Override
	public T next() throws IOException, NoSuchElementException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// The finally block reads ahead after the current value is chosen for return. If parsing
		// the next line fails, that exception replaces the return and the current element is lost.
		try {
			return mNext;
		} finally {
			prepareNext();
		}
	}

	@Override
	public boolean hasNext() throws IOException {
		return mNext != null;
	}
	
	@Override
	public void terminate() throws IOException {
		mSource.close();
	}
	
	/**
	 * 全要素をリストに読み込みます。
	 *
	 * @return
	 * @throws IOException
	 */
	public List<T> asList() throws IOException {
		try {
			List<T> list = new ArrayList<T>();
			while (hasNext()) {
				list.add(next());
			}
			return list;
		} finally {
			// This runs even after normal end, when the stream is already closed; closing a
			// BufferedReader a second time has no effect.
			terminate();
		}
	}
}
