package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import net.ixvano.app.Link73StandbyService;

/**
 * Drags an overlay window. The holders keep the window and finger positions from the down event
 * for the move events that follow.
 */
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
        int ZERO = Link73StandbyService.ZERO;
        int action = event.getActionMasked();
        IntHolder originXRef = this.originXRef;
        WindowManager.LayoutParams el = this.layoutParams;
        IntHolder originYRef = this.originYRef;
        FloatHolder touchXRef = this.touchXRef;
        FloatHolder touchYRef = this.touchYRef;
        switch (action) {
            // 0 and 2 are MotionEvent ACTION_DOWN and ACTION_MOVE. Returning true on down makes
            // later move events reach this listener.
            case 0:
                // Remember where the window and the finger were when the drag started
                originXRef.value = el.x;
                originYRef.value = el.y;
                touchXRef.value = event.getRawX();
                touchYRef.value = event.getRawY();
                return true;
            case 2:
                // New position is start position plus finger travel in raw screen coordinates,
                // which stay stable while the view moves. Window x 100, touch 50.0 then 80.7 gives
                // 130, since the cast truncates 30.7.
                el.x = originXRef.value + (int) (event.getRawX() - touchXRef.value);
                el.y = originYRef.value + (int) (event.getRawY() - touchYRef.value);
                windowManager.updateViewLayout(overlayView, el);
                return true;
            // Up, cancel and other actions are not consumed.
            default:
                return false;
        }
    }
}
