package io.utk;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import apistub.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        try {
            server = ApiServer.start(80);
        } catch (IOException e) {
            System.out.println("Web API stand-in not started here (" + e.getMessage() + "); using the one running");
        }
        try {
            // Animations off, as the device setting does: the intro's endless background
            // animation would otherwise keep the looper busy for good
            ValueAnimator.setDurationScale(0f);
            Context context = RuntimeEnvironment.getApplication();
            // The content providers of the manifest (Picasso's): Robolectric installs none itself
            for (ProviderInfo provider : context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(context, launcher.activityInfo.name);

            Activity shown = null;
            while (intent != null) {
                shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("Started " + shown.getClass().getName() + (shown.isFinishing() ? " (finished)" : ""));
                intent = shadowOf(shown).getNextStartedActivity();
            }

            View decor = shown.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.png", "target/start.png"));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + shown.getClass().getName() + " written to " + png.getAbsolutePath());
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
