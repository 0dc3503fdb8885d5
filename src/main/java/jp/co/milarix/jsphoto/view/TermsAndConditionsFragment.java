/*
 * Shows a terms screen where Agree works only while the agreement box is ticked. Agreeing records
 * acceptance through JsPhotoLib.saveFriendTerms and replaces the R.id.container fragment with
 * PreferenceNicknameFragment. Disagreeing finishes the host activity, and the terms button opens a
 * dialog with the full terms text.
 */
package jp.co.milarix.jsphoto.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

public class TermsAndConditionsFragment extends Fragment {

	private Button mAgree;
	private Button mDisagree;
	private Button mTermsAndConditions;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// If inflating runs out of memory, the fragment requests a collection, finishes its
		// activity and returns no view.
		try {
			view = inflater.inflate(R.layout.layout_termsandconditions, container, false);
		} catch (OutOfMemoryError oome) {
			System.gc();
			getActivity().finish();
			return null;
		}
		final CheckBox agreechecked = ((CheckBox)view.findViewById(R.id.agreement_checkbox));
		
		mAgree = ((Button)view.findViewById(R.id.agree));
		mDisagree = ((Button)view.findViewById(R.id.disagree));
		mTermsAndConditions = ((Button)view.findViewById(R.id.termsandconditions));
		
		
		// Agree's enabled state follows the box on each click; its starting state comes from the
		// layout.
		agreechecked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(agreechecked.isChecked()) {
					mAgree.setEnabled(true);
				} else {
					mAgree.setEnabled(false);
				}
			}
		});
		
		mDisagree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
			
		mAgree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JsPhotoLib.saveFriendTerms(getActivity());
				Fragment nextFragment = new PreferenceNicknameFragment();
				// Replace removes this screen from the container, and no back-stack entry is
				// added.
				getFragmentManager().beginTransaction().replace(R.id.container, nextFragment).commit();
			}
		});
		
		mTermsAndConditions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new DialogHelper(getActivity())
				.setTitle(R.string.setting_others_purposeJoint)
				.setMessage(Html.fromHtml(getString(R.string.terms_friend)))
				.setMessageGravity(Gravity.LEFT)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		});
		
		return view;
	}
	
}
