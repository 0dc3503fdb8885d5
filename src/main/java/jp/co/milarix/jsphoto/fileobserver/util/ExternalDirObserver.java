/*
 * Watches the external storage root and attaches recursive child observers only to the directories
 * given as keys of the target map, each subtree reporting files whose extension belongs to that
 * directory's media types. The root is built with an empty media-type list, so no file directly
 * under the root is ever reported. A child for a listed directory watches every non-hidden
 * subdirectory below it with the same media types, because the plain RecursiveDirObserver it
 * creates passes its own filters on to its own children.
 */
package jp.co.milarix.jsphoto.fileobserver.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.milarix.jsphoto.fileobserver.service.FileObserverService;

public class ExternalDirObserver extends  RecursiveDirObserver {
	/**
	 * Used below listed directories, so hidden folders whose names start with a dot are skipped at
	 * every depth.
	 */
	public static final FileFilter DEFAULT_OBSERVATION_TARGET_FILE_FILTER = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return !pathname.getName().startsWith(".")
					&& pathname.isDirectory();
		}
	};
	
	private final Map<File, List<Integer>> mObservationTargetMap;
	private final OnGeocodingTargetFileUpdateListener mListener;
	private final Context mContext;
	
	public ExternalDirObserver(Context context, Map<File, List<Integer>> observationTargetMap,
			OnGeocodingTargetFileUpdateListener listener) {
		super(
				context,
				Environment.getExternalStorageDirectory(),
				new GeocodingTargetFileFilter(Collections.<Integer> emptyList()),
				new ObservationTargetFileFilter(observationTargetMap.keySet()),
				listener
		);
		mContext = context;
		mObservationTargetMap = observationTargetMap;
		mListener = listener;
	}
	
	@Override
	protected RecursiveDirObserver createChildObserver(File dir) {
		// Reached only after the observation filter found the directory among the map keys, so
		// this throws only if that key maps to null or the map changed since.
		List<Integer> mediaType = mObservationTargetMap.get(dir);
		if (mediaType == null) {
			throw new IllegalArgumentException(dir + " is not observation target");
		}
		return new RecursiveDirObserver(
				mContext,
				dir,
				new GeocodingTargetFileFilter(mediaType),
				DEFAULT_OBSERVATION_TARGET_FILE_FILTER,
				mListener
		);
	};

	private static class ObservationTargetFileFilter implements FileFilter {
		private final Set<File> mObservationTargetFileSet;

		private ObservationTargetFileFilter(Set<File> observationTargetFileSet) {
			super();
			mObservationTargetFileSet = observationTargetFileSet;
		}

		@Override
		public boolean accept(File pathname) {
			// File.equals compares path strings, so map keys must use the same path form as the
			// File objects built from the storage root and child names.
			return pathname.isDirectory() && mObservationTargetFileSet.contains(pathname);
		}
	}

	/**
	 * 拡張子からメディア種別を判定するフィルタ.
	 */
	public static class GeocodingTargetFileFilter {
		private final List<Integer> mTargetMediaTypeList;

		public GeocodingTargetFileFilter(List<Integer> targetmediaTypeList) {
			mTargetMediaTypeList = targetmediaTypeList;
		}
		
	    /**
	     * 対象のメディア種別を返す。対象外なら-1。
	     */
	    public int accept(File pathname) {
	        // ドットで始まるファイル名は除外する
	        if (pathname.getName().startsWith(".")) {
	            return -1;
	        }

	        // ファイル以外は除外する
	        if (!pathname.isFile()) {
	            return -1;
	        }
	        
	        // 拡張子セットに含まれているなら対象のメディアファイル
	        int lastDotIndex = pathname.getName().lastIndexOf('.');
	        // The extension keeps its leading dot and is lowercased with a fixed locale, so
	        // "IMG_01.JPG" is looked up as ".jpg"; the first media type in list order whose set
	        // contains it is returned.
	        String extName = lastDotIndex == -1 ? "" : pathname.getName().substring(lastDotIndex);
	        extName = extName.toLowerCase(Locale.US);
	        for (int mediaType : mTargetMediaTypeList) {
	        	Set<String> extensionSet = FileObserverService.getExtensionSet(mediaType);
	        	if (extensionSet.contains(extName)) {	        	
	        		return mediaType;
	        	}
	        }

	        // 対象のメディアファイルではない
	        return -1;
	    }
	}
}
