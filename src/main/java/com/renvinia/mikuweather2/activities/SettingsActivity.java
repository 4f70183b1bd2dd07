package com.renvinia.mikuweather2.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.renvinia.mikuweather2.R;
import com.renvinia.mikuweather2.utils.DeltaUtil;
import com.renvinia.mikuweather2.utils.RRUtil;

/**
 * Hosts the SettingsPreference screen and receives the image that its background entry picks.
 */
public class SettingsActivity extends Activity {
    static final int REQUEST_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        DeltaUtil.colorize(this);
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE where it is not granted yet; before API 23 it is granted at
     * install.
     */
    public static void checkPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PICK_IMAGE);
        }
    }

    public static void openGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * Stores the picked image's file path, then recreates the screen so the settings show it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK)
            return;
        Uri uri = data.getData();
        String path = uri.getPath();
        // A media content uri names its file in the DATA column; a file uri is the path itself.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                path = cursor.getString(0);
            cursor.close();
        }
        RRUtil.writeString("background_image_path", path);
        recreate();
    }
}
