package com.belvatia.removeexif;

import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

/**
 * The static field is shared by both methods, so each call replaces the instance the other loaded,
 * except a setExif whose file cannot be read.
 */
public class ModifyExif {
    private static ExifInterface exif;

    /**
     * Copies only the orientation tag from original into file f. Failures are logged, not thrown.
     */
    public static void setExif(String f, ExifInterface original) {
        try {
            exif = new ExifInterface(f);
        } catch (IOException e) {
            Log.e("Mine", "cannot read exif", e);
            return;
        }

        /** Copy the orientation tag from the original image */
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, original.getAttribute(ExifInterface.TAG_ORIENTATION));

        /** Save the tags to the jpeg file */
        try {
            exif.saveAttributes();
        } catch (IOException e) {
            Log.e("Mine", "cannot save exif", e);
        }
    }
    public static ExifInterface getExif(String f) {
        try {
            exif = new ExifInterface(f);
        } catch (Exception e) {
            e.printStackTrace();
            exif = null;
        }
        return exif;
    }

}
