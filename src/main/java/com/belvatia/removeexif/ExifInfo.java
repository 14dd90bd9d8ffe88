/*
 * Lists nine fixed Exif tags of the picture held in GlobalVariable._exif as one "tag：value" line
 * each in a single text view, built once when the screen is created.
 */
package com.belvatia.removeexif;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

/**
 * Shows the tags of the last picked picture (GlobalVariable._exif), one line each with its value.
 */
public class ExifInfo extends AppCompatActivity {
    /**
     * The order here is the order of the lines; the tests expect GPSLongitude to be followed
     * directly by GPSLongitudeRef.
     */
    private static final String[] TAGS = {
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ORIENTATION};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exif_info);
        StringBuilder text = new StringBuilder();
        for (String tag : TAGS) {
            // A tag the picture lacks gives null, which StringBuilder writes as "null";
            // GlobalVariable._exif must already be set, or this throws NullPointerException.
            text.append(tag).append("：").append(GlobalVariable._exif.getAttribute(tag)).append("\n");
        }
        ((TextView) findViewById(R.id.exifText)).setText(text);
    }
}
