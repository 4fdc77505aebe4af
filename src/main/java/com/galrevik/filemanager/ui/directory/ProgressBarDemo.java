/*
 * Demo screen for progress indicators. It mirrors a layout's horizontal ProgressBar into the
 * window title progress feature, and four buttons step its primary or secondary value up or down
 * by one, resyncing the title each time. Two more buttons open a ProgressDialog: a spinner closed
 * by its positive button, or a horizontal bar filled by a background thread.
 */
package com.galrevik.filemanager.ui.directory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.galrevik.filemanager.R;

public class ProgressBarDemo extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to come before setContentView; it enables the title progress
		// that setProgress and setSecondaryProgress drive.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.progress_bar);
		setProgressBarVisibility(true);
		
		final ProgressBar progressHorizontal = (ProgressBar) this.findViewById(R.id.progress_horizontal);
		// The title progress uses a 0 to 10000 scale, so the bar value is multiplied by 100; for
		// example progress 45 becomes 4500.
		setProgress(progressHorizontal.getProgress() * 100);
		setSecondaryProgress(progressHorizontal.getSecondaryProgress() * 100);
		
		Button plus = (Button) findViewById(R.id.increase);
		plus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// incrementProgressBy keeps the value inside the bar's range, so a press at the
				// limit leaves it unchanged and the title resync shows the same value.
				progressHorizontal.incrementProgressBy(1);
				setProgress(progressHorizontal.getProgress() * 100);
			}
		});
		
		Button minus = (Button) findViewById(R.id.decrease);
		minus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressHorizontal.incrementProgressBy(-1);
				setProgress(progressHorizontal.getProgress() * 100);
			}
		});
		
		
		Button plusSecondary = (Button) findViewById(R.id.increase_secondary);
		plusSecondary.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressHorizontal.incrementSecondaryProgressBy(1);
				// Secondary progress gets the same times-100 scaling onto the title's secondary
				// indicator.
				setSecondaryProgress(progressHorizontal.getSecondaryProgress() * 100);
			}
		});
		
		Button minusSecondary = (Button) findViewById(R.id.decrease_secondary);
		minusSecondary.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressHorizontal.incrementSecondaryProgressBy(-1);
				setSecondaryProgress(progressHorizontal.getSecondaryProgress() * 100);
			}
		});
		
		
		findViewById(R.id.btn_yuanxing).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ProgressDialog m_pDialog = new ProgressDialog(ProgressBarDemo.this);
				m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
				m_pDialog.setTitle("提示");
				m_pDialog.setMessage("这是一个圆形进度条对话框"); 
				m_pDialog.setIcon(R.drawable.ic_folder); 
				m_pDialog.setIndeterminate(false); 
				// Not cancelable, so the back key does not close it; only the positive button's
				// cancel() does.
				m_pDialog.setCancelable(false); 
				m_pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定"
						, new DialogInterface.OnClickListener() {  
	                        @Override  
	                        public void onClick(DialogInterface dialog, int which) {  
	                                dialog.cancel();  
	                        }  
	                }); 
				m_pDialog.show(); 
			}
		});
		
		findViewById(R.id.btn_changxing).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ProgressDialog m_pDialog = new ProgressDialog(ProgressBarDemo.this);
				m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
				m_pDialog.setTitle("提示"); 
				m_pDialog.setMessage("这是一个长形对话框进度条"); 
				m_pDialog.setIcon(R.drawable.ic_folder);
				// This starting value is overwritten as soon as the worker begins counting from 0.
				m_pDialog.setProgress(100);
				m_pDialog.setIndeterminate(false); 
				m_pDialog.setCancelable(true); 
				m_pDialog.show(); 
				Thread t = new Thread(){
					// The counter is read and written only by this worker thread.
					private int count = 0;
					@Override
					public void run() {
						try {
							// The loop runs for count 0 through 100 inclusive, 101 steps about 100
							// ms apart, so the dialog closes after roughly ten seconds.
							while(count <= 100){ 
								m_pDialog.setProgress(count++); 
								Thread.sleep(100); 
							} 
							m_pDialog.cancel(); 
						} catch (InterruptedException e) {
							// If the sleep is interrupted, the dialog is still closed.
							m_pDialog.cancel(); 
						}
					}
				};
				t.start();
			}
		});
		
	}
}
