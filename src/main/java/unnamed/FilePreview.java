/*
 * Shows a scaled image preview of one selected file, fed either by file chooser property changes
 * or by selection changes in the table held in view. Each event resets currentIcon to defaultIcon,
 * loads the chosen file only while the component is showing, and repaints; paintComponent then
 * centres whatever icon is current. Table events are ignored unless view is set to a JTable whose
 * model is a FileTableModel.
 */
package unnamed;

import com.radinks.sftp.FileTableModel;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Image preview for the file selected in a file chooser or a file table.
 */
public final class FilePreview extends JComponent implements PropertyChangeListener,
                                                             ListSelectionListener
{
  public ImageIcon currentIcon = null;
  public ImageIcon defaultIcon;
  public File selectedFile = null;
  public Dimension previewSize = new Dimension(120, 120);
  public Object view = null;

  public FilePreview()
  {
    setPreferredSize(previewSize);
    // The resource must be on the classpath; this icon is shown whenever no image can be
    // previewed.
    defaultIcon = new ImageIcon(getClass().getResource("/images/nopreview.gif"));
    currentIcon = defaultIcon;
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    String prop = e.getPropertyName();
    if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop))
    {
      // A directory change drops the selection, so the default icon remains.
      selectedFile = null;
    }
    else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop))
    {
      selectedFile = (File) e.getNewValue();
    }
    currentIcon = defaultIcon;
    // While hidden, no image is loaded, and the default icon stays until a later event.
    if (isShowing())
      loadPreview(selectedFile);
    repaint();
  }

  private void loadPreview(File f)
  {
    if (f == null)
      return;
    ImageIcon icon = new ImageIcon(f.getPath());
    // An icon that fails to load has a height of -1, so currentIcon keeps the default. Images
    // wider than 110 are scaled to width 110; the height of -1 keeps the aspect ratio, so 300x150
    // becomes 110x55.
    if (icon.getIconHeight() > 0)
      currentIcon = (icon.getIconWidth() > (previewSize.width - 10))
          // scale it
          ? new ImageIcon(icon.getImage().getScaledInstance(previewSize.width - 10,
              -1, Image.SCALE_DEFAULT))
          : icon;
  }

  public void paintComponent(Graphics g)
  {
    if (currentIcon != null)
    {
      int x = getWidth() / 2 - currentIcon.getIconWidth() / 2;
      int y = getHeight() / 2 - currentIcon.getIconHeight() / 2;
      // Clamping keeps a tall icon's top edge and a wide icon's left margin of 5 inside the
      // component.
      if (y < 0)
        y = 0;
      if (x < 5)
        x = 5;
      currentIcon.paintIcon(this, g, x, y);
    }
  }

  // When attached to a JTable, only a single selected item is previewed
  public void valueChanged(ListSelectionEvent e)
  {
    if (view instanceof JTable)
    {
      JTable table = (JTable) view;
      // Reset first so a file that fails to load shows the default icon.
      currentIcon = defaultIcon;
      int rows[] = table.getSelectedRows();

      if (rows != null && rows.length == 1 && isShowing())
      {
        FileTableModel model = (FileTableModel) table.getModel();
        if (model.getViewType() == 1)
        {
          // each cell holds a file
          int cols[] = table.getSelectedColumns();
          if (cols == null || cols.length != 1)
          {
            currentIcon = defaultIcon;// don't make preview
          }
          else
          {
            // In grid view, cells map row-major to elements: row 2, column 1, with 4 columns,
            // gives element 9.
            loadPreview((File) model.getElementAt(rows[0] * model.getColumnCount()
                + cols[0]));
          }
        }
        else
        {
          loadPreview((File) model.getElementAt(rows[0]));
        }
      }
      else
      {
        currentIcon = defaultIcon;
      }
      repaint();
    }
  }

}
