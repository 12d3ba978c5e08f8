/*
 * Launches the app under Robolectric the way the launcher does, and follows each activity that the
 * current one starts until none is left. It then lets the last screen settle and draws its decor
 * view into a PNG file. It starts its own ApiServer on port 80 when it can, and otherwise relies
 * on one that is already listening. It always stops the server it started itself.
 */
package io.utk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import apistub.ApiServer;
import io.utk.testing.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a tap on its launcher icon does, under Robolectric (the host), with the web
 * API stand-in on 127.0.0.1:80, follows the activities it hands over to and writes a PNG of the
 * screen that ends up in front. Not a test (surefire leaves it out by name): run it with
 * {@code mvn -B test -Dtest=StartLauncher [-Dstart.png=target/start.png]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartLauncher {

    @Test
    public void start() throws Exception {
        ApiServer server = null;
        // Binding port 80 fails when another process already holds the port. That IOException is
        // reported and the run goes on.
        try {
            server = ApiServer.start(80);
        } catch (IOException e) {
            System.out.println("Web API stand-in not started here (" + e.getMessage() + "); using the one running");
        }
        try {
            Activity shown = AppHost.launch();
            System.out.println("Started " + shown.getClass().getName());
            // Every intent the shown activity started becomes the new shown activity. The loop
            // stops at the first activity that starts nothing.
            for (Intent next = shadowOf(shown).getNextStartedActivity(); next != null; next = shadowOf(shown).getNextStartedActivity()) {
                shown = AppHost.start(next);
                System.out.println("Started " + shown.getClass().getName());
            }

            final View decor = shown.getWindow().getDecorView();
            // The decor view has zero width until it has been laid out, and createBitmap needs a
            // non-zero size.
            AppHost.await("the screen's layout", () -> decor.getWidth() > 0);
            // Two seconds of the screen's life: its opening animations (the intro's fade-in) end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // ARGB_8888 keeps transparency, and the bitmap matches the decor view's size exactly.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path comes from the start.png system property and defaults to target/start.png,
            // relative to the working directory.
            File png = new File(System.getProperty("start.png", "target/start.png"));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + shown.getClass().getName() + " written to " + png.getAbsolutePath());
        } finally {
            // The server is null when this run did not start it, so a server that was already
            // running is left alone.
            if (server != null) {
                server.stop();
            }
        }
    }
}
