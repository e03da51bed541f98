package unnamed;

/**
 * File info.
 */
public class DirectoryEntry 
{
	private static boolean windowsListing = false;

	public FileSize size;
	public String name;

	// Factory method
	public static DirectoryEntry parse(String line)
	{
		DirectoryEntry entry = null;

		if (windowsListing)
			{
				entry = new WindowsListingEntry(line);

				// A Windows parse that left name null falls back to the Unix format. A Unix parse
				// exception returns null.
				if (entry.getName() == null)
				{
					// we've hit a unix listing
					try
					{
						entry = new UnixListingEntry(line);
					}
					catch (Exception e)
					{ return null; }
				}
			}
			else
			{
				if (!line.startsWith("total"))
					entry = new UnixListingEntry(line);
			}

			if (entry != null && entry.getName() != null) return entry;

		return null;
	}

	public final String getName()
	{ return name; }

	/*
	 * Selects the Windows listing style when the text
	 * mentions MS or Windows.
	 */
	public static void detectWindowsListing(String banner)
	{
		// A static flag shared by all later parse calls. Any banner containing "MS" also selects
		// it.
		windowsListing = (banner.indexOf("MS") != -1) || 
			(banner.indexOf("Windows") != -1);
	}
}
