/*
 * Shows a progress dialog that cannot be cancelled by the system, with an optional content view
 * whose TextViews are filled from a map. Before progress reaches max, the cancel button and the
 * back key report to OnProgressListener.onCancel. While the fragment is paused, progress, data
 * changes and dismissals are recorded instead of applied, and onResume replays them. Reaching
 * exactly max marks the task finished; after that, cancel is ignored and the button shows the
 * finished text. onDestroy reports a cancel if neither finish nor cancel has happened.
 */
package com.galrevik.filemanager.ui.customview;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrevik.filemanager.R;

import java.util.Map;

public class TProgressDialogFragment extends DialogFragment {
	protected static final String TAG = TProgressDialogFragment.class
			.getSimpleName();
	private ProgressBar mProgressBar;
	private TextView mCancleBtn;
	private OnProgressListener listener;
	private int progress;
	private int max = 100;
	private static final int MAX_PROGRESS = 100;

	/**
	 * A resource id, used only when no content view object was supplied.
	 */
	private int contentViewResId;
	private View contentView;
	private Map<String, ?> mData;
	private String[] mFrom;
	private int[] mTo;

	private int titleResId;

	private boolean isBackground;
	private boolean isDismissed;
	private boolean isDataChanged;
	private boolean mIsCancelled;

	public TProgressDialogFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {// 显示内容,传出，并在init中得到层对象，从而设置进度等
		// init runs first because it wires the cancel button, which setProgress and
		// disableCancelBt later use.
		View view = inflater.inflate(R.layout.progress_dialog, null);
		init(view);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		// Applies a max set through setMaxProgress before the view existed.
		mProgressBar.setMax(max);
		//create the contentView if not.
		if (contentView == null && contentViewResId != 0) {
			contentView = inflater.inflate(contentViewResId, container, false);
		}
		//set contentView to the dialog;
		if (contentView != null) {
			FrameLayout contentFram = (FrameLayout) view.findViewById(R.id.content_view);
			contentFram.addView(contentView);
		}
		return view;
	}

