/*
 * Reads one fixed-column Windows listing line: the size comes from characters 30 to 38 unless
 * characters 24 to 28 hold <DIR>, and the name runs from character 39 to the end.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
  * DirectoryEntry specific to Windows.
  */
public final class WindowsListingEntry extends DirectoryEntry
{

	public WindowsListingEntry()
	{}

	public WindowsListingEntry(String line)
	{
		size = new FileSize();

		// An unreadable size returns before the name is set, so DirectoryEntry.parse rejects the
		// line.
		if (!line.substring(24, 29).equals("<DIR>"))
		{
      String sizeText = line.substring(30, 39);
      if (sizeText == null) sizeText = "0";
			try
			{
				size.value = Long.parseLong(sizeText.trim());
			}
			catch (Exception e)
			{ return; }
		}

		StringBuffer buf = new StringBuffer();
		buf.append(line.substring(0, 9));
		buf.append(line.substring(10, 17));
    String date = buf.toString();

		SimpleDateFormat parser = new SimpleDateFormat("MM-dd-yyHH:mm");

		try
		{
			parser.parse(date);
		}
		catch (ParseException x)
		{}

		name = line.substring(39, line.length());
	}
}
