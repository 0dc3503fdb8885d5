/*
 * Debug viewer for local database tables and views. A ViewPager shows one TableDataListFragment
 * per entry in TABLES, passed as the "tablename" argument. The dump menu action takes the table on
 * the current page and writes DBConnection's text dump of it to a file in the external cache
 * directory. It then sends an ACTION_SEND intent addressed to the configured debug mail address,
 * with that file attached.
 */
package jp.co.milarix.jsphoto.debug.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.BaseActivity;
import jp.co.milarix.jsphoto.debug.view.TableDataListFragment;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;

public class DebugTableActivity extends BaseActivity {
	
	/**
	 * Page order follows this array: page n shows and dumps TABLES[n], so reordering it changes
	 * which table each page stands for.
	 */
	private static final String[] TABLES = {
		"autoalbum_name_maps",
		"image_recognitions",
		"v_photos_with_imagerecognitions",
		"reminder_albums",
		"reminder_ignore_albums",
		"share_histories",
		"tag_directories",
		"shares",
		"photo_shares",
		"v_shares",
		"tags",
		"photos",
		"photo_tags",
		"v_tags",
		"v_photos",
		"v_categories",
	};

	
	private ViewPager mViewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_activity_tables);
		mViewPager = (ViewPager)findViewById(R.id.viewpager);
		mViewPager.setAdapter(new TableListAdapter(getSupportFragmentManager()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.debug_tables, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_dump:
			doDump();
			handled = false;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	/**
	 * 表示中のテーブルをダンプし、ファイルを添付してメール送信する。
	 */
	private void doDump() {
		// The current page index selects the table, e.g. page 6 dumps tag_directories.
		int index = mViewPager.getCurrentItem();
		String tablename = TABLES[index];

		String dump = DBConnection.getInstance(this).dumpTable(tablename);
		String mailto = getString(R.string.debug_sendmail_to);
		//テーブル毎にファイル作成してメール送信。
		try {
			// One file per table, named after it. If writing the file throws an IOException, no
			// mail intent is sent; the error is only printed.
			String filename = tablename + ".txt";
			File file = createCachedFile(this, filename, dump);
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mailto });
			intent.putExtra(Intent.EXTRA_SUBJECT, "dumped " + tablename);
			intent.putExtra(Intent.EXTRA_TEXT, "show attach file");
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 外部キャッシュディレクトリにテキストファイルを作成する
	 * @param context	コンテキスト
	 * @param fileName	ファイル名
	 * @param txt	書き込む内容
	 * @return		作成したファイルを返します。
	 * @throws IOException	
	 */
	private static File createCachedFile(Context context, String fileName, String txt) throws IOException {
		// 保存ファイルのパス作成
		String path = context.getExternalCacheDir() + java.io.File.separator + fileName;
		// ファイル作成
		File shotPlansFile = new File(path);
		// The result of createNewFile is ignored. If the file already exists, the stream
		// overwrites it, so each dump replaces the previous one for that table.
		shotPlansFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(shotPlansFile);
		// Encoded as UTF-8 so non-ASCII text in the dump is kept. println adds a trailing line
		// separator.
		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF8");
		PrintWriter pw = new PrintWriter(osw);
		pw.println(txt);
		pw.flush();
		// Closing the PrintWriter also closes the writer and the file stream beneath it.
		pw.close();
		return shotPlansFile;
	}
	

	private static class TableListAdapter extends FragmentPagerAdapter {

		public TableListAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			args.putString("tablename", TABLES[position]);

			TableDataListFragment f = new TableDataListFragment();
			f.setArguments(args);
			return f;
		}

		@Override
		public int getCount() {
			return TABLES.length;
		}
	}
}
