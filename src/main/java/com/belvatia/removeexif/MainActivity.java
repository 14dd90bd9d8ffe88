/*
 * Lets the user pick a gallery image, reads its EXIF and reports whether location or maker data is
 * present. On create it requests the storage permissions, plus media location access from API 29,
 * and closes if any is refused. A picked image is resolved to a file path, then to a MediaStore
 * URI, from which a bitmap is decoded and EXIF is read into the static exif field and
 * GlobalVariable._exif. The dialog then offers to share the original, to share a re-encoded copy
 * carrying only the orientation tag, to open ExifInfo, or to strip GPS tags from the original
 * file.
 */
package com.belvatia.removeexif;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {
    private static final int STORAGE_WRITE_PERMISSION_REQUEST = 451;

    private boolean storageReadPermissionGranted = false;
    private boolean storageWritePermissionGranted = false;

    private ImageView imageView;

    ImageButton addImageButton;//選擇原图片按钮
    /**
     * Request code that onActivityResult matches to recognise the gallery pick.
     */
    private static final int SELECT_ORIGINAL_PIC = 171;//选择原图


    /**
     * Request code that onRequestPermissionsResult matches to recognise this permission request.
     */
    private static final int PERMISSION_ALL=437; //权限申请
    /**
     * Latest picked image's EXIF; static because the static saveBitmap reads it to copy
     * orientation onto the shared copy.
     */
    static ExifInterface exif;
    /**
     * Full-size pixels of the picked image, re-encoded when the user shares a copy.
     */
    Bitmap bitmap;

    StorageManager storageManager;
    /**
     * Default permission set, replaced by PERMISSIONS_Q on API 29 and later in onCreate.
     */
    String[] PERMISSIONS = { //申請權限
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * From API 29, reading GPS tags through MediaStore.setRequireOriginal needs
     * ACCESS_MEDIA_LOCATION.
     */
    String[] PERMISSIONS_Q = { //申請權限
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //选择原图按钮
        addImageButton=findViewById(R.id.AddImageButton);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFromGallery();
            }
        });

        // The swap must come before the check so that the request and the later re-check in
        // onRequestPermissionsResult use the same list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            PERMISSIONS=PERMISSIONS_Q;

        //权限申请
        if (!hasPermissions(this, PERMISSIONS)) {
            // The answer arrives asynchronously in onRequestPermissionsResult under
            // PERMISSION_ALL.
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        } else {
            onPermissionGranted();
        }
    }

    private void onPermissionGranted() {
    }

    private void selectFromGallery(){//选择原始图片
        // Trigger the intent to select a file in the filesystem's picture storage directory.
        Intent SelectPhotoIntent = new Intent();//从相册选择
        // The pick result returns to onActivityResult under SELECT_ORIGINAL_PIC.
        SelectPhotoIntent.setAction(Intent.ACTION_PICK);
        SelectPhotoIntent.setType("image/*");
        startActivityForResult(SelectPhotoIntent, SELECT_ORIGINAL_PIC);
    }

    //权限申请
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or null array skips the loop and counts as granted, as does an empty
        // array.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                // Returns false at the first permission not granted.
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false; //沒有權限
                }
            }
        }
        return true; //有權限
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode == PERMISSION_ALL) {
            // letsRun drops to 0 on any refusal, and i indexes permissions in step with
            // grantResults, so toShow gets one refused name per line.
            int letsRun = 1;
            String toShow = "";
            int i = 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED){
                    toShow += permissions[i] + "\n";
                    letsRun = 0;
                }
                i++;
            }
            // An empty grantResults leaves letsRun at 1, so access is re-checked with
            // hasPermissions instead of trusting the array.
            if (letsRun == 1) {
                //檢查是否有所有必須權限
                if (hasPermissions(this, PERMISSIONS)) {
                    onPermissionGranted();
                }
            } else {
                // Any refusal shows the refused names and closes the activity.
                Toast.makeText(this, "有权限未被授予！" + "\n" + toShow, Toast.LENGTH_SHORT).show();
                this.finish();
            }
        }
    }

    public static Uri getImageContentUri(Context context, String imagePath) {
        // Looks for a MediaStore image row whose DATA column equals the path exactly.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{imagePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            // A file on disk that has no row gets a new MediaStore row holding only its path, and
            // the inserted row's URI is returned.
            if (new File(imagePath).exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, imagePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }
    public static Bitmap getBitmapFromUri(Context ct, Uri uri) {
        // convert the uri to bitmap
        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    ct.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            // Decodes the image at full resolution from the open descriptor.
            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
            return image;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Reads an EXIF rational triple "d/x,m/y,s/z", each part divided by its own denominator.
     * Example: "30/1,15/1,450000/10000" with ref "S" gives -(30 + 15/60 + 45/3600) = -30.2625.
     * A tag with fewer than three parts or with non-numeric parts throws.
     */
    public static double cvtLocTag(String tag, String ref) {
        String degrees = tag.split(",")[0];
        String minutes = tag.split(",")[1];
        String seconds = tag.split(",")[2];
        double answer = Double.parseDouble(degrees.split("/")[0]) / Double.parseDouble(degrees.split("/")[1])
                + (Double.parseDouble(minutes.split("/")[0]) / Double.parseDouble(minutes.split("/")[1])) / 60
                + (Double.parseDouble(seconds.split("/")[0]) / Double.parseDouble(seconds.split("/")[1])) / 3600;
        // The ref is matched with contains, so any ref holding S or W negates the value and every
        // other ref keeps it positive.
        if (ref.contains("S") || ref.contains("W"))
            answer = -answer;
        return answer;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes fall through without action.
        if (requestCode == SELECT_ORIGINAL_PIC && resultCode == RESULT_OK) {
            try {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                // The picked URI is queried for its DATA column to get a file path; if no row
                // comes back, getString throws and the catch below shows the exception text.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                String picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                cursor.close();
                // The path is turned back into a MediaStore images URI, which feeds both the
                // bitmap decode and the original-bytes stream below.
                Uri img = getImageContentUri(this, picturePath);
                bitmap = getBitmapFromUri(this, img);
                // From API 29 the provider hides GPS tags unless the original is asked for.
                try (InputStream in = getContentResolver().openInputStream(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.setRequireOriginal(img) : img)) {
                exif = null;
                exif = new ExifInterface(in);
                // Both static references now point to the same instance.
                GlobalVariable._exif = exif;
                String GPSLongitude =  exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                String GPSLongitudeRef =  exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                String GPSLatitudeRef =  exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                String GPSLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String make = exif.getAttribute(ExifInterface.TAG_MAKE);
                String model= exif.getAttribute(ExifInterface.TAG_MODEL);
                String datetime= exif.getAttribute(ExifInterface.TAG_DATETIME);
                String fnumber= exif.getAttribute(ExifInterface.TAG_F_NUMBER);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL); // 返回原图的方向
                // Only longitude and make decide the branch, so an image with just latitude, model
                // or date still gets the nothing-found dialog.
                if (GPSLongitude == null && make==null){ //如果图片没有地理位置和制造商信息
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("安全发送图片").setMessage("恭喜，当前照片未检测到隐私信息，请放心发送。")
                            .setPositiveButton("安全转发", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent forwardIntent = new Intent();
                                    forwardIntent.setAction(Intent.ACTION_SEND);
                                    forwardIntent.setType("image/*");
                                    // The picked URI is shared unchanged, because nothing was
                                    // found to remove.
                                    forwardIntent.putExtra(Intent.EXTRA_STREAM,selectedImage);
                                    Intent shareIntent = Intent.createChooser(forwardIntent,"无痕转发照片：");
                                    startActivity(shareIntent);
                                }
                            }).setNegativeButton("查看详情", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The Intent carries no extras.
                            Intent exifInfo = new Intent(MainActivity.this, ExifInfo.class );
                            startActivity(exifInfo);
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                    } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    // One line is added for each tag that is present.
                    String message = "";
                    if (GPSLongitude != null && GPSLongitudeRef != null) {
                        // Value and ref are both required; for example "120/1,30/1,0/1" with ref
                        // "E" prints 120.5.
                        message += "经度：" + cvtLocTag(GPSLongitude, GPSLongitudeRef) + "\n";
                    }
                    if (GPSLatitude != null && GPSLatitudeRef != null) {
                        message += "纬度：" + cvtLocTag(GPSLatitude,GPSLatitudeRef) + "\n";
                    }
                    if (make != null) {
                        // Case-insensitive replacements run in order, each on the previous result,
                        // swapping matched substrings for localized names.
                        message += "制造商：" + make.replaceAll("(?i)xiaomi","小米公司")
                                .replaceAll("(?i)huawei","华为公司")
                                .replaceAll("(?i)meizu","魅族公司")
                                .replaceAll("(?i)oneplus","一加公司")
                                .replaceAll("(?i)vivo","Vivo公司")
                                .replaceAll("(?i)oppo","OPPO公司")
                                .replaceAll("(?i)360","360公司")
                                + "\n";
                    }

                    if (model != null) {
                        // As with make, each pattern runs on the output of the one before it, so
                        // earlier substitutions shape what later patterns see.
                        message += "设备型号：" + model.replaceAll("(?i)redmi","红米").replaceAll("(?i)mi","小米").replaceAll("(?i)meizu","魅族").replaceAll("(?i)huawei","华为").replaceAll("(?i)oneplus","一加") + "\n";
                    }
                    if (datetime != null) {
                        message += "拍摄时间：" + datetime + "\n";
                    }
                    if (fnumber != null) {
                        message += "光圈：" + fnumber + "\n";
                    }
                    builder.setTitle("去除位置信息").setMessage("发现隐私信息！对方可以通过图片查出您的拍摄位置、您的设备型号等关键隐私信息。\n"+message)
                            .setPositiveButton("隐藏隐私转发", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent forwardIntent = new Intent();
                                    forwardIntent.setAction(Intent.ACTION_SEND);
                                    forwardIntent.setType("image/*");
                                    // The copy is written to the fixed name img.jpg in the
                                    // external cache, so each share overwrites the previous copy.
                                    Uri copy = saveBitmap(bitmap,"img",MainActivity.this);
                                    // saveBitmap returns null when writing the file failed.
                                    if (copy == null) {
                                        Toast.makeText(MainActivity.this, "保存错误！", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    forwardIntent.putExtra(Intent.EXTRA_STREAM,copy);
                                    Intent shareIntent = Intent.createChooser(forwardIntent,"无痕转发照片：");
                                    startActivity(shareIntent);
                                    }
                            }).setNegativeButton("查看详情", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent exifInfo = new Intent(MainActivity.this, ExifInfo.class );
                                    startActivity(exifInfo);
                                    }
                            });
                    // Rewrites the original file in place through its path; setting the four GPS
                    // coordinate and ref tags to null removes them, and all other tags stay.
                    builder.setNeutralButton("删除原图地理位置", new DialogInterface.OnClickListener() { //操作原图将删除地理位置信息
                            public void onClick(DialogInterface dialog, int id) {
                                ExifInterface exifInterface;
                                try {
                                    // An unreadable or unwritable path throws here or in
                                    // saveAttributes and only shows the error toast.
                                    exifInterface = new ExifInterface(picturePath);
                                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, null);
                                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, null);
                                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, null);
                                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, null);
                                    exifInterface.saveAttributes();
                                    Toast.makeText(MainActivity.this, "已删除原图隐私信息，此操作不可还原请谨慎处理！", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(MainActivity.this, "保存错误！", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                            }
                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                }
                }
            } catch (IOException e) {
                // Failures anywhere in the lookup, decode or EXIF read are shown as the exception
                // text and printed.
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }
    /**
     * From API 24 a file URI passed to another app throws FileUriExposedException, so a
     * FileProvider content URI is built with this authority, which must match the app's declared
     * provider; older versions use the plain file URI.
     */
    private static Uri getUriForFile(@NonNull Context context, @NonNull File file) {
        // An explicit check, because @NonNull is only an annotation and is not enforced at run
        // time.
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.belvatia.removeexif.fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    private static Uri saveBitmap(Bitmap bitmap, String bitName,Context ct){
        FileOutputStream fileOutputStream = null;
        Uri uri = null;
        try {
            // The target path is <external cache dir>/<bitName>.jpg.
            String fileName = ct.getExternalCacheDir() + "/" + bitName + ".jpg";

                File file = new File(fileName);
                // The directory and file are created only when missing; an existing file is
                // truncated by the FileOutputStream.
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
            fileOutputStream = new FileOutputStream(file);
            // Bitmap.compress writes pixels only, so the new JPEG starts with no EXIF; quality 100
            // is the least lossy setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            // The stream must be closed before ModifyExif reopens the file by path, so that it
            // sees the complete JPEG.
            fileOutputStream.close();
            // Copies only the orientation tag from the picked image's EXIF, so viewers rotate the
            // copy the way they rotated the original.
            ModifyExif.setExif(fileName,exif);
            // Reached only when writing succeeded; any IOException above leaves uri null.
            uri = getUriForFile(ct, file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uri;
    }
}
