/*
 * Builds the extra detail rows for an image file by overriding the hooks of
 * TFileDetailDialogFragment. For a local path it reads the image's metadata into TPhotoExifInfo.
 * Each present field becomes a labelled ExtendData row, in a fixed order.
 */
package com.galrevik.filemanager.detail;

import android.content.Context;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.TPhotoExifInfo;
import com.galrevik.filemanager.core.TFile;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.utils.FileUtils;
import com.galrevik.filemanager.utils.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TPicDetailDialogFragment extends TFileDetailDialogFragment {

    @Override
    protected TFileDetailDialogFragment newInstance() {
        return new TPicDetailDialogFragment();
    }

    @Override
    protected List<ExtendData> loadExtendData(Context context, String path) {
        // Null is returned for a non-local path, and also when the metadata cannot be read.
        List<ExtendData> extendDatas = null;
        if (FileUtils.isLocalPath(path)) {
            List<ExtendData> datas = new ArrayList<ExtendData>();
            TPhotoExifInfo exifInfo = null;
            // A read failure is printed and leaves exifInfo null, which skips the whole block and
            // yields null.
            try {
                exifInfo = new TPhotoExifInfo(context, path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (exifInfo != null) {
                TFile file = TFileFactory.newFile(context, path);
                // A missing capture time is filled from the file's last-modified millis, formatted
                // with the pattern shown.
                if (exifInfo.formatTime == null) {
                    exifInfo.formatTime = TimeUtils.convertMillisToDate(context, file.lastModified(), "MM/dd/yyyy HH:mm:ss a");
                }
                if (exifInfo.longitude != null) {
                    addData(context, datas, R.string.details_longtitude, exifInfo.longitude);
                }
                if (exifInfo.latitude != null) {
                    addData(context, datas, R.string.details_latitude, exifInfo.latitude);
                }
                // Width and length are always added as one row, joined by a slash. For example,
                // imageWidth 4000 and imageLength 3000 give "4000/3000".
                addData(context, datas, R.string.details_img_width, new StringBuilder().append(exifInfo.imageWidth).append("/").append(exifInfo.imageLength).toString());
                // Zero numeric fields and null string fields count as absent and produce no row.
                if (exifInfo.orientation != 0) {
                    addData(context, datas, R.string.details_orientation, exifInfo.orientation);
                }
                if (exifInfo.make != null) {
                    addData(context, datas, R.string.details_maker, exifInfo.make);
                }
                if (exifInfo.model != null) {
                    addData(context, datas, R.string.details_model, exifInfo.model);
                }
                if (exifInfo.whiteBalance != 0) {
                    addData(context, datas, R.string.details_white_balance, exifInfo.whiteBalance);
                }
                if (exifInfo.flash != 0) {
                    addData(context, datas, R.string.details_flash, exifInfo.flash);
                }
                if (exifInfo.exposureTime != null) {
                    addData(context, datas, R.string.details_exposure_time, exifInfo.exposureTime);
                }
                if (exifInfo.ISOSpeedRatings != null) {
                    addData(context, datas, R.string.details_iso, exifInfo.ISOSpeedRatings);
                }
                // An empty list becomes null, so callers get the same result as for an image with
                // no data.
                if (datas.isEmpty()) {
                    datas = null;
                }
                extendDatas = datas;
            }
        }
        return extendDatas;
    }

    private void addData(Context context, List<ExtendData> datas, int nameResId, Object content) {
        // The label is resolved through the context, and String.valueOf turns numbers and strings
        // alike into display text.
        datas.add(new ExtendData(context.getString(nameResId), String.valueOf(content)));
    }

}
