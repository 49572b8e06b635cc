/*
 * Plays the device side for the Robolectric tests. It installs fake packages with MAIN activities,
 * sets the task the activity manager reports on top, and stores children and parental preferences
 * directly. It also drives dialogs and the main looper. Every helper goes through app(), which
 * sets the paused AsyncTask executor to run tasks inline on the caller's thread. Work that those
 * tasks post still waits until idle() drains the main looper.
 */
package com.cytalin.kidscare;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.cytalin.kidscare.db.App;
import com.cytalin.kidscare.db.Dao;
import com.cytalin.kidscare.db.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The host's part in the tests: what the phone, its apps and its user would do. */
final class Host {
  static final String GAME = "org.example.game";
  static final String DIALER = "org.example.dialer";
  static final String LAUNCHER = "org.example.launcher";

  private Host() {}

  static Application app() {
    // Background tasks run inline; their results still come through the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    return RuntimeEnvironment.getApplication();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for something that the monitor's own thread brings about. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 250 tries 20 ms apart, about five seconds, draining the main looper each round so
    // posted results arrive.
    for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
      idle();
    }
    // Checked once more, so a condition met during the last round still passes.
    if (!condition.getAsBoolean()) throw new AssertionError("timed out");
  }

  /** Installs an app with one activity that answers MAIN and the given categories. */
  static ComponentName install(String pkg, String label, String[] permissions, String... categories) {
    ActivityInfo activity = new ActivityInfo();
    activity.packageName = pkg;
    activity.name = pkg + ".Main";
    activity.nonLocalizedLabel = label;
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = new android.content.pm.ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    activity.applicationInfo = info.applicationInfo;
    // May be null, as installApp and installHome pass it.
    info.requestedPermissions = permissions;
    shadowOf(app().getPackageManager()).installPackage(info);
    shadowOf(app().getPackageManager()).addOrUpdateActivity(activity);
    // ACTION_MAIN is always present; the categories decide whether the activity is found as a
    // launcher app or as a home screen.
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    for (String category : categories) filter.addCategory(category);
    ComponentName component = new ComponentName(pkg, activity.name);
    shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
    return component;
  }

  static ComponentName installApp(String pkg, String label) {
    return install(pkg, label, null, Intent.CATEGORY_LAUNCHER);
  }

  static void installHome() {
    // HOME together with DEFAULT lets an implicit home intent resolve to this activity.
    install(LAUNCHER, "Launcher", null, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
  }

  static App app(ComponentName component) {
    // The class name comes first and the package second, in the order App's constructor takes.
    return new App(component.getClassName(), component.getPackageName());
  }

  /** Stores a child the way the edit screen does, and gives back its id. */
  static long addChild(String name, int timer, App... apps) {
    User user = new User();
    user.setUserName(name);
    user.setTimer(timer);
    Dao dao = new Dao(app());
    dao.persistUser(user, new ArrayList<>(Arrays.asList(apps)));
    // getUsers lists newest first, as the picker test checks, so element 0 is the child just
    // stored.
    long id = dao.getUsers().get(0).getUserId();
    dao.close();
    return id;
  }

  static void setPassword(String password, String email) {
    // Writes the parental keys directly and skips the settings screen's input checks.
    app().getSharedPreferences("pcPreferences", Context.MODE_PRIVATE).edit()
        .putString("pcPassword", password).putString("pcPasswordHint", "pet's name")
        .putString("pcEmail", email).commit();
  }

  /** The task that the phone shows on top, as the monitor reads it. */
  static void setTopApp(String pkg) {
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName(pkg, pkg + ".Main");
    ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
    // Replaces the whole task list with this one task.
    shadowOf(manager).setTasks(Collections.singletonList(task));
  }

  static AlertDialog latestDialog() {
    // Null until some AlertDialog has been shown in the test, which the rater test relies on.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String messageOf(AlertDialog dialog) {
    // Works only for dialogs whose message sits in the platform message view, as setMessage puts
    // it.
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    // Idles afterwards, so work the click posted to the main looper has run before the caller
    // checks.
    idle();
  }

  static String string(int id, Object... args) {
    return app().getString(id, args);
  }
}
