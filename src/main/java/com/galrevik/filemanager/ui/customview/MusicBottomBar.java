/*
 * Bottom bar for music file lists, built on DocumentBottomBar with its own layout, adding a set-as
 * button that opens a ringtone dialog for the selected file. setSelectNum shows that button only
 * for a single selection before the base class updates the rest; onButtonClick handles set-as
 * itself and passes other ids to the base class.
 */
package com.galrevik.filemanager.ui.customview;

import android.content.Context;
import android.util.AttributeSet;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.entities.BaseFile;
import com.galrevik.filemanager.ui.activities.BaseActivity;

import java.util.List;

public class MusicBottomBar extends DocumentBottomBar { 
    protected static final String TAG = MusicBottomBar.class.getSimpleName();
    private Context mContext;
    public MusicBottomBar(Context context, AttributeSet attrs){
    	
        super(context, attrs,R.layout.bottom_bar_music_layout);
        mContext=context;
    }
    @Override
    public void setSelectNum(int selectNum, int itemNum){
        if(selectNum != 1){
            setMenuItemVisiable(R.string.bt_set_as, false);
        }else{
            setMenuItemVisiable(R.string.bt_set_as, true);
        }
        
        super.setSelectNum(selectNum, itemNum);
    }

    @Override
    protected boolean onButtonClick(String id){
        boolean result = false;
        List<BaseFile> list = mListener.getSelectedFile();
        // With no selection, no button is handled at all, not even those the base class would
        // take, and false is returned.
        if(list == null || list.size() ==0){
            return result;
        }
        
        if(stringEqual(id, R.string.bt_set_as)){
            // The context must be a BaseActivity to show the dialog; only the first selected file
            // is used, and the dialog's finish is passed on to mListener.
            RingtoneDialogFragment f = new RingtoneDialogFragment();
            f.setFilePath(list.get(0).getPath());
            RingtoneDialogFragment.Listener listener = new RingtoneDialogFragment.Listener() {
                
                @Override
                public void onSetRingtoneFinish() {
                   mListener.onSetRingtoneFinish();
                }
            };
            f.setListener(listener);
            
            ((BaseActivity)mContext).showDialogFragment(f);
            String operatorDesc = "set as";
			uploadEvent( operatorDesc);
            result = true;
        }
        else {
            result = super.onButtonClick(id);
        }
        
        return result;
    }
}
