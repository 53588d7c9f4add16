// Stand-in for the ad SDK (com.google.android.gms.ads), which is not served: only the members the
// app calls. It shows a placeholder banner and hands out rewarded ads that are watched at once.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) = listener.onInitializationComplete(Unit)
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: Any)
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: Any)
}

// The banner: one solid bar with the word "Ad" once an ad is loaded
class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun loadAd(adRequest: AdRequest) {
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(255, 193, 7))
        setTextColor(Color.BLACK)
        text = "Ad"
    }
}
