/*
 * Lets the user edit a memo passed in the "data" extra, with the "name" extra as the action-bar
 * title. The submit menu item returns the edited text under "data" with RESULT_OK, while the back
 * control closes without setting a result.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;

public class PhotoMemoActivity extends BaseActivity {
	private EditText mTxtMemo;
	private String mMemo;
	private String mAlbumName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks the window to show the soft keyboard whenever this screen is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(R.layout.activity_photo_memo);
		mMemo = getIntent().getExtras().getString("data");
		mAlbumName = getIntent().getExtras().getString("name");
		mTxtMemo = (EditText)findViewById(R.id.edtMemo);
		
		ActionBar ab = getActionBar();
		ab.setCustomView(R.layout.actionbar_custom_title);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayUseLogoEnabled(true);
        View cv = ab.getCustomView();
        
        View v = cv.findViewById(R.id.back);
        v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
        
        v = cv.findViewById(R.id.name);
        TextView titlev = (TextView)v;
		titlev.setText(mAlbumName);
		
		mTxtMemo.setText(mMemo);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_memo, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the submit item sets a result and closes; every item is then passed to the
		// superclass.
		if(item.getItemId() == R.id.memoSubmit){
			Intent intent = new Intent();
			String memo = mTxtMemo.getText().toString();
			intent.putExtra("data", memo);
			setResult(RESULT_OK,intent);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
