package unnamed;

/**
 * The size of a listed file.
 */
public final class FileSize
{
	public long value = 0;
}
