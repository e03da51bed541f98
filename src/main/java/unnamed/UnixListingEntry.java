package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
  * DirectoryEntry specific to Unix.
  */
public final class UnixListingEntry extends DirectoryEntry
{
	// permissions, links, owner, group, size, month, day, time or year, name
	private static final Pattern LINE =
		Pattern.compile("^\\S{10}\\S*\\s+\\d+\\s+\\S+\\s+\\S+\\s+(\\d+)\\s+\\S+\\s+\\S+\\s+\\S+\\s(.+)$");

	/**
	 * A line that is no Unix listing leaves the name null.
	 */
	public UnixListingEntry(String line)
	{
		size = new FileSize();

		Matcher m = LINE.matcher(line);
		if (m.matches())
		{
			size.value = Long.parseLong(m.group(1));
			name = m.group(2);
		}
	}
}
