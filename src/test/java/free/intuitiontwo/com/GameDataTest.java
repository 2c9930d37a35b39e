package free.intuitiontwo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The shipped data.bin through InTwo's own loading and filling: every level of both episodes
 * must fill within a bounded number of tries, as the game retries them until they succeed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameDataTest
{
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
		return Arrays.asList(g.names).contains(n);
	}
	@Test
	public void everyEpisode1LevelFillsWithPairsOfOneGroup()
	{
		for (int level=0; level<InTwo.COL_LEVELS; level++)
		{
			InTwo.buffer_size = InTwo.levels_vals[level % 6];
			int tries = 0;
			while (a.FillBuffer(level / 6) != InTwo.buffer_size) tries++;
			assertTrue("level " + (level + 1) + " took " + tries + " tries", tries < MAX_TRIES);
			for (int i=0; i<InTwo.buffer_size; i+=2)
			{
				InTwo.Group g = InTwo.buffer[i].group;
				assertEquals(g, InTwo.buffer[i + 1].group);
				assertTrue(InGroup(InTwo.buffer[i].names, g) && InGroup(InTwo.buffer[i + 1].names, g));
			}
		}
	}
	@Test
	public void everyEpisode2LevelPlaysThroughWithOneOddName()
	{
		for (int level=0; level<InTwo.COL_LEVELS; level++)
		{
			int m = level % 6, col = m > 3 ? 10 : m > 1 ? 8 : 6;
			for (int task=0; task<m + 10; task++)
			{
				int tries = 0;
				while (a.E2_FillBuffer(null, col, level / 6, m + 1) < col) tries++;
				assertTrue("level " + (level + 1) + " took " + tries + " tries", tries < MAX_TRIES);
				InTwo.Group g = InTwo.buff_zad_groups[0];
				for (int i=0; i<col - 1; i++) assertTrue(InGroup(InTwo.buffer[i].names, g));
				assertFalse(InGroup(InTwo.buffer[col - 1].names, g));
			}
		}
	}
}
