package com.cydevik.youtubetomp3.retrofit.models

// The artist to write into the tag of the file downloaded to filePath
data class MusicFileInfo(
    var artistName: String?,

    var filePath: String?
)
