/*
 * Turns view clicks into a Flow. Each tap plays an animation, and a Unit is emitted only when that
 * animation ends. clicksEffectFlow then throttles these emissions. The null-safe hide, show and
 * invisible helpers set the view's visibility.
 */
package com.ae.portal.widget

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.annotation.AnimRes
import com.ae.portal.R
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import reactivecircus.flowbinding.common.checkMainThread
import reactivecircus.flowbinding.common.safeOffer

/**
 *  事件流、ui变换流
 */
fun View.clicksEffectFlow(
        @AnimRes animId: Int = R.anim.click_effect,
        windowDuration: Long = 1000
): Flow<Unit> {
    return clicksEventEffect(animId)
            .throttleFirst(windowDuration)
}

fun View.clicksEventEffect(@AnimRes animId: Int = R.anim.click_effect): Flow<Unit> = callbackFlow {
    // Collection must start on the main thread, because it installs a view listener.
    checkMainThread()
    // This replaces any click listener already on the view, and awaitClose clears it. Only one
    // collector per view receives clicks.
    setOnClickListener {
        val animation =
                AnimationUtils.loadAnimation(context, animId)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                safeOffer(Unit)
            }
        })
        startAnimation(animation)
    }
    awaitClose { setOnClickListener(null) }
}

//节流 限流
fun <T> Flow<T>.throttleFirst(windowDuration: Long = 1000): Flow<T> = flow {
    // Each collection starts at 0, so its first item always passes. With a 1000 ms window, events
    // at t, t+500 and t+1200 emit the first and third. An event exactly 1000 ms later is dropped
    // because the test is strict.
    var lastEmissionTime = 0L
    collect { upstream ->
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastEmissionTime > windowDuration) {
            lastEmissionTime = currentTime
            emit(upstream)
        }
    }
}

/*
view扩展
 */
fun View?.hide() {
    // On a null receiver these helpers do nothing.
    this?.visibility = View.GONE
}

fun View?.show() {
    this?.visibility = View.VISIBLE
}

fun View?.invisible() {
    this?.visibility = View.INVISIBLE
}
