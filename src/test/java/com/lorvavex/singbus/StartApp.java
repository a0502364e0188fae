package com.lorvavex.singbus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: Robolectric is this app's host here. Launches the app as the launcher would (or with
 * -Dstart.action and -Dstart.extras=key=value,...), with the stand-in servers and an optional
 * -Dstart.location=lat,lng position that keeps coming as on a device, runs it for -Dstart.seconds
 * (8), then writes target/start.png and prints the texts on screen. Not a test: the README's start
 * command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // As a device does, the given position comes before the app starts and keeps coming while it runs.
        String[] latLng = System.getProperty("start.location", "").split(",");
        Runnable fix = latLng.length < 2 ? () -> { }
                : () -> Harness.setLocation(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
        fix.run();
        String extras = System.getProperty("start.extras", "");
        String[] pairs = extras.isEmpty() ? new String[0] : extras.replace('=', ',').split(",");
        Activity activity = Harness.launch(Harness.intent(System.getProperty("start.action"), pairs)).get();
        for (long second = 0; second < Long.getLong("start.seconds", 8); second++) {
            fix.run();
            Harness.settle(1000);
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
        for (String text : Harness.texts(root)) {
            System.out.println("| " + text);
        }
    }
}
