/*
 * Stand-in for another product's table of files: a list (one file a row) or, in view type 1, a
 * grid of files numbered row by row.
 */
package com.radinks.sftp;

import java.io.File;

import javax.swing.table.AbstractTableModel;

public class FileTableModel extends AbstractTableModel
{
  private final File[] files;
  private final int viewType;
  private final int columns;

  public FileTableModel(File[] files, int viewType, int columns)
  {
    this.files = files;
    this.viewType = viewType;
    this.columns = viewType == 1 ? columns : 1;
  }

  public int getViewType()
  {
    return viewType;
  }

  public Object getElementAt(int index)
  {
    return index < files.length ? files[index] : null;
  }

  public int getColumnCount()
  {
    return columns;
  }

  public int getRowCount()
  {
    return (files.length + columns - 1) / columns;
  }

  public Object getValueAt(int row, int column)
  {
    return getElementAt(row * columns + column);
  }
}
