/*
 * Shows a dialog for entering or editing a network storage host: its URL, user name, password and
 * an anonymous flag. init works out the protocol prefix, either from the host type through
 * TGlobalPath.PROTOCOL_MAP or by parsing the URL it was given. onCreateDialog shows that prefix as
 * a fixed label and fills the fields from the initial HostData. On the positive button, the field
 * values are written back into that same HostData object, which is then passed to the listener.
 * The listener must be set before the user confirms, or no callback is made.
 */
package com.galrevik.filemanager.netstorage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.core.TGlobalPath;

/**
 * Suppresses the lint check for fragments without a default constructor, because the state is
 * passed in through the constructors below.
 */
@SuppressLint("ValidFragment")
public class AddHostFragment extends DialogFragment {
	/**
	 * A type of -1 means the type is unknown, and init then reads the prefix from mUrl instead.
	 */
	public static class HostData {
		public int mType = -1;
		public String mUrl = null;
		public String mUserName = null;
		public String mPassword = null;
		public boolean mAnonymous = false;
	}

	/**
	 * Called only from the positive button, with the caller's own HostData object after it has
	 * been edited.
	 */
	public abstract static class OnResultListener {
		public abstract void onResult(HostData newHostData);
	}

	private HostData mHostData = null;
	private String mTitle = null;
	private String mPrefix = null;
	private OnResultListener mOnResultListener = null;
	private View mContentView = null;
	/**
	 * When true, the prefix label and host field are hidden, so only the credentials can be
	 * changed.
	 */
	private boolean mModifyMode = false;

	public AddHostFragment(String strTitle, HostData initData) {
		init(strTitle, initData, false);
	}

	public AddHostFragment(String strTitle, HostData initData, boolean modifyMode) {
		init(strTitle, initData, modifyMode);
	}

	private void init(String strTitle, HostData initData, boolean modifyMode) {
		mModifyMode = modifyMode;
		mHostData = initData;
		// A known type id gives its protocol prefix. An id that is missing from PROTOCOL_MAP
		// leaves mPrefix null, so the URL branch below runs instead.
		if (-1 != mHostData.mType) {
			TGlobalPath.ProtocolData pd = TGlobalPath.PROTOCOL_MAP.get(mHostData.mType);
			if (null != pd) {
				mPrefix = pd.mPrefix;
			}
		}
		if (null == mHostData) {
			if (null == mPrefix) {
				throw new NullPointerException(
						"host data cannot be null when type had not set");
			} else {
				mHostData = new HostData();
			}
		} else if (null == mPrefix) {
			String strUrl = mHostData.mUrl;
			if (null == strUrl) {
				throw new NullPointerException(
						"url cannot be null when type had not set");
			}
			TGlobalPath globalPath = new TGlobalPath(strUrl);
			mPrefix = globalPath.getPrefix();
			if (null == mPrefix) {
				throw new RuntimeException("no prefix");
			}
		}

		mTitle = strTitle;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContentView = inflater.inflate(R.layout.add_net_storage_host_fragment,
				null);
		TextView tvPrefix = (TextView) mContentView
				.findViewById(R.id.add_host_prefix);
		tvPrefix.setText(mPrefix);

		final EditText etHost = (EditText) mContentView
				.findViewById(R.id.add_host_host);
		final EditText etUserName = (EditText) mContentView
				.findViewById(R.id.add_host_username);
		final EditText etPassword = (EditText) mContentView
				.findViewById(R.id.add_host_password);
		CheckBox chAnonymous = (CheckBox) mContentView
				.findViewById(R.id.add_host_checkbox_anonymous);

		// The host field holds only the host followed by the real path, without the prefix,
		// because the positive button adds mPrefix back in front. If the URL has no host, the
		// field stays empty.
		if (null != mHostData.mUrl) {
			TGlobalPath globalPath = new TGlobalPath(mHostData.mUrl);
			StringBuffer sbHost = new StringBuffer();
			if (null != globalPath.getHost()) {
				sbHost.append(globalPath.getHost());
				if (null != globalPath.getRealPath()) {
					sbHost.append(globalPath.getRealPath());
				}
			}
			etHost.setText(sbHost.toString());
		}
		// The hidden host field still holds its prefilled text, so in modify mode confirming
		// rebuilds the same URL from prefix plus host and path.
		if (mModifyMode) {
			tvPrefix.setVisibility(View.GONE);
			etHost.setVisibility(View.GONE);
		}

		if (null != mHostData.mUserName) {
			etUserName.setText(mHostData.mUserName);
		}
		if (null != mHostData.mPassword) {
			etPassword.setText(mHostData.mPassword);
		}
		chAnonymous.setChecked(mHostData.mAnonymous);

		// The listener is attached after setChecked, so it reacts only when the user toggles the
		// box, not to the initial state.
		chAnonymous
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						etUserName.setEnabled(!isChecked);
						etPassword.setEnabled(!isChecked);
					}
				});

		builder.setView(mContentView);
		if (null != mTitle) {
			builder.setTitle(mTitle);
		}
		builder.setPositiveButton(R.string.positive_btn,
				new DialogInterface.OnClickListener() {
					// The views are looked up again from mContentView. Blank fields give empty
					// strings rather than null, and the user name and password are stored even
					// when anonymous is checked.
					public void onClick(DialogInterface dialog, int id) {
						EditText etHost = (EditText) mContentView
								.findViewById(R.id.add_host_host);
						// The saved URL is simply the prefix joined to the host text, with no
						// separator added.
						mHostData.mUrl = mPrefix + etHost.getText().toString();
						EditText etUserName = (EditText) mContentView
								.findViewById(R.id.add_host_username);
						mHostData.mUserName = etUserName.getText().toString();
						EditText etPassword = (EditText) mContentView
								.findViewById(R.id.add_host_password);
						mHostData.mPassword = etPassword.getText().toString();
						CheckBox cbAnonymous = (CheckBox) mContentView
								.findViewById(R.id.add_host_checkbox_anonymous);
						mHostData.mAnonymous = cbAnonymous.isChecked();

						// mHostData is the object passed to the constructor, so the caller's data
						// has already been changed even when no listener is set.
						if (null != mOnResultListener) {
							mOnResultListener.onResult(mHostData);
						}
					}
				});
		// Cancelling just closes the dialog and leaves mHostData untouched.
		builder.setNegativeButton(R.string.negative_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		return builder.create();
	}

	public void setOnResultListener(OnResultListener listener) {
		mOnResultListener = listener;
	}

}
