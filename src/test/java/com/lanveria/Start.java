package com.lanveria;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the host's part. Android's launcher starts MainActivity and the system binds
 * CustomIME to a focused text field; here Robolectric does both (see Host) and each screen is saved
 * as a PNG. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity settings = Host.startSettings();
        File settingsPng = save(settings.getWindow().getDecorView(), "settings.png");

        CustomIME ime = Host.startKeyboard();
        Host.bind(ime, "com.example.notes", InputType.TYPE_CLASS_TEXT);
        // Layout gives the view a size, and Bitmap.createBitmap throws on a zero width or height.
        Host.layout(ime.inputView);
        File keyboardPng = save(ime.inputView, "keyboard.png");

        System.out.println(settingsPng.getAbsolutePath());
        System.out.println(keyboardPng.getAbsolutePath());
    }

    private static File save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must exist, as it does under a
        // Maven build.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
