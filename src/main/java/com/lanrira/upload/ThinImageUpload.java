/*
 * Constructs the applet by running its setup as a privileged action: it creates the Uploader, a
 * file chooser and a popup menu on the uploader's editor pane, and any exception sets
 * permissionDenied instead.
 */
package com.lanrira.upload;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;

import unnamed.UploadApplet;
import unnamed.Uploader;

public class ThinImageUpload extends UploadApplet
{
 public ThinImageUpload()
 {
  appletName = "Thin Image Upload. Version 1.04";
 
 AccessController.doPrivileged(new PrivilegedAction(){public final Object run()
 {
  try
  {
   uploader=new Uploader();
   uploader.mode=102;
   
   fileChooser=new JFileChooser();
   parentComponent = uploader.editorPane;
   parentComponent.addMouseListener(popupMenu);
  }catch(Exception e){permissionDenied=true;}
 
  return null;
 }});
 }

}
