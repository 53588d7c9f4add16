/*
 * Declares the two multipart POST calls; the values that getDownloadUrl sends back come from an
 * earlier search answer.
 */
package com.cydevik.youtubetomp3.retrofit

import com.cydevik.youtubetomp3.retrofit.responses.GetDownloadUrlResponseSuccess
import com.cydevik.youtubetomp3.retrofit.responses.SearchResponseSuccess
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

// The conversion service's two calls: list a video's formats, then get the chosen format's download URL
interface RetrofitApiInterface {
    /**
     * Each part is plain text, as FileUtils.createPartFromString builds it; ConversionService
     * reads the video id out of the link in v and answers "Video not found" unless f is "mp3".
     */
    @Multipart
    @POST("api/search")
    suspend fun search(@Part("v") v: RequestBody, @Part("f") f: RequestBody): Response<SearchResponseSuccess>

    /**
     * ConversionService replies 401 without the X-Requested-Key header, and FAILED unless token
     * and timeExpires match its search for vid, the expiry is ahead and fId names that video's
     * file.
     */
    @Multipart
    @POST("api/convert")
    suspend fun getDownloadUrl(
        @Header("X-Requested-Key") key: String,
        @Part("vid") vid: RequestBody,
        @Part("fId") fId: RequestBody,
        @Part("max") max: RequestBody,
        @Part("token") token: RequestBody,
        @Part("timeExpires") timeExpires: RequestBody,
        @Part("status") status: RequestBody
    ): Response<GetDownloadUrlResponseSuccess>
}
