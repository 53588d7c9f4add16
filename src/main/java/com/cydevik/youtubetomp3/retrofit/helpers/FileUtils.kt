package com.cydevik.youtubetomp3.retrofit.helpers

import okhttp3.MediaType
import okhttp3.RequestBody

class FileUtils {
    companion object {
        // Makes a plain-text part of a multipart form
        fun createPartFromString(value: String): RequestBody =
            RequestBody.create(MediaType.parse("text/plain"), value)
    }
}
