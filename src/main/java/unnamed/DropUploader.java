package unnamed;

import java.awt.Insets;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/**
 * Drop target that accepts files by drag and drop or by "paste" from the menu
 * and hands them to an UploadEngine chosen from the upload mode and the
 * properties. It registers itself as a listener of that engine and shows the
 * result message when the upload is done.
 */

public class DropUploader extends DropTarget
{
  public UploadApplet applet;

  public JScrollPane scrollPane = new JScrollPane(); // displays html
                                                     // confirmation/error msg
  public JEditorPane editorPane = new JEditorPane()
  {

    // Override paste so we can do a clipboard paste
    public void paste()
    {
      Clipboard clipboard = getToolkit().getSystemClipboard();
      Transferable content = clipboard.getContents("");
      handleTransfer(content);
      System.out.println("PASTE");
    }
  };

  public int status;
  public String message;
  public long totalBytes = 0;
  public long maxFileSize = 0;
  public boolean uploading = false;
  public long maxUploadSize = 512 * 1024;
  public Properties properties;
  public String url; // target url
  public String uploadField;
  public String referer;
  public int mode = 0;

  // Menu items
  public JMenuItem pasteMenuItem = new JMenuItem();

  public ActionListener pasteListener = new ActionListener()
  {
    public void actionPerformed(ActionEvent a)
    {
      editorPane.paste();
    }
  };

  public Messages messages = new Messages();

  // Constructor
  public DropUploader()
  {
    // DROP SETUP
    editorPane.setDropTarget(this);

    editorPane.setDragEnabled(true);
    editorPane.setMargin(new Insets(0, 0, 0, 0));
    editorPane.setEditable(false);
    editorPane.setContentType("text/html"); // For progress and success
    scrollPane.getViewport().add(editorPane);
    scrollPane.setBorder(null);
    scrollPane.repaint();
    this.setComponent(editorPane);

    // hook the paste menu item up to the paste listener
    pasteMenuItem.addActionListener(pasteListener);
    pasteMenuItem.setText(Messages.getMessage("paste"));

  } // End Constructor

  public final void addToMenu(JPopupMenu menu)
  {
    menu.add(pasteMenuItem);
  }

  /**
   * Displays the result message once the UploadEngine returns, or an error
   * message if there is none.
   */
  public final void showResult(final UploadEvent evt)
  {
    uploading = false;
    // A null message means failure. status is -1 on error, 0 when canceled and 1 on success.
    message = evt.message;
    if (message == null)
    {
      status = -1;
      message = "An error occurred while uploading, some files may have been transferred";
    }
    else
    {
      status = 1;
      editorPane.setContentType("text/html");
    }

    // Results can arrive from the upload thread, so the text is set on the event thread. The
    // runnable reads the message field when it runs.
    SwingUtilities.invokeLater(new Runnable(){
      public void run()
      {
        editorPane.setText(message);
      }
    });
    // Only the presence of jsnotify matters, not its value.
    if (getProperty("jsnotify") != null)
      notifyBrowser();
    restoreView();
  }

  public final void showCanceled(UploadEvent evt)
  {
    status = 0;
    uploading = false;
    String msg = evt.message;
    if (msg == null)
    {
      msg = "Upload canceled";
    }
    editorPane.setText(msg);
    restoreView();
  }

  /**
   * Empty hook. restoreView calls it last.
   */
  public void onDone()
  {
  }

  private void notifyBrowser()
  {
    if (applet != null)
    {
      try
      {
        JSObject window=JSObject.getWindow(applet);
        window.call("uploadCompleted");
      }
      catch (Exception e)
      {
        // If the JavaScript bridge fails, loading a javascript: URL is tried. A failure there is
        // ignored.
        try
        {
          applet.getAppletContext().showDocument(
              new URL("javascript:uploadCompleted();"));
        }
        catch (IOException e1)
        {
        }
      }
    }
  }

  public final void drop(DropTargetDropEvent dtde)
  {
    // Ok, get the dropped object and try to figure out what it is
    dtde.acceptDrop(DnDConstants.ACTION_COPY);
    // The transfer data is read only after the drop has been accepted. The drop is accepted even
    // when no flavor is usable.
    handleTransfer(dtde.getTransferable());

  }

