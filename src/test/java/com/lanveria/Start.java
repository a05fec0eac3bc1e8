package com.lanveria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: plays the host's part. Android's launcher starts MainActivity and the system binds
 * CustomIME to a focused text field; here Robolectric does both and each screen is saved as a PNG.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(1000); // past the splash thread's sleep
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        File settingsPng = save(settings.getWindow().getDecorView(), "settings.png");

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(other);
        other.setContentView(field);
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        info.packageName = "com.example.notes";
        info.inputType = InputType.TYPE_CLASS_TEXT;
        CustomIME ime = Robolectric.setupService(CustomIME.class);
        View inputView = ime.onCreateInputView();
        ime.setInputView(inputView);
        ReflectionHelpers.setField(ime, "mInputEditorInfo", info);
        ReflectionHelpers.setField(ime, "mStartedInputConnection", field.onCreateInputConnection(info));
        ime.onStartInputView(info, false);
        shadowOf(Looper.getMainLooper()).idle();
        File keyboardPng = save(inputView, "keyboard.png");

        System.out.println(settingsPng.getAbsolutePath());
        System.out.println(keyboardPng.getAbsolutePath());
    }

    private static File save(View view, String name) throws Exception {
        if (view.getWidth() == 0) {
            Host.layout(view);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
