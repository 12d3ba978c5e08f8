/*
 * Crops a bitmap to its largest centred square and paints that square as an antialiased circle, as
 * a Picasso transformation. The result is a new ARGB_8888 bitmap, and the source bitmap is
 * recycled.
 */
package io.utk.common.glide.transformation;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Transformation to crop images in a circle by width/height.
 */
public class CropCircleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {

        final int minDimension =  Math.min(source.getWidth(), source.getHeight());
        // For a 300x200 source, minDimension is 200, xOffset is 50 and yOffset is 0. The shader is
        // then shifted 50 px left, so the circle samples the middle square.
        final int xOffset = (source.getWidth() - minDimension) / 2;
        final int yOffset = (source.getHeight() - minDimension) / 2;

        int size = minDimension;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        BitmapShader shader =
            new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (xOffset != 0 || yOffset != 0) {
            // source isn't square, move viewport to center
            Matrix matrix = new Matrix();
            matrix.setTranslate(-xOffset, -yOffset);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        // Picasso's Transformation contract has the source recycled when a new bitmap is returned,
        // so callers must not use source after this.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // A constant key suits a transformation with no parameters, since every use produces the
        // same kind of output for cache purposes.
        return "CropCircleTransformation()";
    }

}