  // Called from here in case you want to have Paste or other functionality
  // using same code
  // e.g. Called by "Paste" from the popup menu
  public final void handleTransfer(Transferable transferable)
  {
    // Get the data formats of the dropped item
    DataFlavor[] flavors = transferable.getTransferDataFlavors();
    // Loop through the flavors
    for (int i = 0; i < flavors.length; i++)
    {
      DataFlavor flavor = flavors[i];
      // -- Dropped item is a file list
      if (DataFlavor.javaFileListFlavor.equals(flavor))
      {
        try
        {
          // Cast to a file list
          List fileList = (List) transferable.getTransferData(flavor);
          // Let's upload our files
          uploadFiles(fileList);
          return;
        }
        catch (IOException ioE)
        {
          ioE.printStackTrace();
          return;
        }
        catch (UnsupportedFlavorException fE)
        {
          fE.printStackTrace();
          return;
        }
      }
      // Dropped object is a string
      else if (DataFlavor.stringFlavor.equals(flavor))
      {
        try
        {
          // Any failure in this branch is swallowed and the loop moves on to the next flavor. A
          // failure in the file list branch ends the transfer instead.
          String strData = (String) transferable.getTransferData(flavor);

          // The entries are separated by a new line
          String[] fileNames = strData.split("\n");
          // Put the file names into a list
          List list = new ArrayList(fileNames.length);
          for (int j = 0; j < fileNames.length; j++)
          {
            File f;
            // Entry given as a "file://" URL
            if (fileNames[j].startsWith("file://"))
            {
              // Strip after 'file://'
              String path = fileNames[j].split("file://")[1].trim();
              // Create a file object
              f = new File(path);
            }
            else
            {
              if (System.getProperty("os.name").indexOf("Windows") != -1)
              {
                // On Windows only "file://" entries are taken
                continue;
              }
              if (fileNames[j].startsWith("file:"))
              {
                // "file:/tmp/a.txt" gives "/tmp/a.txt".
                String path = fileNames[j].split("file:")[1].trim();
                f = new File(path);
              }
              else
              {
                // Create a file object
                f = new File(fileNames[j]);
                // A plain entry that names no existing file is skipped, so ordinary dragged text
                // is not turned into an upload.
                if (!f.exists())
                  continue;
              }
            }
            // Add the file to the list
            list.add(f);
          }
          // If no entry gave a file, the next flavor is tried instead of uploading an empty list.
          // uploadFiles reads files.get(0).
          if (list.isEmpty())
          {
            continue;
          }
          // Upload the files
          uploadFiles(list);
          return;
        }
        catch (Exception e)
        {
        }
      }
    }

  }

  public void uploadFiles(List files)
  {
    // addFileSize adds into this field, so it is reset here to keep an earlier drop's size out of
    // the total.
    this.totalBytes = 0;
    Iterator iterator = files.iterator();
    while (iterator.hasNext())
    {
      File element = (File) iterator.next();
      addFileSize(element);
    }
    // A maxUploadSize of 0 turns the size check off.
    if (maxUploadSize != 0 && totalBytes > maxUploadSize)
    {
      JOptionPane.showMessageDialog(scrollPane,
          "Maximum upload size exceeded", 
          Messages.getMessage("err.noUpload"),
          JOptionPane.PLAIN_MESSAGE);
      return;
    }

    final UploadEngine engine = createUploader();
    if (engine == null)
    {
      System.out.println("invalid protocol");
      return;
    }
    // The upload runs on its own thread so the event thread stays free. uploading is set only once
    // that thread starts.
    Thread thread = new Thread()
    {
      public void run()
      {
        engine.writeParentField((File)files.get(0));

        uploading = true;
        DefaultMonitor monitor = new DefaultMonitor();
        monitor.setTotalSize(totalBytes);
        monitor.setState(2);
        monitor.fileCount = files.size();
        engine.setMonitor(monitor);
        engine.upload(files);
      }
    };
    thread.start();

  } // End uploadFiles

  public final void setApplet(UploadApplet applet)
  {
    this.applet = applet;
    editorPane.addHyperlinkListener(applet);
  }

  public void addFileSize(File file)
  {
    // In folder mode the contents of a directory are counted, not the
    // directory itself
    if (file.isDirectory() && mode == 1)
    {
      // sum up the folder's contents recursively
      if (!file.getName().equals(".") && !file.getName().equals(".."))
      {
        File[] df = file.listFiles();
        // listFiles returns null for a directory that can't be read, and such a directory adds
        // nothing.
        if (df != null)
        {
          for (int i = 0; i < df.length; i++)
          {
            if (df[i].isDirectory())
              addFileSize(df[i]);
            else
              totalBytes += df[i].length();
          }
        }
      }
    }
    else
    {
      totalBytes += file.length();
    }
  }

