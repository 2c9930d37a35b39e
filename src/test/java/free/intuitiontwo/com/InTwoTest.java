package free.intuitiontwo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs of the game, each driven through InTwo as the program joins it: the activity, its
 * surface and draw thread, touches on the SurfaceView and the back key sent to the activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InTwoTest
{
	@After
	public void tearDown()
	{
		Start.Stop();
	}
	@Test
	public void firstStartShowsLogoAndAsksLanguage() throws Exception
	{
		Start.Launch();
		Start.Step("wait 1500");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("English", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Russian", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals(InTwo.GameModes.LOGO, InTwo.game_mode);
		assertEquals(-1, InTwo.language);
	}
}
