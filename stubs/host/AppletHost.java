/*
 * Stand-in for the browser, as no applet host runs on this JDK: it shows the applet in a frame,
 * hands it the name=value arguments as its parameters, and prints the documents it is asked to
 * show.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.lanrira.upload.ThinImageUpload;

public final class AppletHost implements AppletStub, AppletContext
{
  public final Properties parameters = new Properties();
  public final Applet applet = new ThinImageUpload();
  public final JFrame frame = new JFrame("Thin Image Upload");

  public static void main(String[] args) throws Exception
  {
    start(args);
  }

  public static AppletHost start(final String[] args) throws Exception
  {
    final AppletHost[] host = new AppletHost[1];
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        host[0] = new AppletHost(args);
      }
    });
    return host[0];
  }

  private AppletHost(String[] args)
  {
    for (int i = 0; i < args.length; i++)
    {
      int eq = args[i].indexOf('=');
      parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }

    applet.setStub(this);
    frame.add(applet);
    frame.setSize(500, 300);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    applet.init();
    applet.start();
    frame.setVisible(true);
  }

  // AppletStub

  public boolean isActive()
  {
    return true;
  }

  public URL getDocumentBase()
  {
    try
    {
      return new File("").getAbsoluteFile().toURI().toURL();
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  public URL getCodeBase()
  {
    return getDocumentBase();
  }

  public String getParameter(String name)
  {
    return parameters.getProperty(name);
  }

  public AppletContext getAppletContext()
  {
    return this;
  }

  public void appletResize(int width, int height)
  {
    frame.setSize(width, height);
  }

  // AppletContext

  public void showDocument(URL url)
  {
    showDocument(url, "_self");
  }

  public void showDocument(URL url, String target)
  {
    System.out.println("showDocument " + url + " " + target);
  }

  public void showStatus(String status)
  {
    System.out.println("status " + status);
  }

  public Applet getApplet(String name)
  {
    return null;
  }

  public Enumeration<Applet> getApplets()
  {
    return Collections.enumeration(Collections.singleton(applet));
  }

  public AudioClip getAudioClip(URL url)
  {
    return null;
  }

  public Image getImage(URL url)
  {
    return null;
  }

  public void setStream(String key, InputStream stream)
  {
  }

  public InputStream getStream(String key)
  {
    return null;
  }

  public Iterator<String> getStreamKeys()
  {
    return Collections.emptyIterator();
  }
}
