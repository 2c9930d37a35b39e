import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the game data file that InTwo.LoadData and LoadBinData read, from the readable list
 * beside this file. The build runs it before aapt packs the assets:
 * java data/MakeData.java data/list.txt src/main/assets/data.bin
 */
public class MakeData
{
	static class Group
	{
		String key, en, ru;
		int hard, col_elems;
		boolean e2_enabled;
		String[] related;
		int[] related_ids;
	}
	static class Name
	{
		String en, ru, comment_en, comment_ru;
		String[] base, later;
	}

	static final List<Group> groups = new ArrayList<Group>();
	static final Map<String, Integer> group_ids = new HashMap<String, Integer>();
	static final List<Name> names = new ArrayList<Name>();
	static int line_no;

	public static void main(String[] args) throws IOException
	{
		String section = "";
		for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8))
		{
			line_no++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("["))
			{
				section = line;
				continue;
			}
			// The -1 limit keeps trailing empty fields, so a name with no later groups and no
			// comments still splits into six fields. Without it, "a|b|c|||" would count 3.
			String[] f = line.split("\\|", -1);
			for (int i=0; i<f.length; i++) f[i] = f[i].trim();
			if (f.length != 6) Fail("6 fields expected, " + f.length + " found");
			if (section.equals("[groups]")) AddGroup(f);
			else if (section.equals("[names]")) AddName(f);
			else Fail("a line outside [groups] and [names]");
		}
		// From here on Fail names no list line, as the checks below concern the list as a whole.
		line_no = 0;
		for (Group g : groups)
		{
			// Related keys are resolved only after every group is read, so a group may name one
			// listed after it.
			g.related_ids = new int[g.related.length];
			for (int i=0; i<g.related.length; i++) g.related_ids[i] = GroupId(g.related[i]);
		}
		for (Name n : names)
		{
			// A name counts once in each group it lists, base or later.
			for (String key : n.base) groups.get(GroupId(key)).col_elems++;
			for (String key : n.later) groups.get(GroupId(key)).col_elems++;
		}
		Write(args[1]);
	}
	/**
	 * key | hard | episode 2 (yes or no) | English | Russian | related keys
	 */
	static void AddGroup(String[] f)
	{
		Group g = new Group();
		g.key = f[0];
		if (group_ids.containsKey(g.key)) Fail("group " + g.key + " listed twice");
		g.hard = Integer.parseInt(f[1]);
		if (!f[2].equals("yes") && !f[2].equals("no")) Fail("episode 2 must be yes or no");
		g.e2_enabled = f[2].equals("yes");
		g.en = f[3];
		g.ru = f[4];
		g.related = Words(f[5]);
		// A group's id is its index in the list, written later as one byte.
		group_ids.put(g.key, groups.size());
		groups.add(g);
	}
	/**
	 * English | Russian | base groups | later groups | English comment | Russian comment
	 */
	static void AddName(String[] f)
	{
		Name n = new Name();
		n.en = f[0];
		n.ru = f[1];
		n.base = Words(f[2]);
		n.later = Words(f[3]);
		n.comment_en = f[4];
		n.comment_ru = f[5];
		if (n.base.length == 0) Fail(n.en + " has no base group");
		names.add(n);
	}
	static String[] Words(String s)
	{
		// "".split would give one empty word, which GroupId would reject as an unknown group.
		return s.isEmpty() ? new String[0] : s.split("\\s+");
	}
	static int GroupId(String key)
	{
		Integer id = group_ids.get(key);
		if (id == null) Fail("unknown group " + key);
		return id;
	}
	/**
	 * The picture text of a record: the name, one word a line.
	 */
	static String PicText(String name)
	{
		// E.g. "Leo Tolstoy" becomes "LEO|TOLSTOY".
		return name.toUpperCase().replace(' ', '|');
	}
	/**
	 * The file format stores each string as Cp1251 with every byte inverted.
	 */
	static byte[] Encode(String s)
	{
		byte[] b = null;
		try
		{
			ByteBuffer bb = Charset.forName("Cp1251").newEncoder().encode(CharBuffer.wrap(s));
			b = new byte[bb.remaining()];
			bb.get(b);
		}
		catch (CharacterCodingException e)
		{
			Fail("a character that Cp1251 lacks in: " + s);
		}
		// The length is written as one byte.
		if (b.length > 255) Fail("longer than 255 bytes: " + s);
		// E.g. 0x41 is stored as 0xBE.
		for (int i=0; i<b.length; i++) b[i] = (byte) ~b[i];
		return b;
	}
	static void Write(String file) throws IOException
	{
		if (groups.size() > 255) Fail("more than 255 groups");
		// The count is written as a signed short, so at most 32767.
		if (names.size() > Short.MAX_VALUE) Fail("too many names");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		// Every number is big-endian, as DataOutputStream writes it.
		out.writeByte(groups.size());
		for (Group g : groups)
		{
			if (g.col_elems > 255) Fail("group " + g.key + " has more than 255 names");
			byte[] en = Encode(g.en), ru = Encode(g.ru);
			// writeByte keeps only the low 8 bits of hard.
			out.writeByte(g.hard);
			// A zero enables the group for episode 2.
			out.writeByte(g.e2_enabled ? 0 : 1);
			// Related groups serve as both exceps and exceps2.
			for (int len : new int[]{en.length, ru.length, g.related_ids.length, g.related_ids.length, g.col_elems})
				out.writeByte(len);
			out.write(en);
			out.write(ru);
			for (int j=0; j<2; j++)
				for (int id : g.related_ids) out.writeByte(id);
		}
		// Records are held back so that all name headers, each with its record length, come before
		// the first record.
		List<byte[]> records = new ArrayList<byte[]>();
		out.writeShort(names.size());
		for (Name n : names)
		{
			// The total group count, then the base count, so a reader can tell base ids from later
			// ones.
			out.writeByte(n.base.length + n.later.length);
			out.writeByte(n.base.length);
			for (String key : n.base) out.writeByte(GroupId(key));
			for (String key : n.later) out.writeByte(GroupId(key));
			byte[] record = Record(n);
			// A four-byte big-endian length.
			out.writeInt(record.length);
			records.add(record);
		}
		for (byte[] record : records) out.write(record);
		out.close();
	}
	/**
	 * Six lengths, then the English and Russian name, comment and picture text. No image bytes
	 * follow, so InTwo draws the picture text on a white card.
	 */
	static byte[] Record(Name n) throws IOException
	{
		byte[][] s = {Encode(n.en), Encode(n.ru), Encode(n.comment_en), Encode(n.comment_ru),
			Encode(PicText(n.en)), Encode(PicText(n.ru))};
		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		// Each length fits the single byte written, as Encode fails above 255.
		for (byte[] b : s) rec.write(b.length);
		for (byte[] b : s) rec.write(b);
		return rec.toByteArray();
	}
	static void Fail(String msg)
	{
		// Thrown to stop the build. The line number appears only while the list is being read.
		throw new IllegalArgumentException((line_no > 0 ? "list line " + line_no + ": " : "") + msg);
	}
}
