package com.cydevik.youtubetomp3.retrofit.models

// The formats a video converts to, by type, each a map from a format key to its description
data class SearchLinks(
    var mp3: Map<String, LinkDescription>?
)

data class LinkDescription(
    // The bitrate, as text
    var k: String?,

    // The format ID to ask the download URL for
    var f: String?
)
