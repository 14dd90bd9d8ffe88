/*
 * Process-wide holder for the picked image's EXIF, assigned in MainActivity.onActivityResult.
 */
package com.belvatia.removeexif;

import androidx.exifinterface.media.ExifInterface;

public class GlobalVariable{
    public static ExifInterface _exif;//全局变量（获取原exif）
}
