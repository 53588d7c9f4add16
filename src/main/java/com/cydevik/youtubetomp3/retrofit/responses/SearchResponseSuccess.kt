package com.cydevik.youtubetomp3.retrofit.responses

import com.cydevik.youtubetomp3.retrofit.models.SearchLinks

// Fields that will exist when the response is successful
data class SearchResponseSuccess(
    // The ID of the video the link is for
    var vid: String?,

    // The title of the video
    var title: String?,

    // The filename of the video
    var fn: String?,

    // The author of the video, written as the artist tag
    var a: String?,

    var t: Int?,

    // Links to convert the video
    var links: SearchLinks?,

    // Token used to convert the video
    var token: String?,

    // The time the token will expire
    var timeExpires: String?,

    // The type of response
    var status: String?,

    var p: String?,

    // The conversion status
    var mess: String?
)
