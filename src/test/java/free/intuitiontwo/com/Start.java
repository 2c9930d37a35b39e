package free.intuitiontwo.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Button;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the host's part for InTwo under Robolectric, which stands in for Android. It
 * builds the activity as Android does (landscape 800x480 mdpi, robolectric.properties), creates
 * its surface, which starts the draw thread, and plays the steps given in -Dsteps, separated by
 * ';'. After each step it prints the step and InTwo's state. The tests drive InTwo through the
 * same methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	public static InTwo act;
	/**
	 * Time up to which the main looper was last advanced.
	 */
	static long clock;

	public static InTwo Launch()
	{
		clock = System.currentTimeMillis();
		act = Robolectric.buildActivity(InTwo.class).setup().get();
		// Robolectric has no real surface, so its callbacks are called by hand.
		for (SurfaceHolder.Callback cb : shadowOf(InTwo.MSV).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(InTwo.MSV.getHolder());
		return act;
	}
	/**
	 * Destroys the surface, which ends the draw thread.
	 */
	public static void Stop()
	{
		for (SurfaceHolder.Callback cb : shadowOf(InTwo.MSV).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceDestroyed(InTwo.MSV.getHolder());
		Idle(0);
	}
	/**
	 * Keeps the main looper running for ms milliseconds while the draw thread plays. InTwo reads
	 * the time from Robolectric's simulated clock, which is kept up with real time here.
	 */
	public static void Idle(long ms)
	{
		long end = System.currentTimeMillis() + ms, now;
		// A do-while, so Idle(0) still advances the looper once.
		do
		{
			try
			{
				// The sleep gives the draw thread time to run.
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
			}
			now = System.currentTimeMillis();
			// The looper is advanced by the real time passed, which keeps the simulated clock in
			// step with it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
			clock = now;
		}
		while (now < end);
	}
	public static void Touch(int action, int x, int y)
	{
		long t = SystemClock.uptimeMillis();
		InTwo.MSV.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}
	/**
	 * A finger's tap: a touch down, then, once the draw thread has taken it (two seconds at most),
	 * an up at the same point. An up during USER_ANSWER's one frame is not read, so the up waits
	 * for that frame too.
	 */
	public static void Tap(int x, int y)
	{
		Touch(MotionEvent.ACTION_DOWN, x, y);
		long end = System.currentTimeMillis() + 2000;
		// touch_x is -1 once the draw thread has read the down.
		while ((InTwo.touch_x != -1 || InTwo.game_mode == InTwo.GameModes.USER_ANSWER) && System.currentTimeMillis() < end)
			Idle(0);
		Touch(MotionEvent.ACTION_UP, x, y);
	}
	public static void Key(int action)
	{
		act.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
	}
	public static void Step(String step) throws Exception
	{
		String[] w = step.trim().split(" +");
		switch (w[0])
		{
			case "tap":
				Tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				break;
			case "hold":
				Touch(MotionEvent.ACTION_DOWN, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				// The finger stays down for a second. Hold in the tests expects the card after it.
				Idle(1000);
				Touch(MotionEvent.ACTION_UP, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				break;
			case "back":
				// A down and an up, as a real key press sends.
				Key(KeyEvent.ACTION_DOWN);
				Key(KeyEvent.ACTION_UP);
				break;
			case "dialog":
				// Drops "dialog " (seven characters) and keeps any spaces inside the button text.
				String text = step.trim().substring(7);
				AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
				for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
				{
					Button btn = d.getButton(b);
					// Buttons the dialog lacks come back null.
					if (btn != null && text.contentEquals(btn.getText())) btn.performClick();
				}
				break;
			case "wait":
				Idle(Long.parseLong(w[1]));
				break;
			case "shot":
				// The target directory must exist.
				try (FileOutputStream out = new FileOutputStream("target/" + w[1] + ".png"))
				{
					Screen().compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
		}
		Idle(0);
	}
	/**
	 * A copy of the screen that the draw thread renders into buf_screen, taken while the thread
	 * sleeps between frames (waiting two seconds at most for that).
	 */
	public static Bitmap Screen()
	{
		Thread draw = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof InTwo.DrawThread) draw = t;
		long end = System.currentTimeMillis() + 2000;
		Bitmap copy;
		do
		{
			// Copies only while the draw thread is not running. The check repeats if the thread
			// started during the copy.
			while (draw != null && draw.getState() == Thread.State.RUNNABLE && System.currentTimeMillis() < end)
				Thread.yield();
			copy = InTwo.buf_screen.copy(Bitmap.Config.ARGB_8888, false);
		}
		while (draw != null && draw.getState() == Thread.State.RUNNABLE && System.currentTimeMillis() < end);
		return copy;
	}
	public static String State()
	{
		return InTwo.game_mode + " phase=" + InTwo.game_phase + " language=" + InTwo.language
			+ " sound=" + InTwo.sound + " episode=" + InTwo.tek_episode + " level=" + InTwo.tek_btn_level
			+ " errors=" + InTwo.user_errors + " words=" + InTwo.user_words;
	}
	@Test
	public void run() throws Exception
	{
		// The draw thread prints a caught exception for each frame that has no canvas.
		System.setErr(new PrintStream(new FileOutputStream("target/start-err.log")));
		Launch();
		// Without -Dsteps the run only launches and stops.
		for (String step : System.getProperty("steps", "").split(";"))
			if (!step.trim().isEmpty())
			{
				Step(step);
				System.out.println(step.trim() + ": " + State());
			}
		Stop();
	}
}
