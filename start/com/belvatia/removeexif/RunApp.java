// The start: runs MainActivity under Robolectric on the picture -Dpicture names, playing the user's
// and the gallery's part, and prints what the user sees. See README.md for its options.
package com.belvatia.removeexif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import media.MediaProvider;

/**
 * Runs as a single Robolectric test, so MainActivity gets a simulated Android environment; each
 * stage prints what the user would see and returns early once the app ends the flow.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * How many toasts have been printed so far, so that printToast reports only a toast shown
     * since the last call.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ContentValues values = new ContentValues();
        // The "picture" property is required: if it is missing, new File(null) throws
        // NullPointerException.
        values.put(MediaStore.Images.Media.DATA, new File(System.getProperty("picture")).getAbsolutePath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContentResolver resolver = activity.getContentResolver();
        // The row is inserted before the pick, so its uri can be handed back as the gallery's
        // answer later.
        Uri picture = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Any value other than "no", including no value at all, grants every requested permission.
        boolean grant = !"no".equals(System.getProperty("grant"));
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // As in the tests, the grant must also be recorded in the shadow application for later
            // permission checks to pass.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        System.out.println("permissions " + (grant ? "granted: " : "refused: ") + String.join(", ", request.requestedPermissions));
        printToast();
        System.out.println("activity closed: " + activity.isFinishing());
        // A refused request is expected to close the activity, so nothing further can be shown.
        if (activity.isFinishing()) {
            return;
        }

        activity.findViewById(R.id.AddImageButton).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("pick: " + pick.getAction() + " " + pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // Lets the picked result's posted work run, so the dialog or error toast exists before it
        // is printed.
        shadowOf(Looper.getMainLooper()).idle();
        printToast();
        Dialog latest = ShadowDialog.getLatestDialog();
        // An error toast leaves no AlertDialog; null also fails instanceof, so the run ends here.
        if (!(latest instanceof AlertDialog)) {
            return;
        }
        AlertDialog dialog = (AlertDialog) latest;
        System.out.println("dialog title: " + ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        System.out.println("dialog message: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        String[] names = {"positive", "negative", "neutral"};
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int i = 0; i < names.length; i++) {
            CharSequence label = dialog.getButton(buttons[i]).getText();
            // Only buttons with a non-empty label are printed.
            if (label.length() > 0) {
                System.out.println(names[i] + " button: " + label);
            }
        }

        // The "button" property picks positive, negative or neutral; when it is missing or
        // unknown, indexOf gives -1 and the run stops after showing the dialog.
        int chosen = Arrays.asList(names).indexOf(System.getProperty("button", ""));
        if (chosen < 0) {
            return;
        }
        Button button = dialog.getButton(buttons[chosen]);
        System.out.println("tap: " + button.getText());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        printToast();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A button that only rewrites the file and shows a toast starts nothing, which ends the
        // run.
        if (next == null) {
            return;
        }
        if (Intent.ACTION_CHOOSER.equals(next.getAction())) {
            Uri stream = next.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
            System.out.println("chooser: " + next.getStringExtra(Intent.EXTRA_TITLE));
            System.out.println("shared stream: " + stream);
            String save = System.getProperty("save");
            // With "save" set, the shared bytes are copied out through the resolver, overwriting
            // any existing file at that path.
            if (save != null) {
                try (InputStream in = resolver.openInputStream(stream)) {
                    Files.copy(in, Paths.get(save), StandardCopyOption.REPLACE_EXISTING);
                }
                System.out.println("saved to " + save);
            }
        } else {
            // Any other started intent is taken as the details screen and built with that same
            // intent.
            Activity details = Robolectric.buildActivity(ExifInfo.class, next).setup().get();
            System.out.println("details screen (" + next.getComponent().getShortClassName() + "):");
            System.out.println(((TextView) details.findViewById(R.id.exifText)).getText());
        }
    }

    private void printToast() {
        // The shown count only grows, so comparing it with toasts detects a new toast; if several
        // appeared, only the latest is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
