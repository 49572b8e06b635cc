/*
 * Checks the rules under the screens: Dao storage and ordering, App equality, the input checks of
 * the settings and edit screens, and the password gate in the picker. It also checks ImageHelper's
 * sampling and cropping arithmetic and AppRater's counting and update report. Setup comes from
 * Host and from PickerTest's start, editIntent, fillSettings and names helpers. Results are read
 * straight from storage, dialog messages and finishing state.
 */
package com.cytalin.kidscare;

import static com.cytalin.kidscare.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;

import com.cytalin.kidscare.db.App;
import com.cytalin.kidscare.db.Dao;
import com.cytalin.kidscare.db.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The rules that the screens rest on: storage, checks on input, pictures and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  static ArrayList<App> apps(App... apps) {
    return new ArrayList<>(Arrays.asList(apps));
  }

  @Test
  public void daoInsertsUpdatesReplacesAppsAndOrdersUsers() {
    App a = new App("a.Main", "a");
    App b = new App("b.Main", "b");
    Dao dao = new Dao(app());
    User ann = new User();
    ann.setUserName("Ann");
    ann.setTimer(15);
    // Apps go in as b, a and come back as a, b, so getApps returns its own order, not the insert
    // order.
    dao.persistUser(ann, apps(b, a));
    // A fresh database gives the first user id 1.
    User stored = dao.getUser(1);
    assertEquals("Ann", stored.getUserName());
    assertEquals(15, stored.getTimer());
    assertEquals(apps(a, b), dao.getApps(1L));

    stored.setUserName("Anna");
    // A null list leaves the stored apps as they were; a non-null list replaces them all, and an
    // empty one clears them.
    dao.persistUser(stored, null);
    assertEquals("Anna", dao.getUser(1).getUserName());
    assertEquals(2, dao.getApps(1L).size());
    dao.persistUser(stored, apps(b));
    assertEquals(apps(b), dao.getApps(1L));
    dao.persistUser(stored, apps());
    assertTrue(dao.getApps(1L).isEmpty());

    User bob = new User();
    bob.setUserName("Bob");
    dao.persistUser(bob, null);
    // Bob, stored later, comes first, and the adapter appends the add entry.
    assertEquals(Arrays.asList("Bob", "Anna", "Add user"), PickerTest.names(new UserImageAdapter(
        Robolectric.setupActivity(Activity.class), dao.getUsers())));
    // The cursor includes the add entry as well, and it comes first, ahead of both children.
    Cursor byName = dao.getUsersCursor();
    byName.moveToFirst();
    assertEquals("Add user", byName.getString(1));
    byName.close();
    // An unknown id gives a User whose id is null, not a null User.
    assertNull(dao.getUser(99).getUserId());
    dao.close();
  }

  @Test
  public void appsAreEqualByIdNameAndPackageOnly() {
    App one = new App("a.Main", "a");
    App same = new App("a.Main", "a");
    // userId is left out of equals and hashCode, while id counts.
    same.setUserId(5L);
    assertEquals(one, same);
    assertEquals(one.hashCode(), same.hashCode());
    assertNotEquals(one, new App("a.Other", "a"));
    assertNotEquals(one, new App("a.Main", "b"));
    same.setId(3L);
    assertNotEquals(one, same);
  }

  @Test
  public void parentalSettingsRefuseBadInputAndSaveNothing() {
    // Each row holds password, confirmation, hint, email and the name of the expected error
    // string. Blank passwords that match still get the passwords-match message.
    String[][] cases = {
        {"secret", "secrets", "pet", "m@x.org", "error_passwords_match"},
        {"  ", "  ", "pet", "m@x.org", "error_passwords_match"},
        {"secret", "secret", " ", "m@x.org", "error_password_blank"},
        {"secret", "secret", "pet", " ", "error_email_blank"},
    };
    for (String[] c : cases) {
      ParentalControlSettingsActivity settings = PickerTest.fillSettings(c[0], c[1], c[2], c[3]);
      settings.findViewById(R.id.parentalControlSave).performClick();
      // Looks the message up by resource name, so each case stays a plain string.
      int message = app().getResources().getIdentifier(c[4], "string", app().getPackageName());
      assertEquals(string(message), messageOf(latestDialog()));
      assertFalse(settings.isFinishing());
    }
    // With the reboot box off, an empty email is accepted, unlike the blank email in the last
    // case.
    ParentalControlSettingsActivity noReboot = PickerTest.fillSettings("secret", "secret", "pet", "");
    ((CheckBox) noReboot.findViewById(R.id.rebootCheckBox)).setChecked(false);
    noReboot.findViewById(R.id.parentalControlSave).performClick();
    assertTrue(noReboot.isFinishing());
    assertTrue(((KidsCareApp) app()).hasPassword());
  }

  @Test
  public void editScreenRefusesBlankNameOrNoApps() {
    EditUserActivity editor = PickerTest.start(EditUserActivity.class, PickerTest.editIntent(0));
    // The name is checked before the apps: the first save complains about the name, the second
    // about the apps.
    editor.findViewById(R.id.editUserSave).performClick();
    assertEquals(string(R.string.error_user_blank), messageOf(latestDialog()));
    ((EditText) editor.findViewById(R.id.editUserName)).setText("Ann");
    editor.findViewById(R.id.editUserSave).performClick();
    assertEquals(string(R.string.error_select_apps), messageOf(latestDialog()));
    assertFalse(editor.isFinishing());
    Dao dao = new Dao(app());
    // Only the add entry is listed, so nothing was saved.
    assertEquals(1, dao.getUsers().size());
    dao.close();
  }

  @Test
  public void childCannotLogInBeforeAPasswordExists() {
    long id = addChild("Ann", 0);
    KidsCareActivity picker = PickerTest.startPicker();
    ((Gallery) picker.findViewById(R.id.gallery)).performItemClick(null, 0, id);
    assertEquals(string(R.string.error_passord_required), ShadowToast.getTextOfLatestToast());
    Intent settings = shadowOf(picker).getNextStartedActivity();
    assertEquals(ParentalControlTabActivity.class.getName(), settings.getComponent().getClassName());
    assertTrue(settings.getBooleanExtra(ParentalControlTabActivity.PARENTAL_CONTROL_SETTINGS, false));
    assertFalse(picker.isFinishing());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void picturesAreSampledByPowersOfTwoAndTurnedBeforeCropping() {
    Bitmap photo = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    photo.compress(Bitmap.CompressFormat.PNG, 100, png);
    Uri uri = Uri.parse("content://media/external/images/media/8");
    shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
    // 1200×600 at 150 takes sample size 4, as traced in getThumbnail, giving 300×150.
    Bitmap thumbnail = ImageHelper.getThumbnail(uri, app().getContentResolver(), 150);
    assertEquals(300, thumbnail.getWidth());
    assertEquals(150, thumbnail.getHeight());
    assertNull(ImageHelper.getThumbnail(Uri.parse("content://media/none"), app().getContentResolver(), 150));

    Bitmap halves = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    halves.eraseColor(Color.BLUE);
    // Left half red, right half blue.
    for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) halves.setPixel(x, y, Color.RED);
    // Turning 90 degrees moves the red left half to the top of a 20×40 image, which already fits
    // 20 wide by 40 high at scale 1.
    Bitmap turned = ImageHelper.scaleCenterCrop(halves, 40, 20, 90);
    assertEquals(Color.RED, turned.getPixel(10, 5));
    assertEquals(Color.BLUE, turned.getPixel(10, 35));
    // Unturned, the source is scaled by 2 to 80×40 and the middle 20 columns are kept: x 5 maps to
    // source x 17.5 (red), and x 15 to 22.5 (blue).
    Bitmap cropped = ImageHelper.scaleCenterCrop(halves, 40, 20, 0);
    assertEquals(Color.RED, cropped.getPixel(5, 20));
    assertEquals(Color.BLUE, cropped.getPixel(15, 20));
  }

  @Test
  @Config(instrumentedPackages = "com.cytalin.kidscare")
  public void appRaterWaitsForLaunchesAndDaysAndReportsUpdates() {
    // A plain Activity is enough as the context that shows the dialog.
    Activity picker = Robolectric.setupActivity(Activity.class);
    // First launch: no version is stored yet, so no update is reported, and the day clock starts.
    assertFalse(AppRater.app_launched(picker, false));
    // Launches 2 to 6, one day apart, stay under the launch count.
    for (int launch = 2; launch < AppRater.LAUNCHES_UNTIL_PROMPT; launch++) {
      ShadowSystemClock.advanceBy(Duration.ofDays(1));
      assertFalse(AppRater.app_launched(picker, false));
    }
    assertNull(latestDialog());
    // The seventh launch, six days on, shows the dialog, and "remind me later" resets the count
    // and the clock.
    AppRater.app_launched(picker, false);
    click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);

    // Seven launches right after the reset reach the count but not the days, with the other store
    // flag now.
    for (int launch = 1; launch <= AppRater.LAUNCHES_UNTIL_PROMPT; launch++) AppRater.app_launched(picker, true);
    assertFalse(latestDialog().isShowing());
    // Three days later the eighth launch prompts, and "no thanks" sets the stop flag.
    ShadowSystemClock.advanceBy(Duration.ofDays(AppRater.DAYS_UNTIL_PROMPT));
    AppRater.app_launched(picker, true);
    assertTrue(latestDialog().isShowing());
    click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);

    // A higher installed version code makes the next launch report an update once; the launch
    // after it sees equal codes. With the stop flag set, no dialog comes back.
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
    assertTrue(AppRater.app_launched(picker, true));
    assertFalse(AppRater.app_launched(picker, true));
    assertFalse(latestDialog().isShowing());
  }
}
