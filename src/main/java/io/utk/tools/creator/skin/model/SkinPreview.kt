/*
 * Renders flat preview images of a CreateSkin from four sides. It scales each body part's face
 * bitmap and paints it onto a new transparent canvas at fixed grid positions. Each public view
 * first works out canvas size, scale and small pixel shifts from the overlay flag, then draws the
 * base-layer parts. Only when overlay is true does it paint the second-layer parts over them at
 * 1.125 times the base scale. The views share no state and each call allocates and returns a new
 * bitmap, so callers may invoke them in any order.
 */
package io.utk.tools.creator.skin.model

import android.graphics.Bitmap
import android.graphics.Canvas
import io.utk.util.ImageUtils

object SkinPreview {

    /**
     * With overlay the whole preview is scaled by 4, which also turns the overlay factor 1.125
     * into 4.5 pixels per skin pixel.
     */
    private fun getBaseScale(overlay: Boolean): Int = if (!overlay) 1 else 4

    /**
     * Extra grid cells added to width (2) and height (4) in overlay mode; each view halves them
     * into the 1 and 2 pixel shifts applied to the base layer.
     */
    private fun getHorizontalOffset(overlay: Boolean): Int = if (!overlay) 0 else 2

    private fun getVerticalOffset(overlay: Boolean): Int = if (!overlay) 0 else 4

    private fun drawBitmap(canvas: Canvas, bitmap: Bitmap, x: Int, y: Int) {
        // A null Paint draws with default settings; the Int positions become float pixel
        // coordinates.
        canvas.drawBitmap(bitmap, x.toFloat(), y.toFloat(), null)
    }

    /**
     * The Int factor is used for base parts and the Float overload below for the fractional
     * overlay factor; both delegate to ImageUtils.scaleBitmap.
     */
    private fun Bitmap.scale(value: Int): Bitmap {
        return ImageUtils.scaleBitmap(this, value)
    }

    private fun Bitmap.scale(value: Float): Bitmap {
        return ImageUtils.scaleBitmap(this, value)
    }

    private fun createBitmap(width: Int, height: Int): Pair<Bitmap, Canvas> {
        // A new ARGB_8888 bitmap starts fully transparent, so cells no part covers stay
        // see-through; the returned canvas draws straight into it.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        return bitmap to canvas
    }

    @JvmStatic
    fun CreateSkin.getFront(overlay: Boolean): Bitmap {
        // Without overlay this gives a 16 by 32 canvas at scale 1 with no shifts; with overlay it
        // is 18*4 = 72 by 36*4 = 144, with horizontalOffset 1 and verticalOffset 2.
        val baseScale = getBaseScale(overlay)
        val baseWidth = 16 + getHorizontalOffset(overlay)
        val baseHeight = 32 + getVerticalOffset(overlay)
        val width = baseWidth * baseScale
        val height = baseHeight * baseScale
        val horizontalOffset = getHorizontalOffset(overlay) / 2
        val verticalOffset = getVerticalOffset(overlay) / 2

        val (bitmap, canvas) = createBitmap(width, height)

        val head1 = this.head1.front.scale(baseScale)
        // verticalOffset is added to x and horizontalOffset to y, so with overlay the head lands
        // at (4*4+2, 0+1) = (18, 1).
        drawBitmap(canvas, head1, (4 * baseScale) + verticalOffset, (0 * baseScale) + horizontalOffset)

        val body1 = this.body1.front.scale(baseScale)
        drawBitmap(canvas, body1, (4 * baseScale) + verticalOffset, (8 * baseScale) + horizontalOffset)

        // Seen from the front, the skin's right arm goes in the image's left column (x 0) and its
        // left arm at x 12; the legs swap the same way, right at x 4 and left at x 8.
        val leftArm1 = this.rightArm1.front.scale(baseScale)
        drawBitmap(canvas, leftArm1, (0 * baseScale) + verticalOffset, (8 * baseScale) + horizontalOffset)

        val rightArm1 = this.leftArm1.front.scale(baseScale)
        drawBitmap(canvas, rightArm1, (12 * baseScale) + verticalOffset, (8 * baseScale) + horizontalOffset)

        val leftLeg1 = this.rightLeg1.front.scale(baseScale)
        drawBitmap(canvas, leftLeg1, (4 * baseScale) + verticalOffset, (20 * baseScale) + horizontalOffset)

        val rightLeg1 = this.leftLeg1.front.scale(baseScale)
        drawBitmap(canvas, rightLeg1, (8 * baseScale) + verticalOffset, (20 * baseScale) + horizontalOffset)

        // Overlay parts are painted after every base part so they cover them; only the parts in
        // the x 12 and x 8 columns get the 2 pixel x shift, e.g. leftArm2 at (50, 32) while body2
        // sits at (16, 32).
        if(overlay) {
            // Second layer is drawn slightly larger on top of the base parts
            val overlayScale = 1.125f * baseScale
            val body2 = this.body2.front.scale(overlayScale)
            drawBitmap(canvas, body2, (4 * baseScale), (8 * baseScale))

            val rightArm2 = this.rightArm2.front.scale(overlayScale)
            drawBitmap(canvas, rightArm2, (0 * baseScale), (8 * baseScale))

            val leftArm2 = this.leftArm2.front.scale(overlayScale)
            drawBitmap(canvas, leftArm2, (12 * baseScale) + verticalOffset, (8 * baseScale))

            val leftLeg2 = this.rightLeg2.front.scale(overlayScale)
            drawBitmap(canvas, leftLeg2, (4 * baseScale), (20 * baseScale))

            val rightLeg2 = this.leftLeg2.front.scale(overlayScale)
            drawBitmap(canvas, rightLeg2, (8 * baseScale) + verticalOffset, (20 * baseScale))

            // The head overlay is painted last, over every other part, at y 0 with no shift.
            val head2 = this.head2.front.scale(overlayScale)
            drawBitmap(canvas, head2, (4 * baseScale), 0)
        }

        return bitmap
    }

