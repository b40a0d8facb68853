// Stand-in for droid4me's DbPersistence (the library is not served): a Persistence over an SQLite table.
package com.smartnsoft.droid4me.cache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stores each instance in the table {@code TABLE_NAMES[index]} of the database file {@code FILE_NAMES[index]}, inside the
 * instance directory. Several instances may share one file with different tables.
 */
public final class DbPersistence
    extends Persistence
{

  public static String[] FILE_NAMES = new String[] { "cache.db" };

  public static String[] TABLE_NAMES = new String[] { "cache" };

  private static final String URI_COLUMN = "uri";

  private static final String LAST_UPDATE_COLUMN = "last_update";

  private static final String CONTENTS_COLUMN = "contents";

  /**
   * One connection per database file, shared by the instances that use the same file.
   */
  private static final Map<String, SQLiteDatabase> DATABASES = new HashMap<>();

  private final String fileName;

  private final String tableName;

  /**
   * The connection on which this instance's table is known to exist.
   */
  private SQLiteDatabase tableDatabase;

  public DbPersistence(String storageDirectoryPath, int instanceIndex)
  {
    super(storageDirectoryPath, instanceIndex);
    this.fileName = FILE_NAMES[instanceIndex];
    this.tableName = TABLE_NAMES[instanceIndex];
  }

  @Override
  public void remove(String uri)
  {
    getDatabase().delete(tableName, URI_COLUMN + " = ?", new String[] { uri });
  }

  @Override
  public void clear()
  {
    getDatabase().delete(tableName, null, null);
  }

  @Override
  protected Entry readEntry(String uri)
  {
    try (Cursor cursor = getDatabase().query(tableName, new String[] { LAST_UPDATE_COLUMN, CONTENTS_COLUMN }, URI_COLUMN + " = ?",
        new String[] { uri }, null, null, null))
    {
      return cursor.moveToFirst() ? new Entry(cursor.getLong(0), cursor.getBlob(1)) : null;
    }
  }

  @Override
  protected void writeEntry(String uri, long lastUpdate, byte[] bytes)
  {
    final ContentValues values = new ContentValues();
    values.put(URI_COLUMN, uri);
    values.put(LAST_UPDATE_COLUMN, lastUpdate);
    values.put(CONTENTS_COLUMN, bytes);
    getDatabase().insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  private SQLiteDatabase getDatabase()
  {
    synchronized (DATABASES)
    {
      final File directory = new File(storageDirectoryPath);
      final String path = new File(directory, fileName).getAbsolutePath();
      SQLiteDatabase database = DATABASES.get(path);
      if (database == null || database.isOpen() == false)
      {
        if (directory.exists() == false && directory.mkdirs() == false)
        {
          throw new PersistenceException("Cannot create the directory '" + storageDirectoryPath + "'", null);
        }
        database = SQLiteDatabase.openOrCreateDatabase(path, null);
        DATABASES.put(path, database);
      }
      if (tableDatabase != database)
      {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + URI_COLUMN + " TEXT PRIMARY KEY, " + LAST_UPDATE_COLUMN
            + " INTEGER, " + CONTENTS_COLUMN + " BLOB)");
        tableDatabase = database;
      }
      return database;
    }
  }

}
