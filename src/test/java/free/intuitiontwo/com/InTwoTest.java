/*
 * Plays the game end to end under Robolectric through Start, which launches InTwo with its surface
 * and draw thread, sends touches and back keys and runs the main looper. Each test seeds the
 * "InTwo" preferences with Saved, launches, then acts and polls InTwo's static fields such as
 * game_mode, game_phase, user_errors and user_words until the expected state appears, because the
 * draw thread changes them on its own schedule. Menu and OpenLevel carry a test to a level's
 * board, and Pair picks two pictures from that board by whether their groups match. tearDown stops
 * the draw thread after every test.
 */
package free.intuitiontwo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.function.BooleanSupplier;

import free.intuitiontwo.com.InTwo.GameModes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the game does, each part driven through InTwo as the program runs it: the activity, its
 * surface and draw thread, touches on the SurfaceView and the back key sent to the activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InTwoTest
{
	/**
	 * Destroys the surface after every test, so the draw thread started by Launch ends with its
	 * test, including a test that stopped and launched again.
	 */
	@After
	public void tearDown()
	{
		Start.Stop();
	}
	/**
	 * Mode 0 is Context.MODE_PRIVATE. The tests read back the game's keys from this file, such as
	 * language, snd and the l keys.
	 */
	static SharedPreferences Prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("InTwo", 0);
	}
	/**
	 * Saves level states as the game does, e.g. Saved("l", 0, 3, 0): level 1 won with three stars,
	 * level 2 open.
	 */
	static void Saved(String pref, int... states)
	{
		SharedPreferences.Editor e = Prefs().edit();
		// Each state goes under the prefix followed by its index. Saved("l", 2, 0) writes l0 = 2
		// and l1 = 0, which the level tests treat as level 1 won with two stars and level 2 open.
		for (int i=0; i<states.length; i++) e.putInt(pref + i, states[i]);
		// commit writes at once, so the values are in place before Launch reads them.
		e.commit();
	}
	static void WaitUntil(String what, BooleanSupplier done)
	{
		// The test fails after twenty seconds of real time. The message carries Start.State(), so
		// a timeout shows where the game stopped.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean())
		{
			assertTrue("waiting for " + what + ", at " + Start.State(), System.currentTimeMillis() < end);
			// Each failed check runs the main looper for 20 ms, which also advances the simulated
			// clock the game reads.
			Start.Idle(20);
		}
	}
	static void WaitFor(GameModes mode, int phase)
	{
		// A negative phase accepts any phase of the mode. For example, WaitFor(GameModes.MENU, -1)
		// returns as soon as the menu is shown, whatever its phase.
		WaitUntil(mode + " " + phase, () -> InTwo.game_mode == mode && (phase < 0 || InTwo.game_phase == phase));
	}
	/**
	 * The start's tap, and the draw thread's turn to take its up.
	 */
	static void Tap(int x, int y)
	{
		Start.Tap(x, y);
		// Start.Tap has already sent the up. Waiting for touch_x to return to -1, then 50 ms more,
		// gives the draw thread its turn to handle that up before the test goes on.
		WaitUntil("the tap taken", () -> InTwo.touch_x == -1);
		Start.Idle(50);
	}
	static void Tap(InTwo.Bar b)
	{
		// Aims at the centre of the picture's rectangle.
		Tap(b.x + InTwo.bar_width / 2, b.y + InTwo.bar_height / 2);
	}
	/**
	 * Holds a picture until its card is shown.
	 */
	static void Hold(InTwo.Bar b) throws Exception
	{
		// The point lies 20 pixels inside the picture's top-left corner. Start's hold step keeps
		// the finger down 1000 ms before lifting it, and phase 12 of ZOOM_FACE is where the card
		// counts as shown.
		Step("hold " + (b.x + 20) + " " + (b.y + 20));
		WaitFor(GameModes.ZOOM_FACE, 12);
	}
	static void Step(String step) throws Exception
	{
		Start.Step(step);
	}
	/**
	 * Starts the game, answers the language question if it is asked, and waits for the main menu
	 * to take taps.
	 */
	static void Menu() throws Exception
	{
		Start.Launch();
		// A stored language below 0, or none at all, means the question has never been answered,
		// so the dialog's English button is clicked.
		if (Prefs().getInt("language", -1) < 0)
		{
			WaitUntil("the language question", () -> ShadowDialog.getLatestDialog() != null);
			Step("dialog English");
		}
		// Phase 1 of MENU is taken as the menu being ready for taps.
		WaitFor(GameModes.MENU, 1);
	}
	static void OpenLevel(int episode, int level)
	{
		// x = 400 is the middle of the 800-pixel-wide screen, and y is the middle of the episode's
		// bar between its two edges.
		Tap(400, (InTwo.bar_episode_y1[episode] + InTwo.bar_episode_y2[episode]) / 2);
		WaitFor(GameModes.MENU_LEVELS, 1);
		InTwo.BoxLevel b = InTwo.levels[episode][level];
		// Taps the centre of the level's box. Any phase of WAIT_ANSWER means the board is up.
		Tap(b.x + InTwo.btn_level_w / 2, b.y + InTwo.btn_level_h / 2);
		WaitFor(GameModes.WAIT_ANSWER, -1);
	}
	/**
	 * Two pictures on the board whose groups are, or are not, the same.
	 */
	static InTwo.Bar[] Pair(boolean same)
	{
		// Checks each unordered pair once, with j starting after i, among pictures whose buffer
		// element has state 2. It returns the first pair whose group equality matches same, and
		// null when none does.
		for (int i=0; i<InTwo.col_bars; i++)
			for (int j=i+1; j<InTwo.col_bars; j++)
			{
				InTwo.Bar a = InTwo.bars[i], b = InTwo.bars[j];
				if (a.buf_elem.state == 2 && b.buf_elem.state == 2 && (a.buf_elem.group == b.buf_elem.group) == same)
					return new InTwo.Bar[]{a, b};
			}
		return null;
	}
	static void TapPair(InTwo.Bar[] p)
	{
		Tap(p[0]);
		Tap(p[1]);
	}
	@Test
	public void firstStartAsksLanguageOnceAndSavesIt() throws Exception
	{
		// Uses Launch alone, not Menu, so the dialog is left open; after 1.5 s it shows while the
		// game is still in LOGO.
		Start.Launch();
		Step("wait 1500");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(GameModes.LOGO, InTwo.game_mode);
		// Choosing Russian stores language 1 and switches the loaded strings, as the episode title
		// shows.
		Step("dialog Russian");
		WaitFor(GameModes.MENU, -1);
		assertEquals(1, Prefs().getInt("language", -1));
		assertEquals("Эпизод 1", InTwo.str_episode[0]);
		Start.Stop();
		// Without this reset, the first run's dialog would still be the latest one, and the check
		// below could not tell whether a second dialog was asked.
		ShadowDialog.reset();
		Start.Launch();
		WaitFor(GameModes.MENU, -1);
		assertEquals(1, InTwo.language);
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
	@Test
	public void mainMenuShowsProgressAndOpensEpisode1Only() throws Exception
	{
		// Levels 1 to 3 are won with 3, 1 and 2 stars and level 4 is open; the episode title
		// reports the progress as a percentage.
		Saved("l", 3, 1, 2, 0);
		Menu();
		assertEquals("Episode 1 (16%)", InTwo.str_episode[0]);
		assertEquals("Episode 2", InTwo.str_episode[1]);
		// Episode 2 stays shut until level 7 of episode 1 is open.
		Tap(400, (InTwo.bar_episode_y1[1] + InTwo.bar_episode_y2[1]) / 2);
		// Waits so that a tap that did act would have changed the mode before the check.
		Step("wait 300");
		assertEquals(GameModes.MENU, InTwo.game_mode);
		Tap(400, (InTwo.bar_episode_y1[0] + InTwo.bar_episode_y2[0]) / 2);
		WaitFor(GameModes.MENU_LEVELS, -1);
		assertEquals(0, InTwo.tek_episode);
	}
	@Test
	public void soundIconTurnsSoundOffAndOnAndSavesIt() throws Exception
	{
		Menu();
		// The sound icon sits near the bottom-right corner. Each tap flips sound between 1 and 0
		// and stores it as snd.
		Tap(770, 450);
		Step("wait 300");
		assertEquals(0, InTwo.sound);
		// The default passed to getInt is the opposite of the expected value, so only a stored
		// value passes.
		assertEquals(0, Prefs().getInt("snd", 1));
		Tap(770, 450);
		Step("wait 300");
		assertEquals(1, InTwo.sound);
		assertEquals(1, Prefs().getInt("snd", 0));
	}
	@Test
	public void languageIconSwapsLanguageAndReloadsTheData() throws Exception
	{
		Menu();
		assertEquals("PAINTERS", InTwo.groups[0].descr);
		// The language icon at (700, 450) also makes the game reload the group names from the data
		// in the other language.
		Tap(700, 450);
		Step("wait 300");
		assertEquals(1, InTwo.language);
		assertEquals(1, Prefs().getInt("language", -1));
		assertEquals("Эпизод 1", InTwo.str_episode[0]);
		assertEquals("ХУДОЖНИКИ", InTwo.groups[0].descr);
		Tap(700, 450);
		Step("wait 300");
		assertEquals(0, InTwo.language);
		assertEquals("PAINTERS", InTwo.groups[0].descr);
	}
	@Test
	public void siteIconOpensTheWebPage() throws Exception
	{
		Menu();
		// The site icon at the bottom-left. Robolectric records the started intent instead of
		// opening a browser.
		Tap(40, 450);
		Step("wait 300");
		Intent i = shadowOf(Start.act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.game-site.example", i.getDataString());
	}
	@Test
	public void levelMenuStartsOpenLevelsOnly() throws Exception
	{
		// Level 1 is won with two stars, level 2 is open, and level 3 onward is locked.
		Saved("l", 2, 0);
		Menu();
		Tap(400, (InTwo.bar_episode_y1[0] + InTwo.bar_episode_y2[0]) / 2);
		WaitFor(GameModes.MENU_LEVELS, 1);
		assertEquals(2, InTwo.levels[0][0].state);
		// Level 3 is locked: its button is not drawn and a tap there does nothing.
		Tap(InTwo.levels[0][1].x + InTwo.btn_level_w * 3 / 2 + 10, InTwo.levels[0][1].y + 10);
		Step("wait 300");
		assertEquals(GameModes.MENU_LEVELS, InTwo.game_mode);
		Tap(InTwo.levels[0][1].x + 10, InTwo.levels[0][1].y + 10);
		WaitFor(GameModes.WAIT_ANSWER, -1);
		assertEquals(1, InTwo.tek_btn_level);
		// user_words counts what is left on the level. Level 2 starts at 22, and a right pair
		// takes two off, as the next test shows.
		assertEquals(22, InTwo.user_words);
	}
	@Test
	public void episode1PairOfOneGroupLeavesAndAWrongPairCostsAnError() throws Exception
	{
		Saved("l", 1, 0);
		Menu();
		OpenLevel(0, 1);
		// Kept to compare against after the wrong pair, which takes one error off.
		int errors = InTwo.user_errors;
		InTwo.Bar[] right = Pair(true);
		InTwo.Group g = right[0].buf_elem.group;
		TapPair(right);
		WaitFor(GameModes.RIGHT_ANSWER, -1);
		Step("wait 1500");
		assertEquals(g.descr.substring(0, 3), InTwo.ra_str[0].substring(0, 3));
		// A tap at (400, 200) on the board closes the right answer and returns to WAIT_ANSWER.
		Tap(400, 200);
		WaitFor(GameModes.WAIT_ANSWER, -1);
		assertEquals(20, InTwo.user_words);
		// Both slots are refilled from the buffer, with other people.
		assertNotEquals(g, right[0].buf_elem.group);
		assertNotEquals(g, right[1].buf_elem.group);
		// A tap on the info bar hits no picture.
		Tap(400, 470);
		// Checked at once, because Tap has already waited for the draw thread to handle the touch.
		assertEquals(GameModes.WAIT_ANSWER, InTwo.game_mode);
		TapPair(Pair(false));
		WaitUntil("an error", () -> InTwo.user_errors == errors - 1);
		WaitFor(GameModes.WAIT_ANSWER, -1);
		// A wrong pair costs one error but leaves user_words at 20.
		assertEquals(20, InTwo.user_words);
	}
	@Test
	public void tapSelectsAPictureAndHoldZoomsItWithNameAndComment() throws Exception
	{
		Saved("l", 1, 0);
		Menu();
		OpenLevel(0, 1);
		InTwo.Bar b = InTwo.bars[4];
		// A tap only selects it, however long the game waits after; a second tap lets it go.
		Tap(b);
		// A second of waiting shows that a tap alone does not start the zoom that a hold starts.
		Step("wait 1000");
		assertEquals(GameModes.WAIT_ANSWER, InTwo.game_mode);
		assertEquals(InTwo.BarStates.SELECTED, b.state);
		Tap(b);
		WaitUntil("the picture let go", () -> b.state == InTwo.BarStates.NORMAL);
		// The zoomed picture becomes user_bar[0] and carries its loaded comment.
		Hold(b);
		assertNotNull(InTwo.user_bar[0].data.comment);
		assertEquals(b, InTwo.user_bar[0]);
		// A tap closes the card, and the picture goes back to NORMAL, not SELECTED.
		Tap(400, 200);
		WaitFor(GameModes.WAIT_ANSWER, -1);
		assertEquals(InTwo.BarStates.NORMAL, b.state);
	}
	@Test
	public void tutorialOnLevel1ShowsPairsThenHoldThenLetsGo() throws Exception
	{
		// With fresh preferences only level 1 is open, and level 1 plays the tutorial.
		Menu();
		OpenLevel(0, 0);
		for (int i=0; i<3; i++)
		{
			int pair = i + 1;
			// help_phase 1 to 3 each point out one matching pair with the msg1 prompt.
			WaitUntil("pair " + pair, () -> InTwo.help_phase == pair);
			assertEquals(InTwo.msg1[0], InTwo.help_msg);
			assertEquals(InTwo.help_bars[0].buf_elem.group, InTwo.help_bars[1].buf_elem.group);
			// The clone holds the two bars shown for this pair, whatever the game puts into
			// help_bars once the first one is tapped.
			TapPair(InTwo.help_bars.clone());
			WaitFor(GameModes.RIGHT_ANSWER, -1);
			Tap(400, 200);
			WaitFor(GameModes.WAIT_ANSWER, -1);
		}
		// After the three pairs, phase 5 asks for a hold with msg2, and phase 6 follows once the
		// card is closed.
		WaitUntil("the hold prompt", () -> InTwo.help_phase == 5);
		assertEquals(InTwo.msg2[0], InTwo.help_msg);
		Hold(InTwo.help_bars[0]);
		Tap(400, 200);
		WaitFor(GameModes.WAIT_ANSWER, -1);
		WaitUntil("the last prompt", () -> InTwo.help_phase == 6);
		// Lets the draw thread set the last message before it is checked.
		Step("wait 600");
		assertEquals(InTwo.msg3[0], InTwo.help_msg);
	}
	@Test
	public void episode2FindsTheOddPictureWithMaskedCaptionsAndIsLostOutOfErrors() throws Exception
	{
		// l0 to l5 won and l6 = 0 open level 7 of episode 1, which unlocks episode 2. e1l0 to
		// e1l11 are won and e1l12 is open, so OpenLevel(1, 12) starts episode 2's 13th level.
		Saved("l", 1, 1, 1, 1, 1, 1, 0);
		Saved("e1l", 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0);
		Menu();
		OpenLevel(1, 12);
		assertEquals(4, InTwo.user_errors);
		int words = InTwo.user_words;
		for (int i=0; i<InTwo.col_bars; i++) assertTrue(InTwo.bars[i].str[0], InTwo.bars[i].str[0].contains("*"));
		// A wrong pick in the bottom row drops away and the picture above it falls in.
		InTwo.Bar wrong = null, above = null;
		// In episode 2 the odd picture is the one whose group is null. The loop keeps the last
		// column whose bottom picture and the one above it both have a group, so tapping that
		// bottom picture is a wrong pick.
		for (int i=0; i<InTwo.col_bar_x; i++)
			if (InTwo.bars[i].buf_elem.group != null && InTwo.bars[i + InTwo.col_bar_x].buf_elem.group != null)
			{
				wrong = InTwo.bars[i];
				above = InTwo.bars[i + InTwo.col_bar_x];
			}
		int y = wrong.y;
		Tap(wrong);
		WaitUntil("an error", () -> InTwo.user_errors == 3);
		WaitFor(GameModes.WAIT_ANSWER, -1);
		assertEquals(0, wrong.buf_elem.state);
		// The picture above has fallen into the wrong pick's old row.
		assertEquals(y, above.y);
		for (int i=0; i<InTwo.col_bars; i++)
			if (InTwo.bars[i].buf_elem.state == 2 && InTwo.bars[i].buf_elem.group == null) Tap(InTwo.bars[i]);
		WaitFor(GameModes.ZOOM_FACE, -1);
		Tap(400, 200);
		WaitFor(GameModes.GENERATE_ZAD, -1);
		WaitFor(GameModes.WAIT_ANSWER, -1);
		assertEquals(words - 1, InTwo.user_words);
		// Out of errors, the right answer blinks before the level is lost.
		for (int e=2; e>=0; e--)
		{
			WaitFor(GameModes.WAIT_ANSWER, -1);
			for (int i=0; i<InTwo.col_bars; i++)
				if (InTwo.bars[i].buf_elem.state == 2 && InTwo.bars[i].buf_elem.group != null)
				{
					Tap(InTwo.bars[i]);
					break;
				}
			int left = e;
			WaitUntil("an error", () -> InTwo.user_errors == left);
		}
		WaitFor(GameModes.E2_SHOW_RIGHT, -1);
		WaitFor(GameModes.LEVEL_LOSE, -1);
		WaitFor(GameModes.MENU_LEVELS, 1);
		// A lost level saves nothing for the next level, so e1l13 stays unset.
		assertEquals(-1, Prefs().getInt("e1l13", -1));
	}
	@Test
	public void winningLevel6SavesStarsOpensLevel7AndEpisode2() throws Exception
	{
		// Levels 1 to 5 are won and level 6 is open.
		Saved("l", 1, 1, 1, 1, 1, 0);
		Menu();
		OpenLevel(0, 5);
		// The level is cut short to its last pair.
		InTwo.user_words = 2;
		TapPair(Pair(true));
		WaitFor(GameModes.RIGHT_ANSWER, -1);
		Tap(400, 200);
		WaitFor(GameModes.LEVEL_WIN, -1);
		WaitFor(GameModes.MENU_LEVELS, 1);
		// Three stars for a win with no error spent, and level 7 stored as open (0), along with
		// the toast saying episode 2 is open.
		assertEquals(3, Prefs().getInt("l5", -1));
		assertEquals(0, Prefs().getInt("l6", -1));
		assertEquals(InTwo.msg6[0], ShadowToast.getTextOfLatestToast());
		// Stopping and starting again shows that the stars and the percentage are read back from
		// preferences, and that episode 2 now opens.
		Start.Stop();
		Menu();
		assertEquals(3, InTwo.levels[0][5].state);
		assertEquals("Episode 1 (33%)", InTwo.str_episode[0]);
		Tap(400, (InTwo.bar_episode_y1[1] + InTwo.bar_episode_y2[1]) / 2);
		WaitFor(GameModes.MENU_LEVELS, 1);
		assertEquals(1, InTwo.tek_episode);
	}
	@Test
	public void episode1OutOfErrorsShowsFailThenTheLevelMenu() throws Exception
	{
		Menu();
		OpenLevel(0, 0);
		// On a fresh start at level 1, four wrong pairs take the errors from 4 down to 0.
		for (int e=3; e>=0; e--)
		{
			WaitFor(GameModes.WAIT_ANSWER, -1);
			TapPair(Pair(false));
			int left = e;
			WaitUntil("an error", () -> InTwo.user_errors == left);
		}
		WaitFor(GameModes.LEVEL_LOSE, 2);
		WaitFor(GameModes.MENU_LEVELS, 1);
		// A lost level stores no state for level 2.
		assertEquals(-1, Prefs().getInt("l1", -1));
	}
	@Test
	public void backKeySkipsTheCardThenLeavesLevelMenusAndApp() throws Exception
	{
		Saved("l", 1, 0);
		Menu();
		OpenLevel(0, 1);
		Hold(InTwo.bars[0]);
		// The first back key closes the zoomed card, the next leaves the board for the level menu,
		// and the one after returns to the main menu. Only a back key on the main menu finishes
		// the activity.
		Step("back");
		WaitFor(GameModes.WAIT_ANSWER, -1);
		Step("back");
		WaitFor(GameModes.MENU_LEVELS, 1);
		Step("back");
		WaitFor(GameModes.MENU, 1);
		assertTrue(!Start.act.isFinishing());
		Step("back");
		assertTrue(Start.act.isFinishing());
	}
}
