/*
 * Reads a JsMovie XML, copies each frame's image to a numbered temp file and writes the rewritten
 * movie to a temp XML. Call setup before the getters; cleanUp deletes whatever setup managed to
 * create, even after a failure partway.
 */
package jp.co.milarix.jsphoto.movie.maker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsphoto.movie.engine.tags.Frame;
import jp.co.milarix.jsphoto.movie.engine.tags.JsMovie;
import jp.co.milarix.jssharelib.v6.util.IOUtil;

import org.simpleframework.xml.core.Persister;

/**
 * Metaファイルと画像群をコピーします。
 * setup()でファイルを作成し、複製されたMetaへのFileと複製された画像群のリストを保持します。
 * cleanUp()で全ファイルを削除します。
 */
public class SendingSetup {

	private ArrayList<File> mCreatedFiles = new ArrayList<File>();

	private File mCreatedMetaFile;

	private String mMetaFilePath;

	public SendingSetup(String metaFilePath, boolean isLocal) {
		mMetaFilePath = metaFilePath;
	}

	public void setup() throws Exception {

		Persister persister = new Persister();
		JsMovie movie = persister.read(JsMovie.class, new File(mMetaFilePath));

		int i = 0;
		for (Frame frame : movie.frames) {
			File tmp = copyToTmpFile(i, new File(frame.src));
			// Only the bare temp file name is kept, so the new XML refers to images by name, not
			// full path.
			frame.src = tmp.getName();
			// Recorded right after each copy, so if setup throws later these files are still
			// removed by cleanUp.
			mCreatedFiles.add(tmp);
			i++;
		}

		mCreatedMetaFile = File.createTempFile("tempMeta", ".xml");
		persister.write(movie, mCreatedMetaFile);

	}

	private File copyToTmpFile(int idx, File from) throws IOException {
		// The index padded to three digits, e.g. 7 becomes "007", meets createTempFile's
		// three-character prefix minimum.
		File to = File.createTempFile(String.format("%1$03d", idx), ".jpeg");
		IOUtil.copy(from, to);
		return to;
	}

	public List<File> getCopiedImages() {
		// Returns the internal list itself, not a copy.
		return mCreatedFiles;
	}

	public File getNewMetaFile() {
		return mCreatedMetaFile;
	}

	public void cleanUp() {
		for (File f : mCreatedFiles) {
			f.delete();
		}
		// Stays null if setup never reached the meta write.
		if (mCreatedMetaFile != null) {
			mCreatedMetaFile.delete();
		}
	}
}
