// Stand-in for the device's media provider (authority "media"), for the tests and the start only:
// it keeps image rows that map ids to real files and answers the queries MainActivity makes. As the
// device's provider does from API 29, it hides the GPS tags unless the original is asked for.
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {
    private static final String[] GPS_TAGS = {ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF};
    private final List<String> paths = new ArrayList<>(); // row id - 1 -> DATA

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The row's DATA for .../media/ID; the _id of the row whose DATA is the selection's argument. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < paths.size(); i++) {
            boolean match = selection == null
                    ? uri.getLastPathSegment().equals(String.valueOf(i + 1))
                    : selection.trim().equals(MediaStore.Images.Media.DATA + "=?") && paths.get(i).equals(selectionArgs[0]);
            if (match) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    row[c] = projection[c].equals(MediaStore.Images.Media.DATA) ? paths.get(i) : i + 1;
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString(MediaStore.Images.Media.DATA));
        return ContentUris.withAppendedId(uri, paths.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int id = Integer.parseInt(uri.getLastPathSegment());
        if (id < 1 || id > paths.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(paths.get(id - 1));
        if (!uri.getBooleanQueryParameter("requireOriginal", false)) {
            // A redacted copy: the file without its GPS tags.
            try {
                File copy = File.createTempFile("redacted", ".jpg");
                copy.deleteOnExit();
                Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                ExifInterface exif = new ExifInterface(copy.getPath());
                for (String tag : GPS_TAGS) {
                    exif.setAttribute(tag, null);
                }
                exif.saveAttributes();
                file = copy;
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