    @JvmStatic
    fun CreateSkin.getBack(overlay: Boolean): Bitmap {
        // Same canvas size and offsets as getFront; only the faces drawn and the arm and leg
        // columns differ.
        val baseScale = getBaseScale(overlay)
        val baseWidth = 16 + getHorizontalOffset(overlay)
        val baseHeight = 32 + getVerticalOffset(overlay)
        val width = baseWidth * baseScale
        val height = baseHeight * baseScale
        val horizontalOffset = getHorizontalOffset(overlay) / 2
        val verticalOffset = getVerticalOffset(overlay) / 2

        val (bitmap, canvas) = createBitmap(width, height)

        val head1 = this.head1.back.scale(baseScale)
        drawBitmap(canvas, head1, (4 * baseScale) + verticalOffset, (0 * baseScale) + horizontalOffset)

        val body1 = this.body1.back.scale(baseScale)
        drawBitmap(canvas, body1, (4 * baseScale) + verticalOffset, (8 * baseScale) + horizontalOffset)

        // From behind the limbs are not mirrored: the right arm goes at x 12 and the left at x 0,
        // the right leg at x 8 and the left at x 4.
        val rightArm1 = this.rightArm1.back.scale(baseScale)
        drawBitmap(canvas, rightArm1, (12 * baseScale) + verticalOffset, (8 * baseScale) + horizontalOffset)

        val leftArm1 = this.leftArm1.back.scale(baseScale)
        drawBitmap(canvas, leftArm1, (0 * baseScale) + verticalOffset, (8 * baseScale) + horizontalOffset)

        val rightLeg1 = this.rightLeg1.back.scale(baseScale)
        drawBitmap(canvas, rightLeg1, (8 * baseScale) + verticalOffset, (20 * baseScale) + horizontalOffset)

        val leftLeg1 = this.leftLeg1.back.scale(baseScale)
        drawBitmap(canvas, leftLeg1, (4 * baseScale) + verticalOffset, (20 * baseScale) + horizontalOffset)

        if(overlay) {
            // Second layer is drawn slightly larger on top of the base parts
            val overlayScale = 1.125f * baseScale
            val body2 = this.body2.back.scale(overlayScale)
            drawBitmap(canvas, body2, (4 * baseScale), (8 * baseScale))

            // As in getFront, only the x 12 and x 8 columns get the extra x shift, here rightArm2
            // at (50, 32) and rightLeg2 at (34, 80).
            val rightArm2 = this.rightArm2.back.scale(overlayScale)
            drawBitmap(canvas, rightArm2, (12 * baseScale) + verticalOffset, (8 * baseScale))

            val leftArm2 = this.leftArm2.back.scale(overlayScale)
            drawBitmap(canvas, leftArm2, (0 * baseScale), (8 * baseScale))

            val rightLeg2 = this.rightLeg2.back.scale(overlayScale)
            drawBitmap(canvas, rightLeg2, (8 * baseScale) + verticalOffset, (20 * baseScale))

            val leftLeg2 = this.leftLeg2.back.scale(overlayScale)
            drawBitmap(canvas, leftLeg2, (4 * baseScale), (20 * baseScale))

            val head2 = this.head2.back.scale(overlayScale)
            drawBitmap(canvas, head2, (4 * baseScale), 0)
        }

        return bitmap
    }