  public void setProperties(Properties props)
  {
    properties = props;// for use elsewhere
    String size = getProperty("max_upload");

    // Mode 0 always gets the fixed 524,288-byte cap and ignores max_upload. Because this reads
    // mode, mode must be set before this method is called.
    if (mode == 0)
    {
      maxUploadSize = 512 * 1024;
    }
    else if (size != null)
    {
      // max_upload is read as kilobytes, so "2048" gives 2,097,152 bytes. The long factor
      // keeps the product from overflowing int. A value that fails to parse keeps the previous
      // limit.
      try
      {
        maxUploadSize = 1024L * Integer.parseInt(size);
      }
      catch (Exception e)
      {
      } // size is already set
    }

    url = props.getProperty("url");
    if (url == null || url.equals(""))
    {
      // no url in the properties, use the one passed to the applet
      url = applet.uploadUrl;
      if (url != null)
        props.put("url", url);
    }
  } // End setProperties

  public final String getProperty(String key)
  {
    // Returns null for every key until setProperties has been called.
    return properties == null ? null : properties.getProperty(key);
  }

  public final boolean isOptionSet(String key)
  {
    String optValue = getProperty(key);
    // Only the exact values "yes" and "1" count as set.
    if (optValue != null)
      if (optValue.equals("yes") || optValue.equals("1"))
        return true;
    return false;
  }

  public final UploadEngine createUploader()
  {
    UploadEngine engine = null;
    try
    {
      // The url field is overwritten from the properties each time an engine is built.
      url = getProperty("url");
      if (mode == 101)
      {
        engine = (UploadEngine) Class.forName("unnamed.FtpUploader").newInstance();
      }
      else if (url.startsWith("ftp://"))
      { // Ftp Uploads
        // An ftp url in another mode returns null, and no listener is added.
        if (!isSupportedMode())
          return null;
        if (mode == 0)
          engine = (UploadEngine) Class.forName("unnamed.FtpUploader").newInstance();
        else
          engine = (UploadEngine) Class.forName("unnamed.FtpUploader").newInstance();
      }

      // Http Uploads.
      else
      {
        // Get the default upload engine
        String classPath = "unnamed.HttpUploader";
        // The PUT engine is used only in modes 103, 104 and 110, and only when method is exactly
        // "PUT" (case-sensitive).
        if (usesPutMethod() && getProperty("method") != null
            && getProperty("method").equals("PUT"))
        {
          classPath = "com.radinks.dnd.Putter";
        }
        else if (isOptionSet("resumable"))
        {
          if (mode == 106)
            classPath = "com.radinks.dnd.ResumableRfcPoster";
          else
            classPath = "com.radinks.dnd.ResumablePoster";
        }
        else if (mode != 0)
          classPath = "unnamed.HttpUploader";

        Class c = Class.forName(classPath);
        engine = (UploadEngine) c.newInstance();
      }
      engine.configure(properties);
      engine.parentComponent = scrollPane;
      engine.basePath = referer;
      engine.lastPath = uploadField;
      engine.addListener(this); // so we can see progress

    }
    catch (Exception e)
    {
      // Any exception is printed, and no engine is returned.
      e.printStackTrace();
      engine = null;
    }
    return engine;
  } // End createUploader

  // Modes that may upload over ftp
  private boolean isSupportedMode()
  {
    if (mode == 0 || mode == 1 || mode == 101
        || mode == 110 || mode == 102)
      return true;
    return false;
  }

  // Modes that may upload with the PUT method
  private boolean usesPutMethod()
  {
    if (mode == 103 || mode == 104 || mode == 110)
      return true;
    return false;
  }

  public final void restoreView()
  {
    scrollPane.setCursor(null);
    if (isOptionSet("embed_monitor"))
    {
      // With embed_monitor, editorPane is put back as the viewport's only child, on the event
      // thread, as this runs on the upload thread.
      SwingUtilities.invokeLater(new Runnable(){
        public void run()
        {
          scrollPane.getViewport().removeAll();
          scrollPane.getViewport().add(editorPane);
        }
      });
    }
    scrollPane.repaint(); // This will update the dialog
    onDone();
    // The browse button is enabled again after every finished or canceled upload.
    if(applet!=null && applet.browseButton!=null)
      applet.browseButton.setEnabled(true);
  }

} // End DropUploader
