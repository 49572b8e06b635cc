/*
 * Robolectric tests that follow a child's session. A child logs in and gets
 * ApplicationsGridViewActivity. RunningApplicationService reacts to changes of the top app with a
 * redirect, the home overlay or the time-up overlay. The password-guarded exit dialog closes the
 * session, and a reset code can be mailed through the PasswordMailer stub. The fields game,
 * service and grid are shared: setUp and open fill them, later helpers read them, and tearDown
 * destroys the service. So open must run before openExitDialog, exitFromOverlay or
 * assertExitedToPicker. After each start or new intent, the main looper is idled so that posted
 * callbacks run before anything is asserted.
 */
package com.cytalin.kidscare;

import static com.cytalin.kidscare.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.cytalin.kidscare.db.App;
import com.cytalin.kidscare.db.User;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.PasswordMailer;

/** A child logged in, the monitor, the overlays and the way out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  /**
   * Component of the app labelled "Game", the only app most test children are given; the tests
   * compare started activities against it.
   */
  ComponentName game;
  /**
   * The service under test, made by open or monitor; tearDown destroys whichever one is current,
   * and stays null in tests that never start it.
   */
  RunningApplicationService service;
  /**
   * Kept so that tests can hand the running grid a new intent with newIntent, as the phone does
   * when an intent brings an existing activity back to the top.
   */
  ActivityController<ApplicationsGridViewActivity> grid;

  @Before
  public void setUp() {
    // Two launchable apps are installed so that one of them can lie outside the child's list,
    // along with a home app that serves as the launcher.
    game = installApp(GAME, "Game");
    installApp("org.example.other", "Other");
    installHome();
    // The password and mail address set here are the ones the exit tests type in and expect in the
    // mailed message.
    setPassword("secret", "mum@example.org");
    setTopApp(getClass().getPackage().getName());
    // Without this, the activity's unbindService would make Robolectric call
    // onServiceDisconnected, which the shown tests do not expect.
    shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
  }

  @After
  public void tearDown() {
    if (service != null) service.onDestroy();
  }

  /**
   * The child is named only by the USER_ID extra, the same extra that the picker's intent and the
   * boot test carry.
   */
  static Intent login(long childId) {
    return new Intent(app(), ApplicationsGridViewActivity.class).putExtra(ApplicationsGridViewActivity.USER_ID, childId);
  }

  /** Opens the grid for the login intent; the phone starts and binds the service it asks for. */
  ApplicationsGridViewActivity open(Intent login) {
    // The service is built first and its binder registered, so that the activity's bindService
    // connects to this same instance rather than to a fresh one.
    service = Robolectric.buildService(RunningApplicationService.class).create().get();
    shadowOf(app()).setComponentNameAndServiceForBindService(
        new ComponentName(app(), RunningApplicationService.class), service.onBind(null));
    grid = Robolectric.buildActivity(ApplicationsGridViewActivity.class, login).setup();
    // Idling runs the posted service connection before the started-service intent is read.
    idle();
    // Robolectric records startService without running it, so the intent the activity sent is
    // handed to onStartCommand by hand, with start id 1.
    service.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
    // Clearing also means that a later getNextStartedService, as after a second login, returns
    // only the new intent.
    shadowOf(app()).clearStartedServices(); // Robolectric lists the binding too
    return grid.get();
  }

  static java.util.List<View> windows() {
    WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
    // The views added through the WindowManager, which is how the service's overlays and the toast
    // views appear here.
    return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
  }

  /** The view with this id in an overlay window, or null. */
  static View overlay(int id) {
    for (View view : windows()) {
      // findViewById matches the window root itself as well as its children; the first window that
      // holds the id wins.
      if (view.findViewById(id) != null) return view.findViewById(id);
    }
    return null;
  }

  static boolean overlayShows(String text) {
    for (View view : windows()) {
      // Only window roots that are TextViews are compared, such as the toast views made by
      // ShadowTextToast.
      if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
    }
    return false;
  }

  AlertDialog openExitDialog() {
    // Requires a prior open, since grid is read here.
    shadowOf(grid.get()).clickMenuItem(R.id.app_grid_exit);
    idle();
    return latestDialog();
  }

  static SharedPreferences prefs() {
    return app().getSharedPreferences("pcPreferences", Context.MODE_PRIVATE);
  }

  void assertExitedToPicker() {
    // The picker is started, the grid finishes, the service leaves the foreground, and USER_ID
    // drops to 0. The -1 default tells a missing key apart from that 0.
    assertEquals(KidsCareActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    assertTrue(grid.get().isFinishing());
    assertTrue(shadowOf(service).isForegroundStopped());
    assertEquals(0, prefs().getLong("USER_ID", -1));
  }

  @Test
  public void childLogsInToAGridOfTheirApps() throws Exception {
    long id = addChild("Ann", 0, Host.app(game));
    KidsCareActivity picker = PickerTest.startPicker();
    android.widget.Gallery gallery = picker.findViewById(R.id.gallery);
    // The third argument is the item id, so the picker's started intent names the chosen child.
    gallery.performItemClick(null, 0, id);
    assertTrue(picker.isFinishing());

    ApplicationsGridViewActivity activity = open(shadowOf(picker).getNextStartedActivity());
    GridView apps = activity.findViewById(R.id.gridview);
    assertEquals(1, apps.getAdapter().getCount());
    assertEquals("Game", ((TextView) apps.getAdapter().getView(0, null, apps)).getText().toString());
    // A retry start with a null intent must still leave the foreground notification in place.
    service.onStartCommand(null, Service.START_FLAG_RETRY, 2); // a sticky restart brings no intent
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    // During a session the screen-off timeout is one hour, 3,600,000 ms.
    assertEquals(60 * 60 * 1000, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    assertEquals(id, prefs().getLong("USER_ID", 0));

    // Another child logs in: the notification now opens the grid for that child.
    long bob = addChild("Bob", 0, Host.app(game));
    // The second login reaches the grid that is already running, not a new activity; the service
    // restart that follows uses start id 3.
    grid.newIntent(login(bob));
    idle();
    service.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 3);
    PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
    assertEquals(bob, shadowOf(tap).getSavedIntent().getLongExtra(ApplicationsGridViewActivity.USER_ID, 0));
  }

  @Test
  public void tappingAnIconStartsThatApp() {
    GridView apps = open(login(addChild("Ann", 0, Host.app(game)))).findViewById(R.id.gridview);
    apps.getAdapter().getView(0, null, apps).performClick();
    assertEquals(game, shadowOf(app()).getNextStartedActivity().getComponent());
  }

  @Test
  public void otherAppsAreSentBackToTheGrid() throws Exception {
    open(login(addChild("Ann", 0, Host.app(game))));
    setTopApp("org.example.other");
    // Once another package is on top, the service eventually starts an activity; await polls until
    // that intent appears.
    await(() -> shadowOf(app()).peekNextStartedActivity() != null);
    Intent back = shadowOf(app()).getNextStartedActivity();
    assertEquals("org.example.other", back.getStringExtra(ApplicationsGridViewActivity.BLOCKED_PACKAGE));
    setTopApp(getClass().getPackage().getName());
    grid.newIntent(back);
    idle();
    // The toast names the app by its label "Other", not by its package name.
    assertEquals(string(R.string.app_block, "Other"), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void homeKeyShowsTheOverlayWithTheChildsApps() throws Exception {
    open(login(addChild("Ann", 0, Host.app(game))));
    // Putting the launcher on top is what makes the service show the home overlay.
    setTopApp(LAUNCHER);
    await(() -> overlay(R.id.homeGridview) != null);
    GridView home = (GridView) overlay(R.id.homeGridview);
    assertNotNull(overlay(R.id.fakeMenuExitButton));

    home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // A back key on the overlay's grid shows the back_message_home toast as its own window.
    assertTrue(overlayShows(string(R.string.back_message_home)));

    home.getAdapter().getView(0, null, home).performClick();
    // Tapping in the overlay starts an intent for the grid; the tap is routed through the grid,
    // which then starts Game and removes the overlay.
    Intent tapped = shadowOf(app()).getNextStartedActivity();
    setTopApp(GAME);
    grid.newIntent(tapped);
    idle();
    assertEquals(game, shadowOf(app()).getNextStartedActivity().getComponent());
    assertNull(overlay(R.id.homeGridview));
  }

  /** The overlay's Exit brings KidsCare's exit dialog to the top, and the overlay goes. */
  void exitFromOverlay() {
    // Requires the time-up overlay to be showing; the exit button's started intent is passed on to
    // the grid.
    overlay(R.id.timerExitButton).performClick();
    setTopApp(getClass().getPackage().getName());
    grid.newIntent(shadowOf(app()).getNextStartedActivity());
    idle();
    assertTrue(latestDialog().isShowing());
    assertNull(overlay(R.id.timerExitButton));
  }

  @Test
  @Config(instrumentedPackages = "com.cytalin.kidscare")
  public void timeUpCoversAllButKidsCareAndComesBackOnHome() throws Exception {
    // The child is added with 1 as the second argument, and the clock is then moved two minutes.
    open(login(addChild("Ann", 1, Host.app(game))));
    setTopApp(GAME);
    ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
    await(() -> overlay(R.id.timerExitButton) != null);
    exitFromOverlay();
    // After each exit, the overlay comes back whenever Game, or later the launcher, is on top
    // again.
    setTopApp(GAME);
    await(() -> overlay(R.id.timerExitButton) != null);
    exitFromOverlay();
    setTopApp(LAUNCHER);
    await(() -> overlay(R.id.timerExitButton) != null);
  }

  @Test
  public void timeUpExitDialogCancelledBeforeTheServiceConnects() {
    // With the service unbindable, the activity never gets a connection. No open runs here, so
    // service stays null for tearDown.
    shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), RunningApplicationService.class));
    Intent exit = login(addChild("Ann", 1, Host.app(game))).putExtra(ApplicationsGridViewActivity.WINDOWS_MANAGER_VIEW, true)
        .putExtra(ApplicationsGridViewActivity.EXIT, true).putExtra(ApplicationsGridViewActivity.TIMER, true);
    grid = Robolectric.buildActivity(ApplicationsGridViewActivity.class, exit).setup();
    idle();
    latestDialog().cancel();
    idle();
    // Cancelling the dialog with no service bound must leave the grid running.
    assertFalse(grid.get().isFinishing());
  }

  @Test
  public void rightPasswordExitsToThePicker() {
    // Set before login so that the test can check the timeout is restored on exit.
    Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
    open(login(addChild("Ann", 0, Host.app(game))));
    AlertDialog exit = openExitDialog();
    // The countdown already reads 29 seconds just after opening; the expiry test idles 31 seconds
    // to close it.
    assertEquals(string(R.string.seconds, 29), ((TextView) exit.findViewById(R.id.exitCountdown)).getText().toString());
    ((EditText) exit.findViewById(R.id.exitPasswordText)).setText("secret");
    click(exit, DialogInterface.BUTTON_POSITIVE);

    assertExitedToPicker();
    assertEquals(30000, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
  }

  @Test
  public void forgottenPasswordIsMailedAsAResetCode() throws Exception {
    File outbox = File.createTempFile("outbox", ".txt");
    // Port 0 gives a free port; the app is pointed at it through the pcMailer preference.
    HttpServer mailer = PasswordMailer.start(0, outbox.getPath());
    try {
      prefs().edit().putString("pcMailer", "http://127.0.0.1:" + mailer.getAddress().getPort()).commit();
      open(login(addChild("Ann", 0, Host.app(game))));
      AlertDialog exit = openExitDialog();
      exit.findViewById(R.id.exitHintButton).performClick();
      AlertDialog hint = latestDialog();
      // The hint dialog shows the stored password hint; its negative button asks for the mail.
      assertEquals("pet's name", messageOf(hint));
      click(hint, DialogInterface.BUTTON_NEGATIVE);
      assertEquals(string(R.string.email_sent_success, "mum@example.org"), messageOf(latestDialog()));

      // The code is read back from the outbox the stub wrote, then typed in as the password.
      Matcher code = Pattern.compile("code for today: (\\S+)").matcher(Files.readString(outbox.toPath()));
      assertTrue(code.find());
      ((EditText) exit.findViewById(R.id.exitPasswordText)).setText(code.group(1));
      click(exit, DialogInterface.BUTTON_POSITIVE);
      assertExitedToPicker();
      // Exiting with a reset code also clears the stored password.
      assertFalse(((KidsCareApp) app()).hasPassword());
    } finally {
      mailer.stop(0);
    }
  }

  @Test
  public void mailingFailsWhenNoMailerAnswers() throws Exception {
    // A port that was just closed, so no mailer answers and the failure message is shown.
    java.net.ServerSocket closed = new java.net.ServerSocket(0);
    closed.close();
    prefs().edit().putString("pcMailer", "http://127.0.0.1:" + closed.getLocalPort()).commit();
    open(login(addChild("Ann", 0, Host.app(game))));
    openExitDialog().findViewById(R.id.exitHintButton).performClick();
    click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
    assertEquals(string(R.string.email_sent_failure), messageOf(latestDialog()));
  }

  @Test
  public void bootOpensTheGridForTheLoggedInChild() {
    // With start-on-reboot on and child 7 saved, the boot broadcast opens the grid for 7 without
    // the picker.
    prefs().edit().putBoolean("pcStartupOnReboot", true).putLong("USER_ID", 7).commit();
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    Intent started = shadowOf(app()).getNextStartedActivity();
    assertEquals(ApplicationsGridViewActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(7, started.getLongExtra(ApplicationsGridViewActivity.USER_ID, 0));
  }

  @Test
  public void exitDialogRefusesAWrongPasswordAndClosesWhenTimeRunsOut() {
    open(login(addChild("Ann", 0, Host.app(game))));
    AlertDialog exit = openExitDialog();
    ((EditText) exit.findViewById(R.id.exitPasswordText)).setText("guess");
    click(exit, DialogInterface.BUTTON_POSITIVE);
    assertEquals(string(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
    assertFalse(grid.get().isFinishing());

    openExitDialog().findViewById(R.id.exitHintButton).performClick();
    AlertDialog hint = latestDialog();
    // Idling 31 seconds lets the countdown run out, which closes both the exit dialog and the hint
    // dialog opened over it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    assertFalse(exit.isShowing());
    assertFalse(hint.isShowing());
    assertEquals(string(R.string.time_expired_password), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void resetCodesHoldFromYesterdayOnlyForTheParentsAddress() {
    Calendar day = Calendar.getInstance();
    open(login(addChild("Ann", 0, Host.app(game))));
    AlertDialog exit = openExitDialog();
    ((EditText) exit.findViewById(R.id.exitPasswordText)).setText("94" + day.get(Calendar.YEAR) + "387" + day.get(Calendar.MONTH));
    click(exit, DialogInterface.BUTTON_POSITIVE);
    assertEquals(string(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
    assertTrue(((KidsCareApp) app()).hasPassword());

    // For the parent's address from setUp, PasswordMailer.resetCode gives "94m" + year + "387mu" +
    // month, where the month is Calendar's zero-based index (March gives 2). Yesterday's form is
    // accepted, which shows that codes hold from the day before.
    day.add(Calendar.DAY_OF_YEAR, -1);
    exit = openExitDialog();
    ((EditText) exit.findViewById(R.id.exitPasswordText)).setText("94m" + day.get(Calendar.YEAR) + "387mu" + day.get(Calendar.MONTH));
    click(exit, DialogInterface.BUTTON_POSITIVE);
    assertExitedToPicker();
    assertFalse(((KidsCareApp) app()).hasPassword());
  }

  /** Starts the monitor alone for a child with these apps, with the phone app on top. */
  void monitor(App... apps) throws InterruptedException {
    // Any earlier service is destroyed first, so only one monitor runs at a time.
    if (service != null) service.onDestroy();
    User child = new User();
    child.setUserId(1L);
    service = Robolectric.buildService(RunningApplicationService.class).create().get();
    // The child and the app list go straight into the service's intent, so no grid or binding is
    // involved.
    service.onStartCommand(new Intent().putExtra(RunningApplicationService.USER, child)
        .putExtra(RunningApplicationService.APPS, new ArrayList<>(Arrays.asList(apps))), 0, 1);
    // The sleep is 600 ms of wall-clock time, not shadow clock time, before the caller checks for
    // started activities.
    Thread.sleep(600);
  }

  @Test
  public void phoneAppPassesWhenCallsAreAllowedOrAnAllowedAppPlacesCalls() throws Exception {
    setTopApp("com.android.phone");
    // The phone app passes because the child's only app, Dialer, holds CALL_PHONE.
    monitor(Host.app(install(DIALER, "Dialer", new String[] {"android.permission.CALL_PHONE"}, Intent.CATEGORY_LAUNCHER)));
    assertNull(shadowOf(app()).peekNextStartedActivity());
    prefs().edit().putBoolean("pcAllowIncomingCalls", true).commit();
    monitor(Host.app(game));
    assertNull(shadowOf(app()).peekNextStartedActivity());
    prefs().edit().putBoolean("pcAllowIncomingCalls", false).commit();
    // With calls not allowed and only Game given, the phone app is sent back to the grid with its
    // package in BLOCKED_PACKAGE.
    monitor(Host.app(game));
    await(() -> shadowOf(app()).peekNextStartedActivity() != null);
    assertEquals("com.android.phone",
        shadowOf(app()).getNextStartedActivity().getStringExtra(ApplicationsGridViewActivity.BLOCKED_PACKAGE));
  }
}