    @JvmStatic
    fun CreateSkin.getRight(overlay: Boolean): Bitmap {
        val baseScale = getBaseScale(overlay)
        // The side view is one part wide: 8 by 32 plain, or (8+2)*4 = 40 by 144 with overlay.
        val baseWidth = 8 + getHorizontalOffset(overlay)
        val baseHeight = 32 + getVerticalOffset(overlay)
        val width = baseWidth * baseScale
        val height = baseHeight * baseScale
        val horizontalOffset = getHorizontalOffset(overlay) / 2
        val verticalOffset = getVerticalOffset(overlay) / 2

        val (bitmap, canvas) = createBitmap(width, height)

        val head1 = this.head1.right.scale(baseScale)
        drawBitmap(canvas, head1, (0 * baseScale) + verticalOffset, (0 * baseScale) + horizontalOffset)

        // Only the right arm and right leg are drawn, set 2 cells in from the edge, so with
        // overlay the arm lands at (2*4+2, 8*4+1) = (10, 33).
        val arm1 = this.rightArm1.right.scale(baseScale)
        drawBitmap(canvas, arm1, (2 * baseScale) + verticalOffset, (8 * baseScale) + horizontalOffset)

        val leg1 = this.rightLeg1.right.scale(baseScale)
        drawBitmap(canvas, leg1, (2 * baseScale) + verticalOffset, (20 * baseScale) + horizontalOffset)

        // Overlay parts here take no shifts at all: arm2 at (8, 32), leg2 at (8, 80) and head2 at
        // (0, 0), again painted last.
        if(overlay) {
            val overlayScale = 1.125f * baseScale

            val arm2 = this.rightArm2.right.scale(overlayScale)
            drawBitmap(canvas, arm2, (2 * baseScale), (8 * baseScale))

            val leg2 = this.rightLeg2.right.scale(overlayScale)
            drawBitmap(canvas, leg2, (2 * baseScale), (20 * baseScale))

            val head2 = this.head2.right.scale(overlayScale)
            drawBitmap(canvas, head2, (0 * baseScale), (0 * baseScale))
        }

        return bitmap
    }

    @JvmStatic
    fun CreateSkin.getLeft(overlay: Boolean): Bitmap {
        val baseScale = getBaseScale(overlay)
        // Matches getRight's sizes and positions exactly, but draws the left faces of the head,
        // left arm and left leg.
        val baseWidth = 8 + getHorizontalOffset(overlay)
        val baseHeight = 32 + getVerticalOffset(overlay)
        val width = baseWidth * baseScale
        val height = baseHeight * baseScale
        val horizontalOffset = getHorizontalOffset(overlay) / 2
        val verticalOffset = getVerticalOffset(overlay) / 2

        val (bitmap, canvas) = createBitmap(width, height)

        val head1 = this.head1.left.scale(baseScale)
        drawBitmap(canvas, head1, (0 * baseScale) + verticalOffset, (0 * baseScale) + horizontalOffset)

        val arm1 = this.leftArm1.left.scale(baseScale)
        drawBitmap(canvas, arm1, (2 * baseScale) + verticalOffset, (8 * baseScale) + horizontalOffset)

        val leg1 = this.leftLeg1.left.scale(baseScale)
        drawBitmap(canvas, leg1, (2 * baseScale) + verticalOffset, (20 * baseScale) + horizontalOffset)

        // The overlay step follows getRight, again with no shifts and the head overlay last.
        if(overlay) {
            val overlayScale = 1.125f * baseScale

            val arm2 = this.leftArm2.left.scale(overlayScale)
            drawBitmap(canvas, arm2, (2 * baseScale), (8 * baseScale))

            val leg2 = this.leftLeg2.left.scale(overlayScale)
            drawBitmap(canvas, leg2, (2 * baseScale), (20 * baseScale))

            val head2 = this.head2.left.scale(overlayScale)
            drawBitmap(canvas, head2, (0 * baseScale), (0 * baseScale))
        }

        return bitmap
    }
}
