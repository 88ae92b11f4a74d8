package net.torlevia.tcc.views;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a centred row of page dots near the bottom of a RecyclerView, with one highlighted dot
 * that slides between positions while scrolling.
 */
public class DotIndicatorDecoration extends RecyclerView.ItemDecoration {

    private final int bottomMargin;
    private final float strokeWidth;
    private final float dotDiameter;
    private final float dotSpacing;
    private final Interpolator interpolator;
    private final Paint paint;
    /**
     * Read once per process from system resources. Every size below is in dp scaled to pixels; at
     * density 2, bottomMargin is 32px and dotSpacing is 16px.
     */
    private static final float displayDensity =
            Resources.getSystem().getDisplayMetrics().density;

    private int selectedColor = Color.WHITE;
    /**
     * Black at alpha 0x33, which is about 20% opacity.
     */
    private int unselectedColor = 0x33000000;

    public DotIndicatorDecoration() {
        bottomMargin = (int) (16 * displayDensity);
        strokeWidth = 4 * displayDensity;
        dotDiameter = 4 * displayDensity;
        dotSpacing = 8 * displayDensity;

        interpolator = new AccelerateDecelerateInterpolator();

        paint = new Paint();
        // The stroke is centred on a circle of radius 2dp and is 4dp wide. Each dot therefore
        // renders as a solid disc about 8dp across.
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    private void drawSelectedDot(Canvas c, float left, float top,
                                 int currentChild, float offset) {
        paint.setColor(selectedColor);
        // The distance from one dot centre to the next: 4 + 8 = 12dp.
        float dotting = dotDiameter + dotSpacing;
        //Draw the one dot when it's not between two.
        if (offset == 0.0f) {
            c.drawCircle(left + (dotting * currentChild), top, dotDiameter / 2, paint);
        }
        //Draw between two dots.
        else {
            // offset runs from 0 to 1 and moves the dot from currentChild toward the next one. For
            // example, 0.5 puts it 6dp past currentChild's centre.
            c.drawCircle(
                    left + (dotting * currentChild)
                            + (dotDiameter * offset + dotSpacing * offset),
                    top,
                    dotDiameter / 2,
                    paint);
        }
    }

    private void drawUnselectedDots(Canvas c, float left, float top, int numberOfDots) {
        paint.setColor(unselectedColor);
        float dotting = dotDiameter + dotSpacing;
        for (int i = 0; i < numberOfDots; i++) {
            c.drawCircle(left, top, dotDiameter / 2, paint);
            left += dotting;
        }
    }

    /**
     * This is the method that gets called automatically
     * whenever the recyclerview invalidates itself
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // An adapter must be set. A count of 0 gives dotsWidth 0, and max() keeps the spacing term
        // from going negative.
        int childCount = parent.getAdapter().getItemCount();

        //Width of all the dots and spacing in between
        float dotsWidth = dotDiameter * childCount +
                Math.max(0, childCount - 1) * dotSpacing;
        //Left position is based off of the middle of the recycler view
        //minus half of the width. This position is where the first dot
        //will be drawn from.
        float left = (parent.getWidth() - dotsWidth) / 2;
        // Dot centres sit half of bottomMargin, 8dp, above the bottom edge.
        float top = parent.getHeight() - (bottomMargin / 2f);

        // Unselected dots are drawn first so the selected one paints over them.
        drawUnselectedDots(c, left, top, childCount);

        // This needs a LinearLayoutManager; any other layout manager fails this cast.
        LinearLayoutManager manager =
                (LinearLayoutManager) parent.getLayoutManager();
        int currentChild = manager.findFirstVisibleItemPosition();

        //If this is the case only unselected dots will be drawn.
        if (currentChild == RecyclerView.NO_POSITION) {
            return;
        }
        //Left most view on the screen
        View currentView = manager.findViewByPosition(currentChild);
        int currentChildLeft = currentView.getLeft();
        int currentChildWidth = currentView.getWidth();
        //Horizontal offset deterimines how much the selected dot should
        //slide (in the case that we are between dot 1 and 2 this would be
        //the value shich we should slide away from 1 and toward 2)
        int currentChildRight = currentView.getRight();
        // A child scrolled left by a quarter of its width gives a positive offset. For example,
        // left -270 and width 1080 gives 0.25.
        float horizontalOffset =
                currentChildLeft * -1 / (float) currentChildWidth;
        // The easing makes the dot linger near each position and move fastest midway. The 0.25
        // above becomes about 0.146.
        horizontalOffset =
                interpolator.getInterpolation(horizontalOffset);
        drawSelectedDot(c, left, top, currentChild, horizontalOffset);
    }
}
