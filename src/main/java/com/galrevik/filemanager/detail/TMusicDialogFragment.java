/*
 * Builds the extra detail rows for an audio file by overriding the two hooks of
 * TFileDetailDialogFragment. For a local path it opens the file with Id3Picker, reads seven string
 * tags by index, and turns each non-null one into a labelled ExtendData row.
 */
package com.galrevik.filemanager.detail;

import android.content.Context;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.id3.Id3Picker;
import com.galrevik.filemanager.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TMusicDialogFragment extends TFileDetailDialogFragment {

    @Override
    protected TFileDetailDialogFragment newInstance() {
        return new TMusicDialogFragment();
    }

    @Override
    protected List<ExtendData> loadExtendData(Context context, String path) {
        // Stays null for a non-local path, so callers get null there. A local file with no
        // readable tags returns an empty list, not null.
        List<ExtendData> extendDatas = null;
        if (FileUtils.isLocalPath(path)) {
            extendDatas = new ArrayList<ExtendData>();
            Id3Picker id3Picker = new Id3Picker(new File(path));
            // Tag indexes 1 to 7 are read in order, each paired with the label resource below. A
            // null result skips that row, so the list keeps this fixed order, with gaps.
            String album = id3Picker.getStringTag(1);
            if (album != null) {
                addData(context, extendDatas, R.string.id3_album, album);
            }
            String title = id3Picker.getStringTag(2);
            if (title != null) {
                addData(context, extendDatas, R.string.id3_title, title);
            }
            String author = id3Picker.getStringTag(3);
            if (author != null) {
                addData(context, extendDatas, R.string.id3_author, author);
            }
            String classical = id3Picker.getStringTag(4);
            if (classical != null) {
                addData(context, extendDatas, R.string.id3_classical, classical);
            }
            String yearRecorded = id3Picker.getStringTag(5);
            if (yearRecorded != null) {
                addData(context, extendDatas, R.string.id3_year_recorded, yearRecorded);
            }
            String sampleRate = id3Picker.getStringTag(6);
            if (sampleRate != null) {
                addData(context, extendDatas, R.string.id3_sample_rate, sampleRate);
            }
            String duration = id3Picker.getStringTag(7);
            if (duration != null) {
                addData(context, extendDatas, R.string.id3_duration, duration);
            }
        }
        return extendDatas;
    }

    private void addData(Context context, List<ExtendData> datas, int nameResId, Object content) {
        // The label is resolved through the context, and String.valueOf turns the content into
        // display text.
        datas.add(new ExtendData(context.getString(nameResId), String.valueOf(content)));
    }

}
