/*
 * Exposes a collection or iterator as an InputStream of UTF-8 JSON, with one element per line.
 * Elements are serialized lazily: once the byte buffer is used up, read pulls the next element,
 * converts it and buffers its bytes.
 */
package jp.co.milarix.jssharelib.v6.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;

/**
 * コレクションを1行1オブジェクト形式のJSONシーケンスにして流します。
 * 
 */
public class LineSeparatedJsonStream extends InputStream {
	private final Iterator<?> mSource;
	private final Charset mCharset;
	private final String mLineSeparator;
	
	private byte[] mBuffer;
	private int mPos;
	
	public LineSeparatedJsonStream(Iterator<?> source) {
		mSource = source;
		mCharset = Charset.forName("UTF-8");
		mLineSeparator = System.getProperty("line.separator");
	}
	
	public LineSeparatedJsonStream(Collection<?> source) {
		this(source.iterator());
	}

	@Override
	public int read() throws IOException {
		if (mBuffer == null || mBuffer.length <= mPos) {
			if (!mSource.hasNext()) {
				return -1;
			}
			Object next = mSource.next();
			String line = JsonUtil.toJson(next);
			// The platform line separator is appended only when more elements follow, so the
			// output has no trailing separator.
			if (mSource.hasNext()) {
				line = line.concat(mLineSeparator);
			} else if (line.length() == 0) {
				return -1;
			}
			mBuffer = line.getBytes(mCharset.name());
			mPos = 0;
		}
		// InputStream.read() must return 0-255, not a signed byte
		return mBuffer[mPos++] & 0xFF;
	}
}
