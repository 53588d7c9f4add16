package com.cydevik.youtubetomp3.retrofit

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// The Retrofit instance for the conversion service's download URL call
class RetrofitApiClientDownload {
    companion object {
        // The service's address; set it before the first getInstance call
        var baseUrl = "http://127.0.0.1:8089/"
        private val retrofit: Retrofit by lazy {
            Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build()
        }

        fun getInstance(): Retrofit = retrofit
    }
}
