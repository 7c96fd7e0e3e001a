/*
 * Handles touches in two stages while touchEnabled is set. Interception asks the parent not to
 * intercept and then falls back to FrameLayout's default. onTouchEvent feeds a gesture detector
 * whose only action is the single-tap dispatch.
 */
package touch.gesture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import app.util.AppUtils;

/**
 * Claims touches while touchEnabled is set, and hands single taps to the parent through
 * AppUtils.dispatchSingleTapUp. Its content (an HD image) lies inside it.
 */
public class GestureInterceptView extends FrameLayout implements GestureDetector.OnGestureListener
{
    public GestureDetectorCompat gestureDetector;

    /**
     * When false, both touch methods return false at once, leaving events to other views.
     */
    public boolean touchEnabled =  true;

    public GestureInterceptView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        gestureDetector = new GestureDetectorCompat( context, this );
    }

    @Override
    public boolean onDown( MotionEvent e )
    {
        return false;
    }

    @Override
    public void onShowPress( MotionEvent e )
    {
    }

    @Override
    public boolean onSingleTapUp( MotionEvent event )
    {
        AppUtils.dispatchSingleTapUp( event, getParent() );
        return false;
    }

    @Override
    public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
    {
        return false;
    }

    @Override
    public void onLongPress( MotionEvent e )
    {
    }

    @Override
    public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
    {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent( MotionEvent ev )
    {
        if ( !touchEnabled )
            return false;

        getParent().requestDisallowInterceptTouchEvent( true );
        return super.onInterceptTouchEvent( ev );
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if ( !touchEnabled )
            return false;

        // The detector's return value is discarded; only its onSingleTapUp callback has an effect.
        gestureDetector.onTouchEvent(ev);

        getParent().requestDisallowInterceptTouchEvent( true );
        super.onTouchEvent(ev);
        // Returning true keeps the rest of the gesture coming to this view, which the detector
        // needs after the down event to recognise a tap.
        return true;
    }
}
