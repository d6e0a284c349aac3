/*
 * Lets the user enter a passcode and checks it with SecretLib.verifyPassword, either from the
 * confirm button or from the keyboard's Done action. Empty input and a wrong passcode each show a
 * short toast. A match calls onSubmit with the passcode, which does nothing here, so a subclass
 * overrides it to act on success. The back view removes this fragment through the activity's
 * support fragment manager.
 */
package im.memori.hidely.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import im.memori.hidely.R;
import im.memori.hidely.lib.SecretLib;

import me.galvitix.GalvitixFont;

public class HidelyVerifyPasswordFragment extends Fragment {
	private EditText mVerifyPasscodeEdt;
	private View mBackView;
	private Button mConfirmView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View verifyPasscodeView = LayoutInflater.from(getActivity()).inflate(
				R.layout.hidely_verify_passcode, null);
		mVerifyPasscodeEdt = (EditText) verifyPasscodeView
				.findViewById(R.id.hidely_verify_passcode);
		mVerifyPasscodeEdt.setTypeface(GalvitixFont.getProximaNovaReg());
		mConfirmView = (Button) verifyPasscodeView
				.findViewById(R.id.hidely_verify_passcode_btn);
		mConfirmView.setOnClickListener(mClickListener);
		mBackView = verifyPasscodeView.findViewById(R.id.hidely_verify_back);
		mBackView.setOnClickListener(mClickListener);

		mConfirmView.setTypeface(GalvitixFont.getProximaNovaReg());
		// Only the Done action triggers a check; returning false leaves the keyboard's default
		// handling in place.
		mVerifyPasscodeEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					verifyPassword();
				}
				return false;
			}
		});
		return verifyPasscodeView;
	}

	/**
	 * Shared by the confirm button and the back view, which it tells apart by view id.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.hidely_verify_passcode_btn:
				verifyPassword();
				break;
			case R.id.hidely_verify_back:
				// Removes only this fragment; the commit is applied asynchronously.
				getActivity().getSupportFragmentManager().beginTransaction()
						.remove(HidelyVerifyPasswordFragment.this).commit();

				break;
			default:
				break;
			}

		}
	};

	/**
	 * Empty input is rejected before SecretLib is called, so verification only ever sees a
	 * non-empty passcode.
	 */
	private void verifyPassword() {
		String passcode = mVerifyPasscodeEdt.getText().toString();
		if (!TextUtils.isEmpty(passcode)) {

			if (SecretLib.verifyPassword(passcode)) {
				onSubmit(passcode);
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.password_incorrect),
						Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(getActivity(), getString(R.string.password_empty),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Hook called only after a successful verification.
	 */
	protected void onSubmit(String passcode) {

	}
}
