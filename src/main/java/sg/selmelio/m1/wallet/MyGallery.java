/*
 * Makes a Gallery move exactly one item per fling by turning each fling into a left or right D-pad
 * key press, and lays its children out again only while at most one item is visible.
 */
package sg.selmelio.m1.wallet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyGallery extends Gallery {
    public MyGallery(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }    

    // Scrolls a single item per fling instead of a free fling.
    @Override
    public boolean onFling (MotionEvent e1, MotionEvent e2, float vX, float vY) {
        // A finger moving right (e2 x greater than e1 x) sends DPAD_LEFT, which steps to the
        // previous item. A leftward fling sends DPAD_RIGHT, which steps to the next item.
        onKeyDown(e2.getX() > e1.getX() ? KeyEvent.KEYCODE_DPAD_LEFT: KeyEvent.KEYCODE_DPAD_RIGHT, null);
        
        return true;

    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Lays out only when last minus first visible position is zero or less. With two or more
        // items showing, the current layout is kept.
        if ((getLastVisiblePosition() - getFirstVisiblePosition()) <= 0)
            super.onLayout(changed, l, t, r, b);
    }
}
