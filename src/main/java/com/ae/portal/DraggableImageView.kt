/*
 * A draggable image view that follows the finger inside its parent. ACTION_DOWN records the raw
 * start point and caches the parent's size. Each ACTION_MOVE shifts x and y by the raw finger
 * delta and clamps the view inside those bounds. ACTION_UP records the end time. A gesture must
 * begin with DOWN so that the last point and the parent size are set before any MOVE uses them.
 */
package com.ae.portal

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.constraintlayout.utils.widget.ImageFilterView
import kotlin.jvm.JvmField

class DraggableImageView : ImageFilterView {

    var parentWidth = 0
    var parentHeight = 0
    /**
     * Both are wall-clock milliseconds. startTime is set on ACTION_DOWN and endTime on ACTION_UP.
     */
    var startTime: Long = 0
    var endTime: Long = 0
    /**
     * The raw screen point where the current gesture began. It is exposed as a plain Java field.
     */
    @JvmField
    var beginX = 0f
    @JvmField
    var beginY = 0f
    @JvmField
    var lastX = 0f
    @JvmField
    var lastY = 0f

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Raw screen coordinates are used because event-local coordinates shift as the view itself
        // moves, which would distort the delta.
        val touchX = event.rawX
        val touchY = event.rawY

        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                //Calculate the distance moved since the last touch point
                val offsetX: Float = touchX - lastX
                val offsetY: Float = touchY - lastY

                //The next distance of the ImageView is the original position distance + offset distance
                var destinationX = x + offsetX
                var destinationY = y + offsetY

                // Clamp example: with parentWidth 1080 and width 200, the maximum x is 880, so 900
                // becomes 880 and -5 becomes 0.
                if (destinationX < 0) {
                    destinationX = 0f
                } else if (destinationX > parentWidth - width) {
                    destinationX = (parentWidth - width).toFloat()
                }
                if (destinationY < 0) {
                    destinationY = 0F
                } else if (destinationY > parentHeight - height) {
                    destinationY = (parentHeight - height).toFloat()
                }
                x = destinationX
                y = destinationY

                // Storing the current point makes each offset incremental; without it the whole
                // drag distance would be re-added on every move.
                lastX = touchX
                lastY = touchY
            }
            MotionEvent.ACTION_DOWN -> {
                startTime = System.currentTimeMillis()
                // Stops ancestor views, such as scrolling containers, from taking over the
                // gesture.
                parent.requestDisallowInterceptTouchEvent(true)
                beginX = touchX
                beginY = touchY
                lastX = touchX
                lastY = touchY
                // Parent bounds are read once per gesture; without a parent they keep their
                // previous values, initially 0.
                if (parent != null) {
                    val parentView = parent as ViewGroup
                    parentHeight = parentView.height
                    parentWidth = parentView.width
                }
            }
            MotionEvent.ACTION_UP -> {
                endTime = System.currentTimeMillis()
            }
        }
        // Every event is consumed, so this view keeps receiving the rest of the gesture.
        return true
    }
}
