/*
 * Loads the res.messages bundle once, when the first instance is built; the static getters read
 * it, so an instance must exist first.
 */
package unnamed;

import java.util.ResourceBundle;

public final class Messages
{
  public static ResourceBundle bundle = null;

	public Messages()
	{
		if (bundle == null)
		{
			// load resource bundle
			bundle = ResourceBundle.getBundle("res.messages");

			// A bundle that lacks this key throws here, during construction.
			bundle.getString("err.generic2");
		}
	}

  public static String getMessage(String key)
  {
    return bundle.getString(key);
  }

	public static String getLanguage()
	{
		return bundle.getLocale().getLanguage();
	}
}
