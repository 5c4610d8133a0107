/*
 * Decodes one drawable resource and shows four ways of shrinking it: scaling by a matrix, decoding
 * with a sample size, decoding as RGB_565, and re-encoding as low-quality JPEG. Each result is
 * shown in an image view or logged, then written as a JPEG with a timestamped name to the public
 * DCIM folder, mostly through the shared saveBitmap writer. sizeCompress is a separate helper that
 * draws a bitmap onto a canvas one eighth its size and writes it to a given file.
 */
package com.gallaria.logistics.activitves

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.tencent.smtt.sdk.TbsReaderView
import com.gallaria.logistics.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

class TestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        // Decoded with default options, so this ARGB_8888 bitmap is the baseline the log lines
        // compare against.
        var bitmap = BitmapFactory.decodeResource(resources, R.mipmap.bg_company)
        // byteCount / 1024 is integer division; a 1000×800 ARGB_8888 bitmap is 3,200,000 bytes and
        // logs as 3125 kb.
        Log.i("TestActivity", "压缩前图片的大小" + bitmap.byteCount / 1024 + "kb" + "宽度为" + bitmap.width + "高度为" + bitmap.height)
        // The reader view is held only in this local and is not added to the layout.
        val mReaderView = TbsReaderView(this) { p0, p1, p2 ->
//                p0表示提供的回调类型 p2用于向阅读器传递信息
        }
        findViewById<ImageView>(R.id.imageView).setImageBitmap(bitmap);

        // The variants don't depend on each other; compressZoom and compressRGB decode the
        // resource again rather than using the passed bitmap.
        compressMatrix(bitmap)
        compressZoom(bitmap);
        compressRGB(bitmap);
        compressQuality(bitmap);
    }

    /**
     * 通过压缩图片的质量达到对图片进行压缩
     */
    private fun compressQuality(bitmap: Bitmap) {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Quality 20 on the 0–100 scale keeps the pixel dimensions and only shrinks the encoded
        // bytes, which are buffered in memory before writing.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream)
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + "quality" + System.currentTimeMillis() + ".jpg"
        try {
            val fileOutputStream = FileOutputStream(path)
            fileOutputStream.write(byteArrayOutputStream.toByteArray())
            fileOutputStream.flush()
            fileOutputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * 不经过像素转化进行缩放
     * inSample > 0时生效, 图片的长按宽都除以inSample 得到的像素点作为bitmap中的像素点.
     */
    private fun compressZoom(bitmap: Bitmap) {
        val options = BitmapFactory.Options()
        // A sample size of 2 halves each side during decoding, so a 1000×800 decode becomes
        // 500×400, a quarter of the pixels.
        options.inSampleSize = 2
        val decodeResource = BitmapFactory.decodeResource(resources, R.mipmap.bg_company, options)
        saveBitmap(decodeResource, "inSample")
    }

    /**
     * 降低每个像素点的大小,byteCount变成原来的一半
     */
    private fun compressRGB(bitmap: Bitmap) {
        var option = BitmapFactory.Options()
        option.inPreferredConfig = Bitmap.Config.RGB_565    //byteCount 为 ARGB_8888 的一半
        // RGB_565 drops alpha and uses 2 bytes per pixel, so 1000×800 takes 1,600,000 bytes
        // instead of 3,200,000.
        var decodeResource = BitmapFactory.decodeResource(resources, R.mipmap.bg_company, option)
        findViewById<ImageView>(R.id.rgbImage).setImageBitmap(decodeResource)
        saveBitmap(decodeResource, "rgb")
    }

    /**
     * 此方式为压缩过程为经过的是所有图片的像素点
     * 参数true表示图片过滤
     */
    private fun compressMatrix(bitmap: Bitmap) {
        val matrix = Matrix()
        matrix.setScale(0.5f, 0.5f)
        // Scaling 0.5 on both axes turns 1000×800 into 500×400, a quarter of the bytes;
        // filter=true smooths the resampled pixels.
        val bitmapmatrix = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        Log.i("TestActivity", "Matrix压缩图片的大小" + bitmapmatrix.byteCount / 1024 + "kb" + "宽度为" + bitmapmatrix.width + "高度为" +
                bitmapmatrix.height)
        findViewById<ImageView>(R.id.matrixImage).setImageBitmap(bitmapmatrix);
        saveBitmap(bitmapmatrix, "matrix")
    }


    fun sizeCompress(bmp: Bitmap, file: File?) {
        // Integer division by 8 turns 1000×800 into 125×100; a side shorter than 8 pixels becomes
        // 0, which createBitmap rejects with an exception.
        val out_bmp = Bitmap.createBitmap(bmp.width / 8, bmp.height / 8, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out_bmp)
        // A null source rect draws the whole bitmap, scaled into the destination rect; a null
        // paint uses default drawing.
        canvas.drawBitmap(bmp, null, Rect(0, 0, bmp.width / 8, bmp.height / 8), null)
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Quality 100, so the size reduction comes from the pixel dimensions alone.
        out_bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        try {
            val fileOutputStream = FileOutputStream(file)
            fileOutputStream.write(byteArrayOutputStream.toByteArray())
            fileOutputStream.flush()
            fileOutputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    private fun saveBitmap(mBitmap: Bitmap, name: String) {
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + name + System.currentTimeMillis() + ".jpg"
        var file = File(path)
        // mkdir creates only the immediate parent, not missing ancestors.
        if (!file.parentFile.exists()) {
            file.parentFile.mkdir()
        }
        var fos: FileOutputStream? = null;
        try {
            fos = FileOutputStream(file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }


        // If opening the stream failed, fos stays null and the bitmap is not written.
        if (fos != null) {
            //第一个参数 :图片格式 ，第二个参数： 图片质量，100为最高，0为最差  ，第三个参数：输出流
            try {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos?.flush();
                fos?.close();
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
