/*
 * Handles a list of dropped files on a background thread: it may pass the list through an
 * image-scaling or gzip transformer, then walks it recursively to total the bytes and count the
 * files, enforces the per-file and total size limits, and hands the result to an upload engine
 * with a progress monitor attached. The run thread resets the shared counters (totalBytes,
 * fileCount, rejected) before addFileSize accumulates into them, and maxFileSize must be set
 * before counting begins. Once the upload finishes, onDone optionally sends the view or the
 * browser to a success or failure page after a delay.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class Uploader extends DropUploader
{

   /**
    * Optional Url to redirect to
    */
   public String redirectUrl;

   /**
    * Set by addFileSize or by a transformer returning a null list; reset at the start of every
    * run, and once true it stops further counting.
    */
   public boolean rejected = false;
   /**
    * Starts as a plain UploadController and is replaced by the scaler or gzip class when one is
    * loaded; its tempDir becomes the engine's rootPath.
    */
   public UploadController transformer = new UploadController();
   /**
    * Number of files accepted by addFileSize during the current run; handed to the monitor before
    * the upload starts.
    */
   public int fileCount = 0;

   /**
    * values to be sent via page name/value pairs
    */
   private Hashtable formFields = new Hashtable();

   /**
    * Recursively adds each accepted file's length to totalBytes. For example, max_file=4 gives
    * maxFileSize 4096, so a 5000-byte file rejects the drop, while files of 3000 and 1000 bytes
    * give totalBytes 4000 and fileCount 2.
    */
   public final void addFileSize(File file)
   {
      if (rejected)
      {
         return;
      }
      if (file.isDirectory())
      {
         if (file.getName().equals(".") || file.getName().equals(".."))
         {
            return;
         }
         File[] children = file.listFiles();
         // listFiles returns null when the directory cannot be read, so such a directory
         // contributes nothing.
         if (children == null)
         {
            return;
         }
         for (int i = 0; i < children.length; i++)
         {
            addFileSize(children[i]);
         }
      }
      else
      {
         // maxFileSize is the per-file limit in bytes, and 0 means no limit. A single
         // oversized file rejects the whole drop, and the check at the top then stops all further
         // counting.
         if (maxFileSize != 0 && file.length() > maxFileSize)
         {
            rejected = true;
            return;
         }
         // A file failing the type filter rejects the whole drop in reject mode; otherwise it is
         // just skipped and not counted.
         if (!UploadController.acceptsFile(file))
         {
            rejected = UploadController.isRejectMode();
            return;
         }

         totalBytes += file.length();
         fileCount++;
      }
   }

   /**
    * Does all its work on a new thread so the caller returns at once; with embed_monitor set, a
    * drop arriving during an upload is ignored.
    */
   public final void uploadFiles(final List files)
   {
      if (isOptionSet("embed_monitor") && uploading)
      {
         System.out.println("files were dropped but the upload was rejected");
         return;
      }

      Thread t = new Thread()
      {

         public final void run()
         {
            // Counters are reset per drop, since the same Uploader handles every drop.
            fileCount = 0;

            if (isTypeCheckEnabled(Uploader.this))
            {
               String allowedTypes = getProperty("allow_types");
               if (allowedTypes != null && (!allowedTypes.equals("")))
               {
                  // The list is split on commas with no trimming, so spaces stay part of each
                  // type.
                  UploadController.setFilterTypes(allowedTypes.split(","));
               }
            }

            // list may be replaced by a transformer's output, while files keeps the original drop
            // for writeParentField.
            List list = files;
           
            scrollPane.setCursor(new Cursor(Cursor.WAIT_CURSOR));

            ProgressDialog monitor = null;

            totalBytes = 0;
            rejected = false;

            if (Uploader.this.properties != null)
            {
               // decide whether to use the simple or the fancy monitor
               if (isOptionSet("show_thumb"))
               {
                  // Priority is show_thumb, then small_monitor, then the default monitor.
                  monitor = new UploadProgressDialog();
               }
               else if (isOptionSet("small_monitor"))
               {
                  monitor = new SmallMonitor();
               }
               else
               {
                  monitor = new DefaultMonitor();
               }

               if (isOptionSet("monitor_keep_visible"))
               {
                  monitor.finishOnClose = true;
               }


               // -------------------------------------------------------------------------
               // SINGLE FILE BEHAVIOR APPLIES HERE
               // -------------------------------------------------------------------------
               if (getProperty("bachelor") != null && (list.size() > 1 || uploading))
               {
                  // With bachelor set, a drop of several files, or any drop while uploading, is
                  // refused with the angry_bachelor text or a default message.
                  String error = getProperty("angry_bachelor");
                  error = (error != null) ? error : "Please select just one file.";

                  showError(error);
                  scrollPane.setCursor(null);
                  return;
               }
               if (isOptionSet("scale_images") && isScaleCheckEnabled(Uploader.this))
               {
                  // Scaling takes precedence over gzip, so at most one transform runs. If any step
                  // throws, the trace is printed and list keeps its earlier value, so the upload
                  // goes ahead untransformed.
                  try
                  {
                     // the image transformer is loaded by name at runtime
                     transformer = (UploadController) Class.forName("unnamed.ImageScaler").newInstance();
                     
                     transformer.parentComponent = scrollPane;
                     transformer.configure(properties);
                     
                     list = transformer.filterList(list);

                     // a null list rejects the upload
                     rejected = (list == null);
                  }
                  catch (Exception e)
                  {
                     e.printStackTrace();
                  }
               }
               // force GZIP
               else if (isOptionSet("gzip") && isGzipCheckEnabled(Uploader.this))
               {
                  // Same pattern as scaling: a null filtered list rejects the drop, and an
                  // exception leaves list unchanged.
                  try
                  {
                     transformer = (UploadController) Class.forName("com.radinks.dnd.util.GZipUtil").newInstance();
                     transformer.configure(properties);
                     transformer.parentComponent = scrollPane;
                     list = transformer.filterList(list);

                     // a null list rejects the upload
                     rejected = (list == null);
                  }
                  catch (Exception e)
                  {
                     e.printStackTrace();
                  }
               }


               String maxsizeStr = getProperty("max_file");

               if (maxsizeStr != null)
               {
                  // max_file is read as kilobytes, so "40" gives 40960 bytes.
                  maxFileSize = Long.parseLong(maxsizeStr) * 1024;
               }
               // max_file is treated as Kb and converted to bytes
               else
               {
                  // Zero turns off the per-file check in addFileSize.
                  maxFileSize = 0;
               }

            }

            // A null list means a transformer rejected the drop, so counting is skipped and
            // rejected is already true.
            if (list != null)
            {
               for (int i = 0, count = list.size(); i < count; i++)
               {
                  File infile = (File) list.get(i);
                  addFileSize(infile);
               }
            }

            // The total limit is checked before rejection, so the size message wins when both
            // apply; zero means no total limit.
            if (maxUploadSize != 0 && totalBytes > maxUploadSize)
            {
               // Message lookup falls back from max_upload_message to size_exceed, then
               // size_exceeded, then a fixed text.
               String error = getProperty("max_upload_message");
               if (error == null)
               {
                  error = getProperty("size_exceed");
               }
               if (error == null)
               {
                  error = getProperty("size_exceeded");
               }
               if (error == null)
               {
                  error = "Maximum upload size exceeded";
               }

               showError(error);
               return;
            }

            if (rejected)
            {

               String error = getProperty("reject_message");
               if (error == null)
               {
                  error = "Some of the files that you are attempting to upload are unacceptable.";
               }

               showError(error);
               return;
            }


            // -------------------------------------------------------------------------
            //    This block will be called if and only if embed_monitor is selected.
            // -------------------------------------------------------------------------
            if (isOptionSet("embed_monitor"))
            {
               // The monitor's panel replaces the viewport contents, so progress shows inside the
               // page.
               JPanel embedded = monitor.detachPanel();

               scrollPane.getViewport().removeAll();
               String bg = getProperty("bgcolor");
               if (bg != null && (!bg.equals("")))
               {
                  // bgcolor is read as "#RRGGBB"; "#336699" gives r=51, g=102, b=153.
                  int r = Integer.parseInt(bg.substring(1, 3), 16);
                  int g = Integer.parseInt(bg.substring(3, 5), 16);
                  int b = Integer.parseInt(bg.substring(5, 7), 16);

                  applet.getContentPane().setBackground(new Color(r, g, b));
                  scrollPane.getViewport().setBackground(new Color(r, g, b));
               }
               embedded.setOpaque(false);
               scrollPane.getViewport().add(embedded);
               scrollPane.setCursor(null);

               // keeps drops working after the view has changed
               scrollPane.setDropTarget(editorPane.getDropTarget());
            }

            // A null engine is logged as an invalid protocol and nothing is uploaded.
            final UploadEngine engine = createUploader();

            if (engine == null)
            {
               System.out.println("invalid protocol");
               scrollPane.setCursor(null);
               return;
            }

            // Setting this before the upload makes later drops refused under embed_monitor or
            // bachelor.
            uploading = true;
            monitor.setTotalSize(totalBytes);
            monitor.setState(2);
            monitor.fileCount = fileCount;
            // Uses the first file of the original drop, not of the transformed list.
            engine.writeParentField((File) files.get(0));
            engine.setMonitor(monitor);
            if (transformer != null)
            {
               engine.rootPath = transformer.tempDir;
            }
            if (!getFormFields(Uploader.this).isEmpty())
            {
               // Form fields go into the shared properties under "textFields" only when there are
               // any.
               Uploader.this.properties.put("textFields", getFormFields(Uploader.this));
            }
            // The upload runs on this background thread, not the caller's.
            engine.upload(list);
         }     
      };
      t.start();
   }


   /**
    *  Shows the error in a dialog, or loads it as a page when it is an http url.
    **/
   public final void showError(String error)
   {
      // Text that is an http URL is loaded as a page, and any other text is shown in a dialog.
      if (!UploadController.isHttpUrl(error))
      {
         JOptionPane.showMessageDialog(scrollPane, error, Messages.getMessage("err.noUpload"), JOptionPane.PLAIN_MESSAGE);
      }
      else
      {
         try
         {
            editorPane.setPage(new URL(error));
         }
         catch (IOException ioex)
         {
            // if it fails, set the text to the error
            editorPane.setText(error);
            // On a load failure the raw text is shown instead, so the user still sees the message.
            System.err.println("could not retrieve error page. message is " + error);
         }
         editorPane.repaint();
      }

      // The wait cursor is cleared on both paths.
      scrollPane.setCursor(null);
   }

   /**
    * Picks external_redir when status is 1 and external_redir_fail otherwise; an absent or
    * non-http URL means no redirect.
    */
   public final void onDone()
   {
      redirectUrl = getProperty("external_redir");
      // 1 means the upload succeeded
      if (status != 1)
      {
         redirectUrl = getProperty("external_redir_fail");
      }

      if (redirectUrl == null || (!UploadController.isHttpUrl(redirectUrl)))
      {
         return;
      }

      try
      {
         String time = getProperty("redirect_delay");

         // redirect_delay is in milliseconds, and a missing or unparsable value such as "abc"
         // falls back to 1000; the sleep blocks the calling thread.
         int delay = 1000;
         if (time != null)
         {
            try
            {
               delay = Integer.parseInt(time);
            }
            catch (Exception ex)
            {
               delay = 1000;
            }
         }
         Thread.sleep(delay);

         final String target = getProperty("external_target");
         // With no target the page loads into editorPane; otherwise the applet context opens it in
         // the named browser target.
         if (target == null || target.equals(""))
         {
            Runnable displayRedirect = new Runnable()
            {
               public void run()
               {
                  try
                  {
                     // clear the stream property so the page is loaded again
                     editorPane.getDocument().putProperty("stream", null);

                     editorPane.setPage(redirectUrl);
                     scrollPane.repaint();
                  }
                  catch (IOException ex)
                  {
                     ex.printStackTrace();
                  }
               }
            };
            // Queued onto the Swing event thread, where Swing components must be updated.
            SwingUtilities.invokeLater(displayRedirect);
         }
         else
         {
            applet.getAppletContext().showDocument(new URL(redirectUrl), target);
         }
      }
      catch (Exception ex)
      {
         // Any failure, such as a malformed URL, is printed and no redirect happens.
         ex.printStackTrace();
      }
   }

   private boolean canScale()
   {
      // Scaling is allowed for five mode values only.
      if (mode == 110 || mode == 102 || mode == 0 || mode == 1 || mode == 106)
      {
         return true;
      }
      return false;
   }

   private boolean canCheckTypes()
   {
      // The same modes as canScale plus 104.
      if (mode == 110 || mode == 102 || mode == 0 || mode == 1 || mode == 106 || mode == 104)
      {
         return true;
      }
      return false;
   }

   private boolean canGzip()
   {
      // Gzip is allowed for a narrower set of three modes.
      if (mode == 110 || mode == 0 || mode == 1)
      {
         return true;
      }
      return false;
   }


   public final void setProperties(Properties newProperties)
   {
      super.setProperties(newProperties);

      // Reconfigures the current transformer, so the default controller sees new settings; a
      // transformer loaded later in run is configured again there.
      transformer.configure(newProperties);
   }


   // ---------------------------------------------------------------------------------------
   //  mode checks used by the upload thread
   // ---------------------------------------------------------------------------------------

   public static boolean isTypeCheckEnabled(Uploader uploader)
   {
      return uploader.canCheckTypes();
   }

   public static boolean isScaleCheckEnabled(Uploader uploader)
   {
      return uploader.canScale();
   }

   public static Hashtable getFormFields(Uploader uploader)
   {
      // Returns the live table rather than a copy, so changes by callers affect the next upload.
      return uploader.formFields;
   }

   public static boolean isGzipCheckEnabled(Uploader uploader)
   {
      return uploader.canGzip();
   }

}
