/*
 * Drags a window-manager overlay around with one finger. On touch down it records the window
 * origin and the raw finger position in shared holders. On each move it offsets the origin by how
 * far the finger has travelled and pushes the new layout to the window manager.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public final class OverlayDragListener implements View.OnTouchListener {
    public final IntHolder originXRef;
    public final WindowManager.LayoutParams layoutParams;
    public final IntHolder originYRef;
    public final FloatHolder touchXRef;
    public final FloatHolder touchYRef;
    public final WindowManager windowManager;
    public final LinearLayout overlayView;

    public OverlayDragListener(
            IntHolder originXRef,
            WindowManager.LayoutParams layoutParams,
            IntHolder originYRef,
            FloatHolder touchXRef,
            FloatHolder touchYRef,
            WindowManager windowManager,
            LinearLayout overlayView) {
        this.originXRef = originXRef;
        this.layoutParams = layoutParams;
        this.originYRef = originYRef;
        this.touchXRef = touchXRef;
        this.touchYRef = touchYRef;
        this.windowManager = windowManager;
        this.overlayView = overlayView;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        // 0 is ACTION_DOWN and 2 is ACTION_MOVE; the down values have to stay in the holders
        // between events because every field here is final.
        switch (action) {
            case 0:
                // Remember where the window and the finger were when the drag started
                originXRef.value = layoutParams.x;
                originYRef.value = layoutParams.y;
                touchXRef.value = event.getRawX();
                touchYRef.value = event.getRawY();
                return true;
            case 2:
                // Window at x=100 with the finger down at rawX=300, then moved to 350, gives
                // x=150; the offset is truncated to an int.
                layoutParams.x = originXRef.value + (int) (event.getRawX() - touchXRef.value);
                layoutParams.y = originYRef.value + (int) (event.getRawY() - touchYRef.value);
                windowManager.updateViewLayout(overlayView, layoutParams);
                return true;
            default:
                // Other actions are not consumed.
                return false;
        }
    }
}
