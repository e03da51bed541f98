package unnamed;

import java.util.Locale;
import java.util.ResourceBundle;

public final class Messages
{
  public static ResourceBundle bundle = null;

  static
  {
    new Locale("dk", "DK");
  }

	public Messages()
	{
		// The bundle is static and loaded by the first instance. getMessage before any instance is
		// created has no bundle.
		if (bundle == null)
		{
			// load resource bundle
			bundle = ResourceBundle.getBundle("res.messages");

			// getString throws MissingResourceException if "err.generic2" is absent, failing
			// construction.
			new StringBuffer().append("<html>").
        append(bundle.getString("err.generic2")).append("</html>").toString();
		}
	}

  public static String getMessage(String key)
  {
    return bundle.getString(key);
  }

	public static String getLanguage2()
	{
		return bundle.getLocale().getLanguage();
	}
}
