/*
 * Runs the real launch path under Robolectric and records how the settings screen looks, as an
 * image and as text.
 */
package com.evrolio.vibrationappphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrolio.vibrationappphone.ui.SettingActivity;
import com.evrolio.vibrationappphone.ui.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host (README: the start command; the test command does
 * not run it): launches Splash as the launcher would, follows its intent to the settings screen,
 * saves a PNG of that screen under target/ and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // setup() takes Splash through create, start and resume; getNextStartedActivity then
        // yields the intent Splash passed to startActivity.
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(SettingActivity.class, next).setup().get();

        View root = screen.getWindow().getDecorView();
        // The decor view has a size only because setup() laid the window out; a zero width or
        // height would make createBitmap throw. NATIVE graphics mode makes draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        File png = new File("target/vibcall-settings.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Buttons and switches are TextViews too, so their labels print; hidden views are skipped,
        // and children print depth-first in tree order.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
