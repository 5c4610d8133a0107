package com.gallaria.logistics.activitves

import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.gallaria.logistics.R
import com.gallaria.logistics.base.BaseActivity

/**
 * Shows the image URL of the "image" extra full screen; a tap closes it.
 */
class FullImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_image)
        // The action bar is hidden so the image can use the whole screen.
        supportActionBar?.hide()
        val image = findViewById<ImageView>(R.id.iv_full_image)
        // If the extra is missing, Glide gets a null model and the default image stays shown.
        Glide.with(this).load(intent.getStringExtra("image")).placeholder(R.drawable.ic_default_image).into(image)
        image.setOnClickListener { finish() }
    }
}
