// Stand-in for Tencent X5 TbsReaderView (not served here): the reader is a renderer, so a plain view that opens the
// document types the reader handles (preOpen answers true) and shows the opened file's name; other types are refused.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class TbsReaderView extends FrameLayout {
    static final List<String> TYPES = Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt");

    public interface ReaderCallback {
        void onCallBackAction(Integer actionType, Object args, Object result);
    }

    /**
     * The callback is dropped; no reader action ever reaches it.
     */
    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
    }

    public boolean preOpen(String extension, boolean download) {
        return extension != null && TYPES.contains(extension.toLowerCase());
    }

    /** Shows the name of the file at params "filePath". */
    public void openFile(Bundle params) {
        removeAllViews();
        TextView name = new TextView(getContext());
        name.setText(new File(params.getString("filePath")).getName());
        addView(name);
    }

    public void onStop() {
        removeAllViews();
    }
}
