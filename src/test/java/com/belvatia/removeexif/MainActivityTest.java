/*
 * Drives MainActivity under Robolectric through permission answers, gallery picks and dialog
 * buttons, and checks toasts, dialog text, started intents and the Exif tags of shared or
 * rewritten files. Each test registers the media provider in setUp and then calls start, which
 * builds the activity and answers its permission request. After that, picture writes a small JPEG
 * into the temporary folder and inserts its path into the provider, pick plays the gallery's
 * result and returns the newest dialog, and tap clicks a dialog button and returns the next
 * started activity. The helpers read the activity field, so start must run before picture, pick or
 * tap.
 */
package com.belvatia.removeexif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import media.MediaProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Alternating tag/value pairs, with the tag at even indexes and its value at odd ones, as
     * picture reads them. Latitude works out as 30 + 15/60 + (450000/10000)/3600 = 30.2625, and
     * longitude as 120 + 30/60 + 36/3600 = 120.51; the S and W refs make both negative.
     */
    private static final String[] PRIVATE_TAGS = {
            ExifInterface.TAG_GPS_LONGITUDE, "120/1,30/1,360000/10000", ExifInterface.TAG_GPS_LONGITUDE_REF, "W",
            ExifInterface.TAG_GPS_LATITUDE, "30/1,15/1,450000/10000", ExifInterface.TAG_GPS_LATITUDE_REF, "S",
            ExifInterface.TAG_MAKE, "Xiaomi", ExifInterface.TAG_MODEL, "Redmi Note 8",
            ExifInterface.TAG_DATETIME, "2020:05:01 10:00:00", ExifInterface.TAG_F_NUMBER, "1.8",
            ExifInterface.TAG_ORIENTATION, "6"};

    /**
     * A fresh folder for each test; one test deletes everything in it, and another relies on it
     * holding exactly one file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void setUp() {
        // Registers the provider under authority "media" before every test, so the inserts and
        // queries made through the content resolver reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    private MainActivity start(int answer) {
        // setup() runs the activity up to resumed, and the activity is expected to have requested
        // its permissions by then; otherwise request is null and the next line throws.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer, so a test can only grant all of them or
        // refuse all of them.
        Arrays.fill(results, answer);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Besides the callback result, the shadow application must hold the grants, or later
            // permission checks by the activity would still see them as refused.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Delivers the answer directly, as the system would after the dialog, so the activity's
        // grant or refuse path runs synchronously.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return activity;
    }

    /** A small JPEG with the given tag/value pairs, added to the media provider as the scanner would. */
    private Uri picture(String... tags) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8×8 bitmap saved as JPEG at quality 90 gives a real JPEG file that ExifInterface
            // can rewrite in place.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Steps through the arguments two at a time; an odd count would read past the end and
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < tags.length; i += 2) {
            exif.setAttribute(tags[i], tags[i + 1]);
        }
        exif.saveAttributes();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // The provider numbers rows from 1 by list size, so the first picture of a test is
        // .../images/media/1.
        return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Plays the gallery's part: it takes the pick intent the button started and answers it with
     * RESULT_OK and the given uri.
     */
    private AlertDialog pick(Uri uri) {
        activity.findViewById(R.id.AddImageButton).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Runs the work the result posted to the main thread, so any dialog or toast exists before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast throws if the newest dialog is not an AlertDialog; if this pick showed no
        // dialog, an earlier dialog may come back.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The title id is AppCompat's because the dialog is an androidx AlertDialog; the message uses
     * the platform id.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Intent tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next started intent off the shadow's queue, or null when the button started
        // nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ExifInterface exifOf(InputStream in) throws Exception {
        // ExifInterface parses the tags while it is being constructed, so the stream can be closed
        // as soon as the constructor returns.
        try (InputStream stream = in) {
            return new ExifInterface(stream);
        }
    }

    @Test
    public void startAsksPermissionsAndStaysOpenWhenGranted() {
        start(PackageManager.PERMISSION_GRANTED);
        assertNotNull(activity.findViewById(R.id.AddImageButton));
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The permission request is expected to include media location and external storage read.
        assertTrue(asked.contains(Manifest.permission.ACCESS_MEDIA_LOCATION));
        assertTrue(asked.contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedPermissionsAreNamedAndCloseTheActivity() {
        start(PackageManager.PERMISSION_DENIED);
        String toast = ShadowToast.getTextOfLatestToast();
        // On refusal, the toast text is expected to name the refused permissions and the activity
        // to finish.
        assertTrue(toast.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(toast.contains(Manifest.permission.ACCESS_MEDIA_LOCATION));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addButtonPicksAnImageFromTheGallery() {
        start(PackageManager.PERMISSION_GRANTED).findViewById(R.id.AddImageButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The pick must use request code 171, which is what the activity's result handling is
        // expected to match.
        assertEquals(171, pick.requestCode);
    }

    @Test
    public void privatePictureListsLocationAndDevice() throws Exception {
        start(PackageManager.PERMISSION_GRANTED);
        AlertDialog dialog = pick(picture(PRIVATE_TAGS));
        assertEquals("去除位置信息", text(dialog, androidx.appcompat.R.id.alertTitle));
        String message = text(dialog, android.R.id.message);
        // These are the signed longitude and latitude worked out at PRIVATE_TAGS; the latitude is
        // matched only up to its first three decimals.
        assertTrue(message, message.contains("经度：-120.51\n纬度：-30.262"));
        // Make and model are expected in display form, not as their raw tag values.
        assertTrue(message, message.contains("制造商：小米公司\n设备型号：红米 Note 8\n"));
        assertTrue(message, message.contains("拍摄时间：2020:05:01 10:00:00\n光圈：1.8\n"));
    }

    @Test
    public void cvtLocTagSignsSouthAndWestAndDividesEachPartByItsDenominator() {
        // Each part is divided by its own denominator: 450000/10000 and 45/1 are both 45 seconds,
        // so both give 30.2625, and S or W negate the result while N keeps it positive.
        assertEquals(-30.2625, MainActivity.cvtLocTag("30/1,15/1,450000/10000", "S"), 1e-9);
        assertEquals(-30.2625, MainActivity.cvtLocTag("30/1,15/1,450000/10000", "W"), 1e-9);
        assertEquals(30.2625, MainActivity.cvtLocTag("30/1,15/1,45/1", "N"), 1e-9);
    }

    @Test
    public void onlyLongitudeOrMakeMarkAPictureAsPrivate() throws Exception {
        start(PackageManager.PERMISSION_GRANTED);
        // Latitude and model alone do not count as private, so this picture gets the other title.
        AlertDialog clean = pick(picture(ExifInterface.TAG_GPS_LATITUDE, "30/1,15/1,0/10000",
                ExifInterface.TAG_GPS_LATITUDE_REF, "N", ExifInterface.TAG_MODEL, "MI 9"));
        assertEquals("安全发送图片", text(clean, androidx.appcompat.R.id.alertTitle));
        // Longitude alone, even with E, is enough to mark the picture as private.
        AlertDialog located = pick(picture(ExifInterface.TAG_GPS_LONGITUDE, "116/1,23/1,0/10000",
                ExifInterface.TAG_GPS_LONGITUDE_REF, "E"));
        assertEquals("去除位置信息", text(located, androidx.appcompat.R.id.alertTitle));
        AlertDialog withMake = pick(picture(ExifInterface.TAG_MAKE, "HUAWEI", ExifInterface.TAG_MODEL, "MI 9"));
        assertEquals("去除位置信息", text(withMake, androidx.appcompat.R.id.alertTitle));
        assertTrue(text(withMake, android.R.id.message).contains("制造商：华为公司\n设备型号：小米 9\n"));
    }

    @Test
    public void pickedItemWithoutPathEndsInTheExceptionsToast() {
        start(PackageManager.PERMISSION_GRANTED);
        // Row 99 was never inserted, so the provider returns an empty cursor, and the activity is
        // expected to show the resulting exception's class name in a toast.
        pick(Uri.parse("content://media/external/images/media/99"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("android.database.CursorIndexOutOfBoundsException"));
    }

    @Test
    public void cleanPictureSharesTheOriginalUri() throws Exception {
        start(PackageManager.PERMISSION_GRANTED);
        // With no tags, the picture counts as clean, and the positive button is expected to share
        // this very uri inside a chooser.
        Uri uri = picture();
        Intent chooser = tap(pick(uri), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void privatePictureSharesACopyKeepingOnlyOrientation() throws Exception {
        start(PackageManager.PERMISSION_GRANTED);
        Intent chooser = tap(pick(picture(PRIVATE_TAGS)), DialogInterface.BUTTON_POSITIVE);
        Uri copy = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // A private picture is shared as a copy served through the app's file provider, not
        // through the media uri.
        assertEquals("com.belvatia.removeexif.fileProvider", copy.getAuthority());
        ExifInterface exif = exifOf(activity.getContentResolver().openInputStream(copy));
        assertNull(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        assertNull(exif.getAttribute(ExifInterface.TAG_MAKE));
        // Orientation must survive so the copy still displays upright.
        assertEquals("6", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
    }

    @Test
    public void neutralButtonStripsGpsFromTheOriginal() throws Exception {
        start(PackageManager.PERMISSION_GRANTED);
        Uri uri = picture(PRIVATE_TAGS);
        tap(pick(uri), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("已删除原图隐私信息，此操作不可还原请谨慎处理！", ShadowToast.getTextOfLatestToast());
        // setRequireOriginal makes the provider serve the real file; without it the provider drops
        // the GPS tags itself, and these asserts would pass even if the file still held them.
        ExifInterface exif = exifOf(activity.getContentResolver().openInputStream(MediaStore.setRequireOriginal(uri)));
        assertNull(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        assertNull(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        // Only the GPS tags are removed from the original; make stays.
        assertEquals("Xiaomi", exif.getAttribute(ExifInterface.TAG_MAKE));
    }

    @Test
    public void strippingAFileThatIsGoneSaysSaveError() throws Exception {
        start(PackageManager.PERMISSION_GRANTED);
        AlertDialog dialog = pick(picture(PRIVATE_TAGS));
        // The files are removed after the dialog exists but before the button is tapped, so saving
        // fails and the error toast is expected.
        for (File file : folder.getRoot().listFiles()) {
            assertTrue(file.delete());
        }
        tap(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("保存错误！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsShowTheLastPickedPicturesTags() throws Exception {
        start(PackageManager.PERMISSION_GRANTED);
        Intent details = tap(pick(picture(PRIVATE_TAGS)), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ExifInfo.class.getName(), details.getComponent().getClassName());
        // The details screen reads GlobalVariable._exif, which the pick above is expected to have
        // set, and lists the raw tag values.
        ExifInfo screen = Robolectric.buildActivity(ExifInfo.class, details).setup().get();
        String text = ((TextView) screen.findViewById(R.id.exifText)).getText().toString();
        assertTrue(text, text.contains("GPSLongitude：120/1,30/1,360000/10000\nGPSLongitudeRef：W\n"));
        assertTrue(text, text.contains("Make：Xiaomi\nModel：Redmi Note 8\n"));
        assertTrue(text, text.contains("Orientation：6\n"));
    }

    @Test
    public void getExifReadsAFilesTagsAndSetExifWritesNoOtherFile() throws Exception {
        start(PackageManager.PERMISSION_GRANTED);
        picture(ExifInterface.TAG_MAKE, "Meizu");
        String path = folder.getRoot().listFiles()[0].getPath();
        assertEquals("Meizu", ModifyExif.getExif(path).getAttribute(ExifInterface.TAG_MAKE));
        ExifInterface rotated = new ExifInterface(path);
        rotated.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        // Writing to a path that does not exist must leave the real file alone; rotated is changed
        // only in memory, so the file read back should not carry orientation 6.
        ModifyExif.setExif(path + ".gone", rotated);
        assertNotEquals("6", new ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION));
    }
}
