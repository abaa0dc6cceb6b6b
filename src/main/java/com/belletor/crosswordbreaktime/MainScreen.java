/*
 * Supplies a GLES 2 surface and turns touch input into per-pointer NLMouseSet calls, keyed by
 * pointer id, with state 1 for down and move and 0 for up and cancel. A bitmask of pointer ids
 * that went down lets each matching up fire performClick once. Cancel releases all pointers and
 * clears the mask without clicking.
 */
package com.belletor.crosswordbreaktime;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class MainScreen extends GLSurfaceView {
	private int mDownTouch = 0;
	public MainScreen(Context context) {
		super(context);
		setEGLContextClientVersion(2);
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        // super runs first for default handling; handled actions then force true, and any other
        // action returns what super gave.
        boolean retval = super.onTouchEvent(ev);

        switch (action) {
        	case MotionEvent.ACTION_POINTER_DOWN:
        	case MotionEvent.ACTION_DOWN:
        	{
    			final int index = ev.getActionIndex();
        		final int finger = ev.getPointerId(index);
        		MainActivityComplete.NLMouseSet(finger, ev.getX(index), ev.getY(index), 1);
        		retval = true;
        		// One bit per pointer id, e.g. id 2 sets 0b100.
        		mDownTouch |= (1 << finger);
        		break;
        	}

        	case MotionEvent.ACTION_POINTER_UP:
        	case MotionEvent.ACTION_UP:
        	{
        		final int index = ev.getActionIndex();
        		final int finger = ev.getPointerId(index);
        		MainActivityComplete.NLMouseSet(finger, ev.getX(index), ev.getY(index), 0);
        		retval = true;
        		// Only an up whose id was marked down clicks; clearing the bit stops a repeated up
        		// from clicking twice.
        		if ((mDownTouch & (1 << finger)) != 0) {
        			mDownTouch &= ~(1 << finger);
					performClick();
        		}
        		break;
        	}

        	case MotionEvent.ACTION_MOVE:
        		// A move event carries every active pointer, so each is reported by index with its
        		// own id.
        		final int pCount = ev.getPointerCount();
                for (int i = 0; i < pCount; i++) {
        			final int finger = ev.getPointerId(i);
                    MainActivityComplete.NLMouseSet(finger, ev.getX(i), ev.getY(i), 1);
                }
                retval = true;
                break;

        	case MotionEvent.ACTION_CANCEL:
        		// A cancelled gesture releases every pointer it carried, with no click.
        		for (int i = 0; i < ev.getPointerCount(); i++)
        			MainActivityComplete.NLMouseSet(ev.getPointerId(i), ev.getX(i), ev.getY(i), 0);
        		mDownTouch = 0;
        		retval = true;
        		break;
        }

        return retval;
    }

	@Override
    public boolean performClick() {
    	super.performClick();
    	return true;
    }
}
