/*
 * Static wrappers around Gson for converting between JSON and objects, with one Gson instance per
 * thread. The Reader, JsonReader and JsonWriter variants unwrap an IOException that Gson wrapped
 * in JsonParseException. Stream failures therefore surface as IOException, while malformed JSON
 * stays a JsonParseException.
 */
package jp.co.milarix.jssharelib.v6.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;

public class JsonUtil {
	private JsonUtil() {}

	/**
	 * Creates a Gson lazily for each calling thread on its first gson() call, so instances are
	 * never shared across threads.
	 */
	private static final ThreadLocal<Gson> sGson = new ThreadLocal<Gson>() {
		@Override
		protected Gson initialValue() {
			return new Gson();
		};
	};

	public static Gson gson() {
		return sGson.get();
	}

	/**
	 * String and JsonElement inputs involve no stream, so any JsonParseException from them
	 * propagates unchanged.
	 */
	public static <T> T fromJson(String json, Class<T> classOfT) {
		return gson().fromJson(json, classOfT);
	}

	public static <T> T fromJson(String json, final Type typeOfT) {
		return gson().fromJson(json, typeOfT);
	}

	public static <T> T fromJson(JsonElement json, final Class<T> typeOfT) {
		return gson().fromJson(json, typeOfT);
	}

	public static <T> T fromJson(JsonReader reader, final Type typeOfT) throws IOException, JsonParseException {
		try {
			return gson().fromJson(reader, typeOfT);
		} catch (JsonParseException e) {
			// handleWrappedException always throws, so the throw after it only gives the compiler
			// a path that ends the method.
			handleWrappedException(e);
			throw e;
		}
	}

	public static <T> T fromJson(Reader json, final Class<T> typeOfT) throws IOException, JsonParseException {
		try {
			return gson().fromJson(json, typeOfT);
		} catch (JsonParseException e) {
			handleWrappedException(e);
			throw e;
		}
	}

	public static <T> T fromJson(Reader json, final Type typeOfT) throws IOException, JsonParseException {
		try {
			return gson().fromJson(json, typeOfT);
		} catch (JsonParseException e) {
			handleWrappedException(e);
			throw e;
		}
	}

	public static String toJson(Object src) {
		return gson().toJson(src);
	}

	public static String toJson(Object src, Type typeOfSrc) {
		return gson().toJson(src, typeOfSrc);
	}

	public static void toJson(Object src, Type typeOfSrc, JsonWriter writer) throws IOException {
		try {
			gson().toJson(src, typeOfSrc, writer);
		} catch (JsonParseException e) {
			handleWrappedException(e);
			throw e;
		}
	}

	/**
	 * Rethrows the cause when it is an IOException and otherwise rethrows e, so it never returns
	 * normally. For example, a JsonParseException wrapping a SocketTimeoutException comes out as
	 * that SocketTimeoutException.
	 */
	public static void handleWrappedException(JsonParseException e) throws IOException {
		if (e.getCause() instanceof IOException) {
			throw (IOException)e.getCause();
		} else {
			throw e;
		}
	}
}
