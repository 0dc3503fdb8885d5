/*
 * Album entry that adds two gphoto values as ValueConstruct extensions of the entry.
 * declareExtensions registers them with the profile so that parsing fills them and serializing
 * writes them. Each setter stores a value as an extension or removes the extension on null, and
 * each getter returns null when the extension is absent.
 */
package jp.quaretix.android.google.photo.model;

import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.ExtensionDescription;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.ValueConstruct;
import com.google.gdata.data.photos.AlbumEntry;
import com.google.gdata.data.photos.GphotoEntry;
import com.google.gdata.data.photos.Namespaces;

import jp.quaretix.android.google.photo.model.structure.GphotoDataCompat;

/**
 * Picasaのアルバムエントリに、gdataが扱わないgphoto:albumType（アルバムの種類、例: InstantUpload）と
 * gphoto:numphotos（写真数）を加えたもの。
 */
public class AlbumEntryCompat extends AlbumEntry implements GphotoDataCompat {

	public AlbumEntryCompat() {
		super();
	}

	public AlbumEntryCompat(BaseEntry<?> sourceEntry) {
		super(sourceEntry);
	}

	/**
	 * 2つの拡張を、フィードを読む際のエントリ（GphotoEntry）とアルバムエントリの両方に宣言する。
	 */
	@Override
	public void declareExtensions(ExtensionProfile extProfile) {
		// The parent declarations come first, so the standard album extensions stay registered
		// beside the two added here.
		super.declareExtensions(extProfile);
		extProfile.declare(GphotoEntry.class, new ExtensionDescription(
				GphotoAlbumType.class, Namespaces.PHOTOS_NAMESPACE, GphotoAlbumType.XML_NAME));
		extProfile.declare(GphotoEntry.class, new ExtensionDescription(
				GphotoNumPhotos.class, Namespaces.PHOTOS_NAMESPACE, GphotoNumPhotos.XML_NAME));
		extProfile.declare(AlbumEntry.class, new ExtensionDescription(
				GphotoAlbumType.class, Namespaces.PHOTOS_NAMESPACE, GphotoAlbumType.XML_NAME));
		extProfile.declare(AlbumEntry.class, new ExtensionDescription(
				GphotoNumPhotos.class, Namespaces.PHOTOS_NAMESPACE, GphotoNumPhotos.XML_NAME));
	}

	@Override
	public void setAlbumType(String albumType) {
		if (albumType == null) {
			// Removing the extension keeps the element out of the written XML altogether.
			removeExtension(GphotoAlbumType.class);
		} else {
			setExtension(new GphotoAlbumType(albumType));
		}
	}

	@Override
	public String getAlbumType() {
		GphotoAlbumType ext = getExtension(GphotoAlbumType.class);
		return ext == null ? null : ext.getValue();
	}

	@Override
	public Integer getNumphotos() {
		GphotoNumPhotos ext = getExtension(GphotoNumPhotos.class);
		// An extension without a value gives null. Otherwise the text is trimmed before parsing,
		// so " 12 " gives 12, while non-numeric text throws NumberFormatException.
		return ext == null || !ext.hasValue() ? null : Integer.valueOf(ext.getValue().trim());
	}

	@Override
	public void setNumphotos(Integer numphotos) {
		if (numphotos == null) {
			removeExtension(GphotoNumPhotos.class);
		} else {
			// The count is stored as decimal text, for example 12 becomes "12".
			setExtension(new GphotoNumPhotos(numphotos));
		}
	}

	/**
	 * gphoto:albumType
	 */
	public static class GphotoAlbumType extends ValueConstruct {
		static final String XML_NAME = "albumType";

		public GphotoAlbumType() {
			// With no attribute name, ValueConstruct keeps the value as the element's text.
			super(Namespaces.PHOTOS_NAMESPACE, XML_NAME, null);
		}

		public GphotoAlbumType(String value) {
			this();
			setValue(value);
		}
	}

	/**
	 * gphoto:numphotos
	 */
	public static class GphotoNumPhotos extends ValueConstruct {
		static final String XML_NAME = "numphotos";

		public GphotoNumPhotos() {
			super(Namespaces.PHOTOS_NAMESPACE, XML_NAME, null);
		}

		public GphotoNumPhotos(Integer value) {
			this();
			// setNumphotos handles null itself, so a null value does not reach this constructor
			// from there.
			setValue(String.valueOf(value));
		}
	}
}
