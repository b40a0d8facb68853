// Stand-in for HorizontalPicker's PickerLayoutManager (the library is not served): only what the app calls.
// A LinearLayoutManager that shrinks (and optionally fades) the items the further they are from the centre,
// and reports the item closest to the centre each time scrolling stops.
package travel.ithaka.android.horizontalpickerlib;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PickerLayoutManager extends LinearLayoutManager {

    public interface onScrollStopListener {

        void selectedView(View view);
    }

    private boolean changeAlpha = true;
    private float scaleDownBy = 0.5f;
    private float scaleDownDistance = 0.5f;
    private onScrollStopListener onScrollStopListener;

    public PickerLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setChangeAlpha(boolean changeAlpha) {
        this.changeAlpha = changeAlpha;
    }

    /** How much an item shrinks at full distance from the centre: 0.1 leaves it at 90% of its size. */
    public void setScaleDownBy(float scaleDownBy) {
        this.scaleDownBy = scaleDownBy;
    }

    /** The distance, as a fraction of the list's width or height, over which items shrink to the full amount. */
    public void setScaleDownDistance(float scaleDownDistance) {
        this.scaleDownDistance = scaleDownDistance;
    }

    public void setOnScrollStopListener(onScrollStopListener listener) {
        this.onScrollStopListener = listener;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        scaleChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        final int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        scaleChildren();
        return scrolled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        final int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        scaleChildren();
        return scrolled;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE && onScrollStopListener != null) {
            final View centred = findCentredChild();
            if (centred != null) {
                onScrollStopListener.selectedView(centred);
            }
        }
    }

    private void scaleChildren() {
        final float centre = listCentre();
        final float distanceForFullScale = scaleDownDistance * (getOrientation() == HORIZONTAL ? getWidth() : getHeight());
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final float distance = Math.min(distanceForFullScale, Math.abs(centre - childCentre(child)));
            final float scale = distanceForFullScale <= 0 ? 1f : 1f - scaleDownBy * distance / distanceForFullScale;
            child.setScaleX(scale);
            child.setScaleY(scale);
            if (changeAlpha) {
                child.setAlpha(scale);
            }
        }
    }

    private View findCentredChild() {
        final float centre = listCentre();
        View closest = null;
        float closestDistance = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final float distance = Math.abs(centre - childCentre(child));
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = child;
            }
        }
        return closest;
    }

    private float listCentre() {
        return getOrientation() == HORIZONTAL
                ? getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f
                : getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float childCentre(View child) {
        return getOrientation() == HORIZONTAL
                ? (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
                : (getDecoratedTop(child) + getDecoratedBottom(child)) / 2f;
    }
}
