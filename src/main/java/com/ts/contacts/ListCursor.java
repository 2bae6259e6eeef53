/*
 * Exposes an in-memory list of rows, each an ArrayList of cell objects, through the Android Cursor
 * interface. The constructor makes sure an "_id" column exists, matched case-insensitively, and
 * otherwise appends one filled with row indexes, which adds a cell to the caller's own row lists.
 * The getters read rows[mPos] directly, with the numeric ones casting the cell to Number.
 * fillWindow copies rows into a CursorWindow for readers that go through a window.
 */
package com.ts.contacts;

import android.database.AbstractCursor;
import android.database.CursorWindow;

import java.util.ArrayList;

public final class ListCursor extends AbstractCursor {
  private String[] columnNames;
  private ArrayList[] rows;
  
  public ListCursor(String[] names, ArrayList rowList) {
    boolean hasIdColumn = false;
    for (int i = 0, length = names.length; i < length; i++) {
      if (names[i].compareToIgnoreCase("_id") == 0) {
        hasIdColumn = true;
        this.columnNames = names;
        break;
      }
    }
    
    // Without an "_id" column, one is appended and filled with the row index.
    if (!hasIdColumn) {
      this.columnNames = new String[names.length + 1];
      System.arraycopy(names, 0, columnNames, 0, names.length);
      this.columnNames[names.length] = "_id";
    }
    
    int n = rowList.size();
    
    rows = new ArrayList[n];
    for (int i = 0; i < n; i++) {
      rows[i] = (ArrayList) rowList.get(i);
      
      if (!hasIdColumn) {
        // Example: with names {"name"} and two rows, the rows gain 0 and 1 as their last cell,
        // which matches "_id" at column index 1.
        rows[i].add(Integer.valueOf(i));
      }
    }
  }
  
  @Override
  public final void fillWindow(int startingPosition, CursorWindow window) {
    // A startingPosition equal to getCount is accepted and simply copies no rows.
    if (startingPosition < 0 || startingPosition > getCount()) {
      return;
    }
    
    window.acquireReference();
    try {
      int startPos = this.mPos;
      // mPos is saved and then set one before the start, so the first moveToNext lands on
      // startingPosition; it is restored after copying.
      this.mPos = startingPosition - 1;
      
      window.clear();
      window.setStartPosition(startingPosition);
      
      int columnNum = getColumnCount();
      window.setNumColumns(columnNum);
      
      // Copying stops after the last row or when allocRow reports the window has no room.
      while (moveToNext() && window.allocRow()) {
        for (int i = 0; i < columnNum; i++) {
          // Cells are written at the absolute row index mPos; byte arrays go in as blobs and
          // everything else as its toString text.
          Object field = rows[mPos].get(i);
          if (field != null) {
            boolean populated;
            if (field instanceof byte[]) {
              populated = window.putBlob((byte[]) field, mPos, i);
            } else {
              populated = window.putString(field.toString(), mPos, i);
            }
            
            if (!populated) {
              // Frees the partly filled row and leaves the column loop, after which the outer loop
              // tries the next row.
              window.freeLastRow();
              break;
            }
          } else {
            boolean populated = window.putNull(mPos, i);
            if (!populated) {
              window.freeLastRow();
              break;
            }
          }
        }
      }
      
      mPos = startPos;
    } catch (IllegalStateException e) {
      // An IllegalStateException from the window ends the fill without rethrowing, and the finally
      // block still releases the window reference.
      return;
    } finally {
      window.releaseReference();
    }
  }
  
  @Override
  public final byte[] getBlob(int column) {
    return (byte[]) rows[mPos].get(column);
  }
  
  @Override
  public final String[] getColumnNames() {
    return columnNames;
  }
  
  @Override
  public final int getCount() {
    return rows.length;
  }
  
  @Override
  public final double getDouble(int column) {
    // The cell must be a Number here, or the cast throws ClassCastException; the same holds for
    // the other numeric getters.
    return ((Number) rows[mPos].get(column)).doubleValue();
  }
  
  @Override
  public final float getFloat(int column) {
    return ((Number) rows[mPos].get(column)).floatValue();
  }
  
  @Override
  public final int getInt(int column) {
    return ((Number) rows[mPos].get(column)).intValue();
  }
  
  @Override
  public final long getLong(int column) {
    return ((Number) rows[mPos].get(column)).longValue();
  }
  
  @Override
  public final short getShort(int column) {
    return ((Number) rows[mPos].get(column)).shortValue();
  }
  
  @Override
  public final String getString(int column) {
    // Any non-null cell, numbers included, is rendered with toString.
    Object cell = rows[mPos].get(column);
    
    if (cell != null) {
      return cell.toString();
    } else {
      return null;
    }
  }
  
  @Override
  public final boolean isNull(int column) {
    return rows[mPos].get(column) == null;
  }
}
