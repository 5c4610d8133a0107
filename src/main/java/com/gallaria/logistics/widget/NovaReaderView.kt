package com.gallaria.logistics.widget

import android.content.Context
import com.tencent.smtt.sdk.TbsReaderView

/** The document reader of NovaFileActivity; preOpen, openFile and onStop are TbsReaderView's. */
class NovaReaderView(context: Context, callback: TbsReaderView.ReaderCallback) : TbsReaderView(context, callback)
