/*
 * Checks the game's rules by calling InTwo's methods directly on an activity that has no surface,
 * so no draw thread runs beside the test. setUp seeds InTwo.rnd from -Dseed, default 1, so a
 * failing level repeats with the same seed, and then loads the data in English. The tests cover
 * filling the episode 1 and episode 2 boards, stars at a level win, loading name records, and
 * splitting captions and card texts.
 */
package free.intuitiontwo.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules that the game rests on, through InTwo's own methods on the shipped data.bin: every
 * level of both episodes must fill within a bounded number of tries, as the game retries them
 * until they succeed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest
{
	/**
	 * A level that needs this many retries counts as failing to fill.
	 */
	static final int MAX_TRIES = 100;
	InTwo a;

	@Before
	public void setUp()
	{
		a = Robolectric.buildActivity(InTwo.class).setup().get();
		InTwo.rnd = new Random(Long.getLong("seed", 1));
		a.StartInit();
		a.SetLanguage(0);
	}
	static boolean InGroup(InTwo.Names n, InTwo.Group g)
	{
		// A name fits a group when it is listed in the group's names array.
		return Arrays.asList(g.names).contains(n);
	}
	@Test
	public void everyEpisode1LevelFillsWithPairsOfOneGroup()
	{
		for (int level=0; level<InTwo.COL_LEVELS; level++)
		{
			// levels_vals gives the buffer size for each of the six positions in a row of levels,
			// and level / 6 picks the row passed to FillBuffer. A return short of buffer_size is
			// retried.
			InTwo.buffer_size = InTwo.levels_vals[level % 6];
			int tries = 0;
			while (a.FillBuffer(level / 6) != InTwo.buffer_size) tries++;
			assertTrue("level " + (level + 1) + " took " + tries + " tries", tries < MAX_TRIES);
			for (int i=0; i<InTwo.buffer_size; i+=2)
			{
				InTwo.Group g = InTwo.buffer[i].group;
				assertEquals(g, InTwo.buffer[i + 1].group);
				assertTrue(InGroup(InTwo.buffer[i].names, g) && InGroup(InTwo.buffer[i + 1].names, g));
				// No other picture on the level fits the pair's group.
				for (int j=0; j<InTwo.buffer_size; j++)
					if (j / 2 != i / 2) assertFalse(InGroup(InTwo.buffer[j].names, g));
			}
		}
	}
	@Test
	public void everyEpisode2LevelPlaysThroughWithOneOddName()
	{
		for (int level=0; level<InTwo.COL_LEVELS; level++)
		{
			// col is 6 for m = 0 or 1, 8 for m = 2 or 3, and 10 for m = 4 or 5. A level runs m +
			// 10 tasks, so level index 7 runs 11.
			int m = level % 6, col = m > 3 ? 10 : m > 1 ? 8 : 6;
			for (int task=0; task<m + 10; task++)
			{
				// Copied before filling, so the new task's group in buff_zad_groups[0] can be
				// checked against the groups used before.
				InTwo.Group[] recent = InTwo.buff_zad_groups.clone();
				int tries = 0;
				while (a.E2_FillBuffer(null, col, level / 6, m + 1) < col) tries++;
				assertTrue("level " + (level + 1) + " took " + tries + " tries", tries < MAX_TRIES);
				InTwo.Group g = InTwo.buff_zad_groups[0];
				assertFalse(Arrays.asList(recent).contains(g));
				// The first col - 1 pictures share group g, and the last one is the odd one.
				for (int i=0; i<col - 1; i++) assertTrue(InGroup(InTwo.buffer[i].names, g));
				assertFalse(InGroup(InTwo.buffer[col - 1].names, g));
			}
		}
	}
	@Test
	public void starsComeFromTheErrorsLeftAndTheBestResultIsKept()
	{
		Canvas c = new Canvas(InTwo.buf_screen);
		InTwo.tek_episode = 0;
		InTwo.tek_btn_level = 2;
		InTwo.levels[0][2].state = 2;
		// With 9 starting errors, 3, 4 and 7 left give 1, 2 and 3 stars. The saved state keeps the
		// better of the new result and the earlier 2, giving 2, 2 and 3, and level 4 (l3) is
		// stored as open.
		InTwo.start_errors = 9;
		int[] errors_left = {3, 4, 7}, stars = {1, 2, 3}, kept = {2, 2, 3};
		for (int i=0; i<3; i++)
		{
			InTwo.user_errors = errors_left[i];
			// Phase 0 makes each call run the win from its start.
			InTwo.game_phase = 0;
			a.GameMode_LEVEL_WIN(c);
			assertEquals(stars[i], InTwo.tek_stars);
			assertEquals(kept[i], InTwo.levels[0][2].state);
			assertEquals(kept[i], InTwo.settings.getInt("l2", 2));
			assertEquals(0, InTwo.settings.getInt("l3", -1));
			assertEquals(null, InTwo.toast_text);
		}
		// Only the first win of level 6 tells that episode 2 is open.
		InTwo.tek_btn_level = 5;
		for (int i=0; i<2; i++)
		{
			InTwo.game_phase = 0;
			a.GameMode_LEVEL_WIN(c);
			assertEquals(i == 0 ? InTwo.msg6[0] : null, InTwo.toast_text);
		}
	}
	@Test
	public void recordsLoadTogetherAsOneByOneInBothLanguages()
	{
		InTwo.Names[] some = new InTwo.Names[40];
		// Takes every seventh name counting back from the last, so the lowest index is length -
		// 274 and the data must hold at least 274 names.
		for (int i=0; i<some.length; i++) some[i] = a.names[a.names.length - 1 - i * 7];
		InTwo.BinData[] all = a.LoadBinData(some, 0);
		for (int i=0; i<some.length; i++)
		{
			InTwo.BinData one = a.LoadBinData(new InTwo.Names[]{some[i]}, 0)[0];
			assertEquals(one.name, all[i].name);
			assertEquals(one.comment, all[i].comment);
			// The picture text is the name in capitals with spaces turned into '|', the form
			// MakeData writes for records that carry no image bytes.
			assertEquals(one.name.toUpperCase().replace(' ', '|'), one.bmp_text);
		}
		a.SetLanguage(1);
		assertEquals("ПИСАТЕЛИ", a.groups[2].descr);
		for (InTwo.BinData d : a.LoadBinData(a.groups[2].names, 1))
			if (d.name.equals("Лев Толстой"))
			{
				assertEquals("«Война и мир»", d.comment);
				return;
			}
		fail("Leo Tolstoy not found in Russian");
	}
	@Test
	public void captionsSplitNearTheMiddleAndAreMaskedOnHardLevels()
	{
		InTwo.Bar b = a.new Bar();
		b.data = a.new BinData();
		b.data.bmp = Bitmap.createBitmap(InTwo.DEF_WIDTH, InTwo.DEF_HEIGHT, Bitmap.Config.ARGB_8888);
		// A name of two or more words splits at a space near the middle, giving "Johann" and
		// "Sebastian Bach". A single word stays on the first line with a null second line.
		String[][] cases = {{"Johann Sebastian Bach", "Johann", "Sebastian Bach"}, {"Voltaire", "Voltaire", null}};
		for (String[] c : cases)
		{
			b.data.name = c[0];
			b.SetBuffElem(a.new BufferElem(), false);
			assertEquals(c[1], b.str[0]);
			assertEquals(c[2], b.str[1]);
		}
		b.data.name = "Charles-Augustin de Coulomb";
		// Masked, each word keeps its first letter in capitals and the rest become '*', hyphen
		// included: "Charles-Augustin" has 16 characters, so it becomes C plus 15 stars.
		b.SetBuffElem(a.new BufferElem(), true);
		assertEquals("C***************", b.str[0]);
		assertEquals("D* C******", b.str[1]);
	}
	@Test
	public void cardTextsBreakIntoLinesThatFit()
	{
		Paint p = new Paint();
		p.setTextSize(20);
		String s = "Flew the airship Norge over the North Pole";
		String[] lines = a.DivString(p, s, 120);
		// At size 20 the sentence needs more than two lines of 120 pixels, and the lines joined
		// with single spaces give back the text unchanged.
		assertTrue(lines.length > 2);
		assertEquals(s, String.join(" ", lines));
		for (String l : lines) assertTrue(l, a.GetTextWidth(p, l) <= 120);
		// A word wider than the limit is left whole on one line.
		assertEquals(1, a.DivString(p, "Miklukho-Maklai", 20).length);
		InTwo.Group g = a.new Group();
		g.descr = "THE WRIGHT/BROTHERS";
		// A '/' in a group description marks the line break; without one the second line is null.
		assertArrayEquals(new String[]{"THE WRIGHT", "BROTHERS"}, a.GroupToStrings(g));
		g.descr = "POETS";
		assertArrayEquals(new String[]{"POETS", null}, a.GroupToStrings(g));
		// Episode 2 shows a lost level's group on one line as it is: its names have no '/'.
		for (int lang=0; lang<2; lang++)
		{
			a.SetLanguage(lang);
			for (InTwo.Group e2 : a.groups)
				if (e2.e2_enabled) assertFalse(e2.descr, e2.descr.contains("/"));
		}
	}
}
