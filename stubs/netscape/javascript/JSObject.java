/*
 * Stand-in for the page's JavaScript window, which no browser hands the applet here: it prints
 * each call it gets.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject
{
  public static JSObject getWindow(Applet applet)
  {
    return new JSObject();
  }

  public Object call(String methodName, Object... args)
  {
    System.out.println("JSObject.call " + methodName + Arrays.toString(args));
    return null;
  }
}
