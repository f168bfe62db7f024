package fr.welmevio.connectedpool.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;

/**
 * The wave that closes a header or separates two blocks: the area above the curve and the area
 * under it are painted according to the type.
 */
public class CurvesView extends View {

    public enum CurvesType {
        /** Blue header ending with a wave, nothing under it. */
        toolbar_blue,
        /** The same, wave mirrored. */
        toolbar_blue_reversed,
        /** White under the wave, nothing above (header over a picture). */
        toolbar_white,
        /** White above the wave, grey under it. */
        indicators_white_grey,
        /** Grey above the wave, white under it. */
        indicators_grey_white,
        /** White above the wave, nothing under it. */
        dashboard_weather_white_top
    }

    private static final int LIGHT_GREY = Color.rgb(0xF2, 0xF2, 0xF2);

    private CurvesType type = CurvesType.toolbar_blue;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public CurvesView(Context context) {
        super(context);
    }

    public CurvesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurvesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setType(CurvesType type) {
        this.type = type;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }

        int white = ContextCompat.getColor(getContext(), R.color.whitecolor);
        boolean mirrored = type == CurvesType.toolbar_blue_reversed;

        switch (type) {
            case toolbar_blue:
            case toolbar_blue_reversed:
                paint.setShader(new LinearGradient(0, 0, width, 0,
                        ContextCompat.getColor(getContext(), R.color.gardient_blue_dark),
                        ContextCompat.getColor(getContext(), R.color.gardient_blue_light),
                        Shader.TileMode.CLAMP));
                drawArea(canvas, width, height, true, mirrored);
                paint.setShader(null);
                break;
            case toolbar_white:
                paint.setColor(white);
                drawArea(canvas, width, height, false, false);
                break;
            case indicators_white_grey:
                paint.setColor(white);
                drawArea(canvas, width, height, true, false);
                paint.setColor(LIGHT_GREY);
                drawArea(canvas, width, height, false, false);
                break;
            case indicators_grey_white:
                paint.setColor(LIGHT_GREY);
                drawArea(canvas, width, height, true, false);
                paint.setColor(white);
                drawArea(canvas, width, height, false, false);
                break;
            case dashboard_weather_white_top:
                paint.setColor(white);
                drawArea(canvas, width, height, true, false);
                break;
        }
    }

    /**
     * Fills the area above (or under) the wave. The wave goes from 60% of the height on the left
     * to 40% on the right through an S; mirrored swaps left and right.
     */
    private void drawArea(Canvas canvas, int width, int height, boolean above, boolean mirrored) {
        float startY = height * 0.6f;
        float endY = height * 0.4f;
        if (mirrored) {
            float swap = startY;
            startY = endY;
            endY = swap;
        }

        path.reset();
        path.moveTo(0, startY);
        path.cubicTo(width * 0.35f, mirrored ? 0 : height, width * 0.65f, mirrored ? height : 0, width, endY);
        if (above) {
            path.lineTo(width, 0);
            path.lineTo(0, 0);
        } else {
            path.lineTo(width, height);
            path.lineTo(0, height);
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
