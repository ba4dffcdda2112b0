// Replacement for android.support.v4.content.FileProvider (support library, not served by any registry we reach): shares files as content://<authority>/root/<absolute path>.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider
{
    private static final String ROOT = "root";

    /** Content URI for the file under the given authority. */
    public static Uri getUriForFile(Context context, String authority, File file)
    {
        String path;
        try
        {
            path = file.getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .path("/" + ROOT + path).build();
    }

    private static File fileFor(Uri uri) throws FileNotFoundException
    {
        String path = uri.getPath();
        String prefix = "/" + ROOT + "/";
        if (path == null || !path.startsWith(prefix))
        {
            throw new FileNotFoundException("Not a shared file: " + uri);
        }
        // Strips "/root", so "/root/data/a.txt" gives "/data/a.txt"; no root check follows,
        // whereas the library resolves the path against its configured roots and throws
        // SecurityException for a path outside them.
        return new File(path.substring(ROOT.length() + 1));
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        int fileMode;
        if ("r".equals(mode))
        {
            fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
        }
        else if ("w".equals(mode) || "wt".equals(mode))
        {
            fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        }
        else if ("wa".equals(mode))
        {
            fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND;
        }
        else if ("rw".equals(mode))
        {
            fileMode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        }
        else if ("rwt".equals(mode))
        {
            fileMode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        }
        else
        {
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }
        return ParcelFileDescriptor.open(fileFor(uri), fileMode);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        File file;
        try
        {
            file = fileFor(uri);
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
        if (projection == null)
        {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int count = 0;
        for (String column : projection)
        {
            if (OpenableColumns.DISPLAY_NAME.equals(column))
            {
                columns[count] = column;
                values[count++] = file.getName();
            }
            else if (OpenableColumns.SIZE.equals(column))
            {
                columns[count] = column;
                values[count++] = file.length();
            }
        }
        String[] outColumns = new String[count];
        Object[] outValues = new Object[count];
        System.arraycopy(columns, 0, outColumns, 0, count);
        System.arraycopy(values, 0, outValues, 0, count);
        MatrixCursor cursor = new MatrixCursor(outColumns, 1);
        cursor.addRow(outValues);
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        String name = uri.getLastPathSegment();
        if (name != null)
        {
            int dot = name.lastIndexOf('.');
            if (dot >= 0)
            {
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
                if (!TextUtils.isEmpty(mime))
                {
                    return mime;
                }
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        try
        {
            return fileFor(uri).delete() ? 1 : 0;
        }
        catch (FileNotFoundException e)
        {
            return 0;
        }
    }
}
