/*
 * Shows a text file page by page in a read-only view and lets the user edit it, save it and change
 * its encoding. onCreate takes the path from the intent data and loads it on a background task
 * through NotepadReader. After that, each NoteTextView draw appends the next page, and after each
 * touch gesture a poll of the scroll view asks the reader to change page at the top or bottom.
 * Edit mode swaps the text view for an EditText inside an action mode, and leaving it goes through
 * cancelEditState, which may ask to save. Files on read-only partitions are remounted writable
 * with root and remounted read-only again after a save or discard.
 */
package com.galrevik.filemanager.notepad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.broadcast.TBroadcastSender;
import com.galrevik.filemanager.common.CommonStaticMethods;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.common.Utils;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.core.TRemount;
import com.galrevik.filemanager.core.TRootChecker;
import com.galrevik.filemanager.datacenter.MediaStoreUpdater;
import com.galrevik.filemanager.ui.ViewHub;
import com.galrevik.filemanager.ui.activities.BaseActivity;
import com.galrevik.filemanager.ui.customview.NoteTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NotepadActivity extends BaseActivity {
	private static final String TAG = NotepadActivity.class.getSimpleName();
	/**
	 * Charsets offered in the encoding dialog after its leading auto-detect entry.
	 */
	private static final String[] ENCODE_TYPE = new String[] {"UTF-8", "GBK", "Unicode", "UTF-16BE"};

	private Context mContext;
	private String mFileName;
	private TFile mFile;
	private NoteTextView mTextView;
	private EditText mEditText;

	private ScrollView mScrollView;
	private ActionMode mMode;
	private NotepadReader mReader;


	private NoteTextView.OnDrawListener mOnDrawListener;
	/**
	 * Extra pixel offset added when jumping across a page boundary; set once in initView.
	 */
	private int mOffHeight;
	/**
	 * Number of pages already measured by onDrawEnd plus one; onLoadText resets it to 1.
	 */
	private int mInitPageCount = 1;
	/**
	 * Set to SCROLL_UP or SCROLL_DOWN when a page change is pending; onScroll uses it to
	 * reposition, and the scroll-stop poll is skipped until onDrawEnd sets it back to
	 * SCROLL_NORMAL.
	 */
	private int mScrollState = SCROLL_NORMAL;
	private static final int SCROLL_NORMAL = 0;
	private static final int SCROLL_UP = 1;
	private static final int SCROLL_DOWN = 2;

	/**
	 * False only while setActionEditMode(false) is closing the action mode, so onDestroyActionMode
	 * skips its own cancelEditState call.
	 */
	private boolean mIsNotifySelected = true;

	/**
	 * Remembers for the life of the activity that the user agreed to remount, so the warning
	 * dialog is shown once.
	 */
	private boolean mUserAllowRemount = false;
	/**
	 * True while this activity holds a partition remounted writable; every way out of edit mode
	 * remounts it read-only again and clears this flag.
	 */
	private boolean mRemountSucceed = false;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        this.mContext = this;
		Intent intent = getIntent();
		Uri url = intent.getData();
		// A missing data URI leaves no file to open, so the activity ends at once.
		if (null == url) {
			showToast(R.string.no_write_permissions);
			finish();
		} else {
			this.mFileName = url.getPath();
			this.initView();
			this.asyncLoadData();
		}
    }
    
    private void updateActionBar() {
    	ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(CommonStaticMethods.getFileNameFromPath(this.mFileName));
    }
    
    private void asyncLoadData() {
		this.onLoadListViewDataStart();
		AsyncTask<Object, Void, Integer> task = new AsyncTask<Object, Void, Integer>() {

			@Override
			protected Integer doInBackground(Object... params) {
				// Any result of -1 makes onPostExecute show a failure toast and finish the
				// activity.
				int result = 0;
				mReader = new NotepadReader(mContext);
				mFile = TFileFactory.newFile(mContext, mFileName);
				if (mFileName == null || mFileName.equals("") || mFile.exists() == false || mFile.canRead() == false) {
					result = -1;
				}else {
					try{
						mReader.onLoad(mFileName);
					}catch (NullPointerException e) {
						e.printStackTrace();
						return -1;
					}
					// Prepares page 0, which onLoadText puts into the view once the task returns
					// on the UI thread.
					mReader.pageInit(0);
				}
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if(-1 == result) {
					showToast(R.string.file_open_failed);
					finish();
				}else {
					updateActionBar();
					onLoadText();
					onLoadListViewDataFinish();
				}
			}
		};
		task.execute();
	}

	public void onLoadText() {
		this.mTextView.setText(this.mReader.getText(0));
		// Restarting at 1 makes the following onDrawEnd calls measure page 0 first and then append
		// pages 1, 2 and so on, one per draw.
		this.mInitPageCount = 1;
	}

    public void initView() {
    	String encodeType = System.getProperty("file.encoding");
		Log.v(TAG, "Charset.defaultCharset():"+encodeType);
		this.mTextView = (NoteTextView)findViewById(R.id.textView);
		this.mEditText = (EditText) findViewById(R.id.textEdit);

		this.mScrollView = (ScrollView)findViewById(R.id.scrollView);
		this.mScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				// ACTION_OUTSIDE is handled like up and cancel, so a finished gesture always starts
				// scroll-stop polling.
				case MotionEvent.ACTION_OUTSIDE:
					Log.v(TAG, "MotionEvent:"+event.getAction());
					if(mTextView.getVisibility() == View.VISIBLE) {
						// The polling message carries the scroll view so the handler can compare
						// its scroll position over time; returning false below lets the ScrollView
						// still handle the touch itself.
						handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 10);
					}
					break;

				default:
					break;
				}
				return false;
			}
		});

		mOnDrawListener = new NoteTextView.OnDrawListener() {

			@Override
			public void onDrawEnd(int scrollY) {
				if (mReader != null) {
					// With 3 pages: draw 1 records page 0's height and appends page 1 (count 2),
					// draw 2 records page 1 and appends page 2 (count 3), draw 3 records page 2
					// only (count 4). After that the check fails and nothing more happens.
					if (mInitPageCount <= mReader.getPages()) {
						mReader.setTextHeight(mInitPageCount - 1, scrollY);
						if (mInitPageCount < mReader.getPages()) {
							mTextView.append(mReader.getText(mInitPageCount));
						}
						mInitPageCount++;
					}
					mScrollState = SCROLL_NORMAL;
				}
			}

			@Override
			public void onScroll(int scrollY) {
				int _scrollY = 0;
				// Runs only after handleStop has made the reader change page, to keep the view on
				// the same text after the text was replaced.
				if (mScrollState != SCROLL_NORMAL) {
					if (mScrollState == SCROLL_UP) {
						// The target is the end of the text minus one screen, pushed further by
						// mOffHeight when the current page number modulo the page count is 1.
						if (mReader.getCurrentPage() % mReader.getPages() == 1) {
							_scrollY += mOffHeight;
						}
						_scrollY += mReader.getTextAllScroll() - mScrollView.getHeight();
						mReader.setLastTextHeight(scrollY);
						mScrollView.scrollTo(0, _scrollY);
					} else if (mScrollState == SCROLL_DOWN) {
						// The target is the reader's first-page scroll, pulled back by mOffHeight
						// when the current page number modulo the page count is 0.
						if (mReader.getCurrentPage() % mReader.getPages() == 0) {
							_scrollY += mOffHeight;
						}
						mReader.setFirstTextHeight(scrollY);
						_scrollY = mReader.getFirstScroll() - _scrollY;
						mScrollView.scrollTo(0, _scrollY);
					}
				}
			}
		};
		mTextView.setOnDrawListener(mOnDrawListener);

		mOffHeight = (int)mTextView.getPaint().getTextSize();
		// Text size plus twice the line spacing; for example, a text size of 30 and a line height
		// of 36 give 30 + 6 * 2 = 42.
		mOffHeight += (mTextView.getLineHeight()-mOffHeight)*2;
		Log.v(TAG, "mOffHeight:"+mOffHeight);
    }

    public void updateText() {
		// Whichever view is showing receives the reader's current text.
		if(mTextView.getVisibility() != View.GONE) {
			mTextView.setText(this.mReader.getText());
			mTextView.requestLayout();
		}else {
			mEditText.setText(this.mReader.getText());
		}

	}


	public void onLoadListViewDataStart() {
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.VISIBLE);
	}


	public void showSaveDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.confirm);
		builder.setCancelable(false);
		// The dialog cannot be dismissed by tapping outside it, so one of the two buttons always
		// returns the activity to view mode.
		String msg = String.format(context.getResources().getString(R.string.do_you_want_to_save_x), CommonStaticMethods.getFileNameFromPath(mFileName));
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.notepad_save_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onLoadListViewDataStart();
						AsyncTask<Object, Void, Boolean> saveTask = new AsyncTask<Object,Void, Boolean>(){

							@Override
							protected Boolean doInBackground(Object... arg0) {
								try {
									// Writes the EditText contents through the reader, then asks
									// the media store to rescan the path; an IOException from
									// either makes the task report false.
									mReader.saveEdit(mEditText.getText().toString());
									MediaStoreUpdater updater = new MediaStoreUpdater();
									updater.update(mContext, new String[]{mFileName}, true);
								} catch (IOException e) {
									e.printStackTrace();
									return false;
								} finally {
									// The partition is remounted back once saveEdit and the media
									// store update have returned, or saveEdit has failed.
									if(mRemountSucceed){
										TRemount.remount(mContext, mFileName, false);
										mRemountSucceed = false;
									}
								}
								return true;
							}

							@Override
							protected void onPostExecute(Boolean result) {
								Log.v(TAG, "result:"+result);

								if (result) {
									TBroadcastSender.fileChanged(mContext);
									showToast(R.string.file_save_success);
								} else {
									showToast(R.string.notepad_edit_save_failed);
								}
								// View mode is restored and page 0 reloaded whether the save
								// worked or not.
								mEditText.setVisibility(View.GONE);
								mTextView.setVisibility(View.VISIBLE);
								onLoadText();
								updateActionBar();
								onLoadListViewDataFinish();
							}
						};

						saveTask.execute();
					}
				});
		builder.setNegativeButton(R.string.notepad_save_no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mRemountSucceed) {
							// A discard still has to return a remounted partition to read-only.
							TRemount.asynRemount(mContext, mFileName, false, null);
							mRemountSucceed = false;
						}
						mEditText.setVisibility(View.GONE);
						mTextView.setVisibility(View.VISIBLE);
						onLoadText();
						updateActionBar();
						onLoadListViewDataFinish();
					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	ViewHub.addOverflowItems(menu, R.string.action_edit, R.string.action_encoding);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()){
		case android.R.id.home:
			// Without an edit state, Up closes the activity; with one, cancelEditState has already
			// ended or started ending it.
			if(!cancelEditState()){
				finish();
				break;
			}
			// an ended edit state falls through to the title checks
		default:
			String str = item.getTitle().toString();
			if(str.equals(getString(R.string.action_edit))){
				// A file that is not writable goes to the remount path, which may enter edit mode
				// later from its callback.
				if (mFile.canWrite()) {
					setActionEditMode(true);
				} else {
					tryRemount();
				}
			}else if (str.equals(getString(R.string.action_encoding))){
				showEncodeDialog(this);
			}else{
				ret = super.onOptionsItemSelected(item);
			}
			break;
		}
		return ret;
	}

	/**
	 * Returns true if edit mode was showing. Changed text opens the save dialog, which finishes
	 * the switch later; unchanged text switches back at once and undoes any remount.
	 */
	public boolean cancelEditState() {
		boolean ret = false;
		if (mEditText.getVisibility() == View.VISIBLE) {
			Utils.hideSoftkeyword(NotepadActivity.this);
			if (!mEditText.getText().toString().equals(mTextView.getText().toString()) ){
				showSaveDialog(NotepadActivity.this);
			} else {
				updateActionBar();
				mEditText.setVisibility(View.GONE);
				mTextView.setVisibility(View.VISIBLE);
				if (mRemountSucceed) {
					TRemount.asynRemount(mContext, mFileName, false, null);
					mRemountSucceed = false;
				}
			}
			ret = true;
		}
		return ret;
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReader != null) {
			// The reader exists only after asyncLoadData has started, so it may still be null
			// here.
			mReader.close();
		}

	}

	@Override
	public void onBackPressed() {
		// Closing the action mode first, with notification off, keeps onDestroyActionMode from
		// calling cancelEditState a second time.
		setActionEditMode(false);
		if (!cancelEditState()) {
			super.onBackPressed();
			finish();
		}
	}

	public void onLoadListViewDataFinish() {
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);
	}

	public void showEncodeDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		List<String> encodeNames = new ArrayList<String>();
		encodeNames.add(context.getResources().getString(R.string.notepad_encode_auto));
		for (int i=0; i < ENCODE_TYPE.length; i++) {
			encodeNames.add(ENCODE_TYPE[i]);
		}
		// Position 0 of the list is the auto entry, and the following positions follow ENCODE_TYPE
		// in order.
		final EncodeListApdater adapter = new EncodeListApdater(context, encodeNames);
		adapter.setEncode(mReader.getEncodeType());
		builder.setTitle(R.string.select_encoding);
		View view = LayoutInflater.from(context).inflate(R.layout.listview_encoding, null);
		builder.setView(view);
		ListView listView = (ListView)view;
		listView.setAdapter(adapter);
		builder.setPositiveButton(R.string.notepad_encode_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Log.v(TAG, "adapter encodeType:"+adapter.getEncodeType());
				onLoadListViewDataStart();
				AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>(){

					@Override
					protected Object doInBackground(Object... arg0) {
						// The auto entry switches the reader to detection; any other position
						// applies the adapter's chosen charset. Either way the text is reloaded
						// from page 0 afterwards.
						if(adapter.getCheckPos() == 0){
							mReader.setAuto();
						}else{
							mReader.setEncode(adapter.getEncodeType());
						}
						return null;
					}

					@Override
					protected void onPostExecute(Object result) {
						onLoadText();
						onLoadListViewDataFinish();
					}
				};
				task.execute();
			}
		});
		builder.setNegativeButton(R.string.notepad_encode_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	public void setActionEditMode(boolean isEdit) {
		if (isEdit) {
			showToast(R.string.edit_model);
			mTextView.setVisibility(View.GONE);
			mEditText.setVisibility(View.VISIBLE);
			// The editor receives the reader's current text, not the text view's accumulated
			// pages.
			mEditText.setText(mReader.getText());
			if (mEditText.getVisibility() == View.VISIBLE && mEditText.getHeight() != mScrollView.getHeight()) {
				// Makes the EditText at least as tall as the scroll view, so the edit area fills
				// the screen even for short text.
				mEditText.setMinHeight(mScrollView.getHeight());
			}

			// Only one action mode is started; later calls just refresh its title.
			if (mMode == null) {
				AnActionModeOfEpicProportions callback = new AnActionModeOfEpicProportions();
				mMode = startSupportActionMode(callback);
				mIsNotifySelected = true;
			}
			mMode.setTitle(CommonStaticMethods.getFileNameFromPath(mFileName));
		} else {
			if (mMode != null) {
				mIsNotifySelected = false;
				mMode.finish();
			}
		}
	}


	private final class AnActionModeOfEpicProportions implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			Toast.makeText(NotepadActivity.this, "Got click: " + item, Toast.LENGTH_SHORT).show();
			mode.finish(); // Action picked, so close the CAB
			return true;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// When the user closes the mode, mIsNotifySelected is true and edit mode is ended
			// through cancelEditState; after setActionEditMode(false) it is false and that step is
			// skipped.
			if (mMode != null && mIsNotifySelected) {
				cancelEditState();
			}
			mMode = null;
		}
	}

	private void tryRemount() {
		String path = mFileName;
		// Remounting is offered only for a read-only partition, on a rooted device, with root
		// enabled in the app settings; every other case shows a failure toast.
		if (TRemount.isReadOnlyPartition(path)) {
			TRootChecker rootChecker = TRootChecker.getSingleton();
			boolean isRootOpen = SpConfig.isRootOpened(getBaseContext());

			if (rootChecker.isRootEnvironment()) {
				if (isRootOpen) {
					if (mUserAllowRemount) {
						remountToWrite();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.warning);
						builder.setMessage(R.string.dlg_msg_remount_readonly_partition);
						builder.setPositiveButton(R.string.bt_remount, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mUserAllowRemount = true;
								dialog.dismiss();
								remountToWrite();
							}
						});
						builder.setNegativeButton(R.string.negative_btn, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								showToast(R.string.file_edit_failed);
							}
						});

						AlertDialog dlg = builder.create();
						dlg.show();
					}
				} else {
					showToast(R.string.toast_need_open_root);
				}
			} else {
				showToast(R.string.file_edit_failed);
			}
		} else {
			showToast(R.string.file_edit_failed);
		}
	}


	private void remountToWrite() {
		String path = mFileName;
		TRemount.asynRemount(mContext, path, true, new TRemount.OnRemountListener() {
			@Override
			public void onRemountFinish(boolean isSucc) {
				if (isSucc) {
					// The file object is rebuilt after the remount so later checks see the
					// partition's new state.
					mFile = TFileFactory.newFile(mContext, mFileName);
					setActionEditMode(true);
				} else {
					showToast(R.string.toast_remount_failed);
				}
				// Recorded so that saving or discarding remounts the partition read-only again.
				mRemountSucceed = isSucc;
			}
		});
	}

	/**
	 * Scroll position seen by the previous poll; the poll stops once two readings match.
	 */
	private int lastY = 0;
	private int touchEventId = -9983761; 
	/**
	 * Polls every 100 ms until scrollY stops changing. For example, with lastY 0 and scrollY 500,
	 * it reschedules and stores 500; if the next reading is also 500, handleStop runs.
	 */
	Handler handler = new Handler() {
	   @Override
	   public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    View scroller = (View) msg.obj;
		if (msg.what == touchEventId && mScrollState == SCROLL_NORMAL) {
			if(lastY == scroller.getScrollY()) {
				handleStop(scroller);
			}else{
				handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 100);
				lastY = scroller.getScrollY();
			}
		}
	   }
  };
  
  private void handleStop(Object view) {
	  final ScrollView scroller = (ScrollView)view;
	  AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>(){

		@Override
		protected Object doInBackground(Object... arg0) {
			if(mReader!=null){
				// At the very top the reader's pageDown is tried, and at the bottom (child height
				// not above visible height plus scrollY) its pageUp is tried; only a true result
				// sets the scroll state that onScroll acts on.
				if(scroller.getScrollY() <= 0){
					if(mReader.pageDown()){
						mScrollState = SCROLL_DOWN;
					}
				}else if(mScrollView.getChildAt(0).getMeasuredHeight() <= (scroller.getHeight()+scroller.getScrollY())) {
					if(mReader.pageUp()){
						mScrollState = SCROLL_UP;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Replaces the shown text with the reader's new page content, which triggers the
			// redraw that onScroll and onDrawEnd follow up.
			updateText();
		}
	};
	task.execute();
  }
}
