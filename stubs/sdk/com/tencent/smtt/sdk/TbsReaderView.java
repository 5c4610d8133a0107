// Stand-in for Tencent X5 TbsReaderView (not served here): an empty FrameLayout; with no X5 core no file type opens, so preOpen answers false.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class TbsReaderView extends FrameLayout {
    public interface ReaderCallback {
        void onCallBackAction(Integer actionType, Object args, Object result);
    }

    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
    }

    public boolean preOpen(String extension, boolean download) {
        return false;
    }

    /** Never reached after preOpen answered false; nothing to show. */
    public void openFile(Bundle params) {
    }

    public void onStop() {
    }
}
