/*
 * Resolves the launch intent through the package manager and builds that activity with create,
 * start and resume. It then prints the non-empty texts of every visible view, depth first.
 */
package com.cytalin.kidscare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start on the host: finds the launcher activity as the phone does, starts it under
 * Robolectric, lets its loading finish and prints the texts its screen shows. Not a test: the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartOnHost {

  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // AsyncTasks run inline on the calling thread, so their loading has finished before the screen
    // is read.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    @SuppressWarnings("unchecked")
    Class<? extends Activity> launcher =
        (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    // Runs whatever the activity posted to the main looper, such as task results, before printing.
    ShadowLooper.idleMainLooper();
    System.out.println("Started " + launcher.getSimpleName() + "; its screen shows:");
    print(activity.getWindow().getDecorView());
  }

  private static void print(View view) {
    // A view that is GONE or INVISIBLE is skipped together with all of its children.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
