/*
 * Sorts a bitmap into mostly white, mostly black or normal using a 256-bin grayscale histogram
 * from OpenCV. analyzeBitmap turns the bitmap into a grayscale Mat, computes its histogram and
 * then frees the native matrices. It then sums the darkest and brightest bins and compares each
 * sum, as a share of the pixel count, with finalThreshold.
 */
package com.jalsatix.doki.helpers

import android.graphics.Bitmap

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfFloat
import org.opencv.core.MatOfInt
import org.opencv.imgproc.Imgproc

class ImageAnalyzer {
    val histSize = 256
    val percent = .2
    val maxBlack = (histSize * percent).toInt()
    val minWhite = histSize - maxBlack
    val finalThreshold = .8f

    var blackSum = 0f
    var whiteSum = 0f

    fun analyzeBitmap(bitmap: Bitmap): Result {
        var src = Mat()

        Utils.bitmapToMat(bitmap, src);
        val mSize = bitmap.width * bitmap.height


        Imgproc.cvtColor(src, src, Imgproc.COLOR_RGBA2GRAY)

        val images = mutableListOf<Mat>()
        Core.split(src, images)

        // With 256 bins and 0.2, maxBlack is 51 and minWhite is 205, so bins 0–50 count as black
        // and bins 206–255 as white.
        val maxBlack = (histSize * percent).toInt()
        val minWhite = histSize - maxBlack

        val ranges = MatOfFloat(0f, histSize.toFloat())
        val hist = Mat()
        val mask = Mat()
        val histSizeMat = MatOfInt(histSize)
        val channels = MatOfInt(0)

        Imgproc.calcHist(images, channels, mask, hist, histSizeMat, ranges, false)


        //check image percents whites
        val hdata = FloatArray((hist.total() * hist.channels()).toInt())
        hist
            .get(0, 0, hdata)
        // The native matrices are released here, once their data is read.
        (images + listOf(src, ranges, hist, mask, histSizeMat, channels)).forEach { it.release() }
        var blackSum = 0.0f
        var whiteSum = 0.0f
        for (i in 0 until histSize) {
            if (i < maxBlack) {
                blackSum += hdata[i]
            } else if (i > minWhite) {
                whiteSum += hdata[i]
            }
        }
        // White is tested first. In a 100×100 image, more than 8000 pixels in the white bins gives
        // WHITE.
        if (whiteSum / mSize > finalThreshold) return Result.WHITE else if (blackSum / mSize > finalThreshold) return Result.BLACK
        return Result.NORMAL
    }

    enum class Result { NORMAL, BLACK, WHITE }
}
