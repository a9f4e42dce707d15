package app.menu;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a long press into a stream of clicks; the stream stops when the finger lifts.
 */
public class RepeatClickHelper
{
    /** Attaches to the specified view a long-press handler that triggers
     * repeated clicks while the view is pressed.
     * The interval is given in milliseconds. */
    public static void attachRepeat(int delayMillis, final View view)
    {
        // Uses the current thread's looper, so this must be called on a thread that has one,
        // normally the UI thread.
        final Handler handler = new Handler();
        // Mutable flag shared by the runnable and both listeners, since lambdas can only capture
        // effectively final locals.
        final PressState state = new PressState();
        final Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Ends the repeat chain; without this check the runnable would reschedule
                    // itself forever.
                    if (!state.pressed) return;
                    view.performClick();
                    handler.postDelayed(this, delayMillis);
                }
            };
        // Returning true from the long press consumes it, so no normal click fires on release
        // after repeats started.
        view.setOnLongClickListener(v -> onLongPress(state, handler, runnable, v));
        // The touch listener returns false, so normal click and long-press detection still run.
        view.setOnTouchListener((v, event) -> onTouch(state, v, event));
    }

    //------------------------------------------------------------------------

    /** Attaches to the specified view a running press handler that triggers
     * the event as long as the view is pressed, with delay time set to 150ms.
     */
    public static void attachDefaultRepeat(final View view)
    {
        attachRepeat(150, view);
    }

    //------------------------------------------------------------------------

    private static boolean onLongPress(PressState state, Handler handler,
        Runnable runnable, View v)
    {
        // Sets the flag before posting; the first click happens on the next loop pass, then every
        // delayMillis.
        state.pressed = true;
        handler.post(runnable);
        return true;
    }

    private static boolean onTouch(PressState state, View v, MotionEvent event)
    {
        // Lifting the finger or a cancelled gesture clears the flag and ends the repeats.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            state.pressed = false;
        }
        return false;
    }

    private static class PressState
    {
        boolean pressed;
    }
}
