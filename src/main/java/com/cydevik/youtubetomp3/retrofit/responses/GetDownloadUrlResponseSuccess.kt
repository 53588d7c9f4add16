package com.cydevik.youtubetomp3.retrofit.responses

// Fields that will exist when the response is successful
data class GetDownloadUrlResponseSuccess(
    // The status of the request
    var c_status: String?,

    // The url to download the video
    var d_url: String?
)