   @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// With system cancel disabled, the back key is handled only by the key listener below.
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Before finish, back dismisses at once, reports the cancel, disables the button
				// and consumes the key. Otherwise returning false leaves the key to default
				// handling.
				if (keyCode == KeyEvent.KEYCODE_BACK && !mIsFinish) {// 如果不设置，则返回键是延迟消失
					Log.d(TAG, "user press back to cancel");
					dismiss(false);
					if (listener != null) {
						listener.onCancel();
					}
					disableCancelBt();
					return true;
				}
				return false;
			}
		});
		if (titleResId != 0) {
			dlg.setTitle(titleResId);
		}
		return dlg;
	}

	/**
	 * Removing the click listener makes the button report onCancel at most once, and the mark
	 * keeps onDestroy from reporting it again.
	 */
	private void disableCancelBt() {
		mIsCancelled = true;
		mCancleBtn.setOnClickListener(null);
		mCancleBtn.setText(R.string.bt_cancling);
		mCancleBtn.setBackgroundColor(getResources().getColor(R.color.btn_bg));
	}

	private void init(View v) {
		mCancleBtn = (TextView) v.findViewById(R.id.btn_cancel);
		mCancleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsFinish) {
					Log.d(TAG, "user press cancel_button to cancel");
					if (listener != null) {
						listener.onCancel();
					}
					disableCancelBt();
				}
			}
		});
	}

	public void setOnProgressListener(OnProgressListener listener) {
		this.listener = listener;
	}

	private boolean mIsFinish;
	/**
	 * The value is always stored so onResume can replay it; the bar and the finish mark are
	 * updated only while in the foreground.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		if (!isBackground) {
			if (mProgressBar != null) {
				//消除异步的影响，如果mProgressBar的进度已经大于要设置的进度了，则不管。
				//由于该进度条有个动画效果，只有progress增加时，动画看起来才连贯、平滑。max（max）=100%；
				//防止调整UI时，异步的刷新
				if (progress > mProgressBar.getProgress()) {
					mProgressBar.setProgress(progress);
				}
			}
			// 设置文件完成标志
			if (progress == max) {
				mIsFinish = true;
				// Before the view exists, onResume replays this call once it does.
				if (mCancleBtn != null) {
					mCancleBtn.setText(R.string.copy_finished);
				}
			}
		}
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Also updates a bar that already exists; otherwise onCreateView applies the value.
	 */
	public void setMaxProgress(int max) {
		this.max = max;
		if (mProgressBar != null) {
			mProgressBar.setMax(this.max);
		}
	}

	/**
	 * Both overloads store the map, the keys and the target view ids for bindView.
	 */
	public void setContentView(int contentViewResId, Map<String, ?> data, String[] from, int[] to) {
		this.contentViewResId = contentViewResId;
		setData(data, from, to);
	}

	public void setContentView(View view, Map<String, ?> data, String[] from, int[] to) {
		this.contentView = view;
		setData(data, from, to);
	}

	private void setData(Map<String, ?> data, String[] from, int[] to) {
		this.mData = data;
		this.mFrom = from;
		this.mTo = to;
	}

	public View getContentView(View view) {
		return this.contentView;
	}

	/**
	 * Does nothing without a content view. While paused it only sets the flag, and onResume calls
	 * it again.
	 */
	public void notifyDataChanged() {
		if (contentView != null) {
			if (isBackground) {
				isDataChanged = true;
			} else {
				isDataChanged = false;
				if (mData != null) {
					bindView();
				}
			}
		}
	}

	public void setTitle(int titleResId) {
		this.titleResId = titleResId;
	}

	/**
	 * For each index i, sets the text of view to[i] to the value stored under from[i]; from must
	 * be at least as long as to. Missing views are skipped, null values become "", and a view that
	 * is not a TextView throws. Example: from {"name"}, to {id}, map name→"a.txt" sets that view's
	 * text to "a.txt".
	 */
	private void bindView() {
		final String[] from = mFrom;
		final int[] to = mTo;
		final int count = to.length;

		for (int i = 0; i < count; i++) {
			final View v = contentView.findViewById(to[i]);
			if (v != null) {
				final Object data = mData.get(from[i]);
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}

				if (v instanceof TextView) {
					((TextView) v).setText(text);
				} else {
					String className = v.getClass().getName();
					throw new IllegalStateException(className + " is not a "
							+ " view that can be bounds by this SimpleAdapter");
				}
			}
		}
	}

	/**
	 * true posts the dismissal 500 ms later through contentView, or dismisses immediately when no
	 * content view is set. false dismisses immediately.
	 */
	public void dismiss(boolean delayed) {
		if (isBackground) {
			isDismissed = true;
		} else {
			if (delayed) {
				if (contentView != null) {
					contentView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isBackground) {
								isDismissed = true;
							}else {
								TProgressDialogFragment.super.dismiss();
							}
						}
					}, 500);
				} else {
					super.dismiss();
				}
			} else {
				super.dismiss();
			}
		}
	}
	
	/**
	 * When paused, marks the dismissal for onResume; otherwise takes the delayed path.
	 */
	public void dismiss() {
		if (isBackground) {
			isDismissed = true;
		} else {
			dismiss(true);
		}
	}

	public void onResume() {
		// Cleared first so the replays below are applied instead of being recorded again.
		isBackground = false;
		if (isDataChanged) {
			notifyDataChanged();
		}
		// Replays the stored progress, which also shows the finished text if the task completed
		// while no view existed.
		setProgress(progress);
		if (isDismissed) {
			dismiss();
		}
		super.onResume();
	}

	public void onPause() {
		isBackground = true;
		super.onPause();
	}

	/**
	 * Reports a cancel if the dialog is destroyed before progress reached max and before a cancel
	 * was reported.
	 */
	public void onDestroy() {
		super.onDestroy();
		//关闭对话框时会执行cancel任务，任务完成后不再调用
		if (listener != null&& !mIsFinish && !mIsCancelled) {
		listener.onCancel();
	}
	}

	private DialogInterface.OnDismissListener mDismissListener;

	public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
		mDismissListener = dismissListener;
	}

	/**
	 * The external listener runs before the base handling.
	 */
	public void onDismiss(DialogInterface dialog) {
		if (mDismissListener != null) {
			mDismissListener.onDismiss(dialog);
		}
		super.onDismiss(dialog);
	}

	public interface OnProgressListener {
		public void onCancel();
	}

}
