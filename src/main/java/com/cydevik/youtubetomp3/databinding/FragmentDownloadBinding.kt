package com.cydevik.youtubetomp3.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.cydevik.youtubetomp3.R

// Binds the views of fragment_download, as view binding would generate it.
class FragmentDownloadBinding private constructor(val btnDownload: Button, val edtDownloadLink: EditText) {
    companion object {
        fun bind(view: View) = FragmentDownloadBinding(
            view.findViewById(R.id.btnDownload), view.findViewById(R.id.edtDownloadLink)
        )
    }
}
