/*
 * Launches the app once under Robolectric with native graphics, as a device start would. main runs
 * this class's single test through JUnitCore and turns the result into an exit code. The test
 * starts the launcher screen, lets the main looper run so that screen can record its next
 * activity, builds that activity itself, and then reads the finished screen's view tree twice:
 * printTexts walks it for visible text, and the decor view is drawn into a bitmap.
 */
package com.zenvavan.scantoweb.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvavan.scantoweb.host.StandInCamera;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app under Robolectric as a device would. It resolves the launcher activity
 * from the manifest, starts it, lets LaunchScreen route on, starts the screen that it asked for,
 * prints that screen's class and visible texts and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  public static void main(String[] args) {
    // Each failure's stack trace goes to stderr, and the exit code is 0 only when every test
    // passed, so a calling script can tell the two outcomes apart.
    Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    // Installed before the launcher activity is built, so it is already in place for every screen
    // this run starts.
    StandInCamera.install();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // resolveActivity with flags 0 picks the best MAIN/LAUNCHER match inside this package; a
    // manifest without one leaves launcher null and the next line throws.
    ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
    Activity first = Robolectric.buildActivity(
        Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
    // Half a second of main-looper time lets the launcher's posted or delayed work run, so a
    // routing startActivity is recorded before it is read.
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    Intent next = shadowOf(first).getNextStartedActivity();
    // The shadow only records a started intent and creates nothing, so that activity is built here
    // from its component and intent; with no intent the launcher itself is the screen.
    Activity screen = next == null ? first : Robolectric.buildActivity(
        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

    System.out.println("Screen: " + screen.getClass().getName());
    View root = screen.getWindow().getDecorView();
    printTexts(root);
    // The bitmap takes the decor view's laid-out size; a width or height of 0 makes createBitmap
    // throw.
    Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    // The relative path resolves against the working directory, and FileOutputStream creates no
    // missing target directory, so that directory must already exist.
    try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/start-screen.png");
  }

  private static void printTexts(View view) {
    // An INVISIBLE or GONE view cuts off its whole subtree, so texts inside hidden containers are
    // never printed.
    if (view.getVisibility() != View.VISIBLE) return;
    // Text views with empty text are skipped; each printed line is indented by two spaces and
    // starts with the view's simple class name.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
  }
}
