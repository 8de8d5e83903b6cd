package com.valdanex.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes images that the page sends as base64 into the device's pictures folder.
 */
public class ImageSaver {
    private final Context context;

    public ImageSaver(Context context) {
        this.context = context;
    }

    /**
     * Takes plain base64 or a data URL ("data:image/png;base64,...").
     */
    public void saveBase64ImageData(String imageData) {
        if (imageData.startsWith("data:")) {
            imageData = imageData.substring(imageData.indexOf(',') + 1);
        }
        byte[] bytes = android.util.Base64.decode(imageData, android.util.Base64.DEFAULT);

        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(folder, context.getPackageName() + "_" + System.currentTimeMillis() + ".png");
        try {
            folder.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e("myValdanexMobile", "Failed to save image: " + e.getMessage());
        }
    }
}
