package com.gallaria.logistics.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.gallaria.logistics.config.Constant;
import com.gallaria.logistics.entrty.FileEntity;
import com.gallaria.logistics.util.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads queued files one at a time; each successful response or failed upload triggers the next one.
 */
public class UploadService extends Service {


    private MyBinder mBinder = new MyBinder();

    private List<FileEntity> mFileData = new ArrayList<>();

    class MyBinder extends Binder {
        public void startDownload() {
        }
    }

    public static final String TAG = "MyService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Replaces any queue still in progress with the list from this intent. A restart by the
        // system after the process died brings no intent and so no queue.
        mFileData = intent == null ? null : intent.getParcelableArrayListExtra("fileList");
        if (mFileData != null && mFileData.size() != 0) {
            uploadAll();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void uploadAll() {
        //1.创建OKHTTPCLIENT
        OkHttpClient okHttpClient = new OkHttpClient();
        //2. 创建request
        MultipartBody.Builder builder = HttpUtils.doPost();
        // Takes the head of the queue; if its path is not a regular file the entry is dropped and
        // the queue goes on with the next one.
        final FileEntity fileEntity = mFileData.get(0);
        final File file = new File(fileEntity.getPath());
        if (!file.isFile()) {
            mFileData.remove(fileEntity);
            if (mFileData.size() != 0) {
                uploadAll();
            }
            return;
        }
        if (fileEntity != null) {
            RequestBody fileBody = RequestBody.create(MediaType.parse("video/mpeg"), file);
            builder.addFormDataPart("file", file.getName(), fileBody);
        }
        builder.addFormDataPart("deliveryTaskId", fileEntity.getDeliveryTaskId());
        builder.addFormDataPart("cost", fileEntity.getCost());
        builder.addFormDataPart("type", fileEntity.getType());
        builder.addFormDataPart("stage", fileEntity.getStage());
        builder.addFormDataPart("oil", fileEntity.getOil());
        // Removed before sending, so a failed request drops the entry: onFailure says so and goes
        // on with the rest.
        mFileData.remove(fileEntity);
        Request request = new Request.Builder()
                .url(Constant.getServerPath() + "/cost/report")
                .post(builder.build())
                .build();
        //3. 创建执行体
        Call call = okHttpClient.newCall(request);
        //4.执行
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_SHORT).show());
                if (mFileData != null && mFileData.size() != 0) {
                    uploadAll();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Runs on the network callback thread, so the next upload starts from there.
                    if (mFileData != null && mFileData.size() != 0) {
                        uploadAll();
                    }
                }
            }
        });
    }
}
