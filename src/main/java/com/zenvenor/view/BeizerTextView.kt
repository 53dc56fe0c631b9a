/*
 * Draws a fixed-size accent circle with a white "1" on it, then moves it along a quadratic curve
 * from a start point to an end point while it shrinks, and removes it from its parent when done.
 * Both setStartPosition and setEndPosition must be called before startBeizerAnimation. The
 * animation feeds points from BezierEvaluator into the view's x and y and runs a scale animator in
 * parallel.
 */
package com.zenvenor.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.appcompat.widget.AppCompatTextView
import com.zenvenor.common_ui.R
import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.common_ui.helper.dp2px

/**
 * 沿贝塞尔曲线飞向终点并缩小的数字圆点
 */
class BeizerTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
): AppCompatTextView(context, attrs, defStyleAttr) {


    /**
     * Half the measured size in pixels, set in onMeasure and used by onDraw.
     */
    private var radius = 0
    private val mPaint4Circle: Paint = Paint()
    /**
     * Both positions stay null until their setters run, and startBeizerAnimation does nothing
     * while either is null.
     */
    private var startPosition: Point? = null
    private var endPosition: Point? = null

    companion object{
        const val VIEW_SIZE = 20
        const val VIEW_END_SIZE = 14
    }

    /**
     * Ignores the parent's measure specs, so the view is always a VIEW_SIZE dp square and the
     * circle fills it edge to edge.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(VIEW_SIZE.toFloat().dp2px(), VIEW_SIZE.toFloat().dp2px())
        radius = VIEW_SIZE.toFloat().dp2px() / 2
    }

    override fun onDraw(canvas: Canvas) {
        // The circle is drawn before super.onDraw so the text appears on top of it.
        canvas.drawCircle(measuredWidth.toFloat() / 2, measuredHeight.toFloat() / 2, radius.toFloat(), mPaint4Circle)
        super.onDraw(canvas)

    }

    init {
        mPaint4Circle.color = context.getColorEx(R.color.colorAccent)
        mPaint4Circle.isAntiAlias = true

        gravity = Gravity.CENTER
        text = "1"
        setTextColor(context.getColorEx(com.allen.library.R.color.white))
        textSize = 12f

    }


    fun setStartPosition(startPosition: Point) {
        // Changes the caller's Point object itself, moving it up 10 pixels before storing it.
        startPosition.y -= 10
        this.startPosition = startPosition
    }

    fun setEndPosition(position: Point) {
        // Changes the caller's Point object itself, moving it 7 pixels left and 7 pixels up.
        position.x -= 7
        position.y -= 7
        endPosition = position
    }

    fun startBeizerAnimation(onFinished:() ->Unit = {}) {
        // If either point is missing the method returns early and onFinished is never called.
        if (startPosition == null || endPosition == null) return
        val startC = startPosition!!
        val endC = endPosition!!

        // Example: with start (100, 500) and end (300, 100), the control point is x 200 and y 500
        // minus 100dp in pixels.
        val centerX = (startC.x + endC.x) / 2

        /**
         * 控制点的Y坐标取起点上方 100dp，使曲线向上拱起
         */
        val centerY = startC.y - 100f.dp2px()

        val pointControll =
            Point(centerX, centerY)


        //创建估值器，并设置控制点
        val bezierEvaluator = BezierEvaluator(pointControll)

        //创建移动动画

        val animBeizer =
            ValueAnimator.ofObject(bezierEvaluator, startPosition, endPosition)
        // Each frame puts the view's top-left corner on the curve point.
        animBeizer.addUpdateListener { animation ->
            val p =
                animation.animatedValue as Point
            x = p.x.toFloat()
            y = p.y.toFloat()
            invalidate()
        }


        //创建缩放动画  变小
        val animSize =
            ValueAnimator.ofFloat(1f, 0.7f)
        // Scales from full size down to 70%, in step with the movement.
        animSize.addUpdateListener { animation ->
            scaleX = animation.animatedValue as Float
            scaleY = animation.animatedValue as Float
        }


        //创建效果集
        val set = AnimatorSet()
        // Both animators share the 300 ms duration and the ease-in-out interpolator because the
        // set's values override theirs.
        set.playTogether(animBeizer, animSize)
        set.duration = 300
        set.interpolator = AccelerateDecelerateInterpolator()
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                (parent as ViewGroup).removeView(this@BeizerTextView)
                onFinished()
            }
        })
        set.start()

    }


    /**
     * Quadratic Bezier: (1-t)²·start + 2t(1-t)·control + t²·end, truncated to Int. Example: at t =
     * 0.5 with x values 100, 200 and 300, x = 25 + 100 + 75 = 200.
     */
    inner class BezierEvaluator(private val controllPoint: Point) : TypeEvaluator<Point> {
        override fun evaluate(fraction: Float, startValue: Point, endValue: Point): Point {
            val leftFraction = 1 - fraction
            return Point(
                (leftFraction * leftFraction * startValue.x + 2 * fraction * leftFraction * controllPoint.x + fraction * fraction * endValue.x).toInt(),
                (leftFraction * leftFraction * startValue.y + 2 * fraction * leftFraction * controllPoint.y + fraction * fraction * endValue.y).toInt()
            )
        }
    }


}
