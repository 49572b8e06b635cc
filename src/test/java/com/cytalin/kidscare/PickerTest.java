/*
 * Walks the user flows through the real activities: the picker's gallery of children, the edit
 * screen with its app choice and picture, the users and settings tabs of the parental controls,
 * and the rate prompt. Each test seeds state through Host (children in the database, fake
 * packages, image streams) and starts screens with start(), which also drains the main looper. It
 * then checks views, stored data or the intents an activity started. Started activities never
 * launch on their own: a test takes the intent off the shadow, starts the next screen itself, and
 * feeds results back with receiveResult.
 */
package com.cytalin.kidscare;

import static com.cytalin.kidscare.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cytalin.kidscare.db.App;
import com.cytalin.kidscare.db.Dao;
import com.cytalin.kidscare.db.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The user picker, the children's profiles and the parental controls. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

  static <T extends Activity> T start(Class<T> type, Intent intent) {
    // setup() drives the activity through create, start and resume. idle() then lets work posted
    // meanwhile finish before the test looks, including results of the inline background tasks.
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    idle();
    return activity;
  }

  static KidsCareActivity startPicker() {
    // Starts from the package's launch intent, so the assert also proves KidsCareActivity is the
    // launcher entry.
    Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    assertEquals(KidsCareActivity.class.getName(), launch.getComponent().getClassName());
    return start(KidsCareActivity.class, launch);
  }

  static List<String> names(Adapter adapter) {
    List<String> names = new ArrayList<>();
    // Casts every item to User, including the trailing add entry, which the adapter also hands out
    // as a User with a name.
    for (int i = 0; i < adapter.getCount(); i++) names.add(((User) adapter.getItem(i)).getUserName());
    return names;
  }

  static Intent editIntent(long userId) {
    return new Intent(app(), EditUserActivity.class).putExtra(EditUserActivity.USER_ID, userId);
  }

  @Test
  public void startShowsChildrenNewestFirstAndAddUserLast() {
    addChild("Ann", 0);
    addChild("Bob", 0);
    Gallery gallery = startPicker().findViewById(R.id.gallery);
    // Ann is stored first, so newest first puts Bob ahead of her, and the add entry sits last.
    assertEquals(Arrays.asList("Bob", "Ann", "Add user"), names(gallery.getAdapter()));
  }

  @Test
  public void addChildStoresItAndAsksForThePassword() {
    KidsCareActivity picker = startPicker();
    Gallery gallery = picker.findViewById(R.id.gallery);
    // With no children stored, position 0 is the add entry, which opens the edit screen for a
    // result.
    gallery.performItemClick(null, 0, 0);
    Intent edit = shadowOf(picker).getNextStartedActivityForResult().intent;
    EditUserActivity editor = start(EditUserActivity.class, edit);

    ((EditText) editor.findViewById(R.id.editUserName)).setText("Ann");
    editor.findViewById(R.id.selectAppsButton).performClick();
    Intent select = shadowOf(editor).getNextStartedActivityForResult().intent;
    ArrayList<App> chosen = new ArrayList<>(Arrays.asList(new App(GAME + ".Main", GAME)));
    // Delivers the list a selection screen would return, under the same APPS key.
    shadowOf(editor).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra(EditUserActivity.APPS, chosen));
    editor.findViewById(R.id.editUserSave).performClick();
    // The save runs as a background task; idling delivers its result so the screen finishes.
    idle();

    assertTrue(editor.isFinishing());
    Dao dao = new Dao(app());
    User stored = dao.getUsers().get(0);
    assertEquals("Ann", stored.getUserName());
    assertEquals(chosen, dao.getApps(stored.getUserId()));
    dao.close();

    // The picker answers the edit screen's OK by opening the parental controls with the settings
    // flag set, so the settings tab shows first.
    shadowOf(picker).receiveResult(edit, Activity.RESULT_OK, null);
    Intent settings = shadowOf(picker).getNextStartedActivity();
    assertEquals(ParentalControlTabActivity.class.getName(), settings.getComponent().getClassName());
    assertTrue(settings.getBooleanExtra(ParentalControlTabActivity.PARENTAL_CONTROL_SETTINGS, false));
  }

  @Test
  public void selectAppsListsChosenFirstAndHandsBackTheChoice() {
    App game = Host.app(installApp(GAME, "Game"));
    installApp("org.example.art", "Art");
    App cars = Host.app(installApp("org.example.cars", "Cars"));
    Intent intent = new Intent(app(), SelectAppsActivity.class)
        .putExtra(EditUserActivity.APPS, new ArrayList<>(Arrays.asList(cars)));
    SelectAppsActivity select = start(SelectAppsActivity.class, intent);

    ListView list = select.findViewById(R.id.appsListView);
    List<String> rows = new ArrayList<>();
    // Builds each row's label with a "+" for a ticked box, and ticks row 2, Game, along the way.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      android.view.View row = list.getAdapter().getView(i, null, list);
      CheckBox box = row.findViewById(R.id.appCheckBox);
      rows.add(((TextView) row.findViewById(R.id.appText)).getText() + (box.isChecked() ? "+" : ""));
      if (i == 2) box.setChecked(true);
    }
    // Cars was passed in as chosen, so it leads and is ticked; the other two follow unticked.
    assertEquals(Arrays.asList("Cars+", "Art", "Game"), rows);

    select.findViewById(R.id.selectAppsOk).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
    // The result keeps the earlier choice first and then the box ticked in the loop.
    assertEquals(Arrays.asList(cars, game), shadowOf(select).getResultIntent().getSerializableExtra(EditUserActivity.APPS));

    // A fresh screen with the same input, where cancel must give RESULT_CANCELED.
    SelectAppsActivity cancelled = start(SelectAppsActivity.class, intent);
    cancelled.findViewById(R.id.selectAppsCancel).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void pictureIsShownSquareAndRoundedInThePicker() {
    // A solid red 400×200 PNG served behind a media-store style URI, so both the edit screen and
    // the picker read it through the content resolver.
    Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
    photo.eraseColor(Color.RED);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    photo.compress(Bitmap.CompressFormat.PNG, 100, png);
    Uri uri = Uri.parse("content://media/external/images/media/7");
    shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));

    // User id 0 matches no stored child, so the screen opens empty.
    EditUserActivity editor = start(EditUserActivity.class, editIntent(0));
    editor.findViewById(R.id.editUserImageButton).performClick();
    Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.editUserImageButton)).getDrawable()).getBitmap();
    // The picked 2:1 picture is shown as a 150×150 square.
    assertEquals(150, shown.getWidth());
    assertEquals(150, shown.getHeight());

    User child = new User();
    child.setUserName("Ann");
    child.setImageUri(uri);
    Dao dao = new Dao(app());
    dao.persistUser(child, new ArrayList<App>());
    dao.close();
    Gallery gallery = startPicker().findViewById(R.id.gallery);
    ImageView image = gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.galleryImage);
    Bitmap rounded = ((BitmapDrawable) image.getDrawable()).getBitmap();
    assertEquals(150, rounded.getWidth());
    // The corner pixel is transparent after rounding, and the centre keeps the photo's red.
    assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
    assertEquals(Color.RED, rounded.getPixel(75, 75));
  }

  @Test
  public void editChildFromUsersTab() {
    long id = addChild("Ann", 20, new App("a.Main", "a"), new App("b.Main", "b"));
    ParentalControlUsersActivity users = start(ParentalControlUsersActivity.class, null);
    ListView list = users.findViewById(R.id.userList);
    // Finds Ann's row by item id instead of relying on the list order.
    int position = list.getAdapter().getItemId(0) == id ? 0 : 1;
    list.performItemClick(null, position, id);
    EditUserActivity editor = start(EditUserActivity.class, shadowOf(users).getNextStartedActivityForResult().intent);

    EditText name = editor.findViewById(R.id.editUserName);
    assertEquals("Ann", name.getText().toString());
    // A stored timer of 20 shows as a ticked timer box and "20", and the two stored apps show as
    // the button's count.
    assertTrue(((CheckBox) editor.findViewById(R.id.timerCheckBox)).isChecked());
    assertEquals("20", ((EditText) editor.findViewById(R.id.timerMinEditText)).getText().toString());
    assertEquals("Select apps (2)", ((Button) editor.findViewById(R.id.selectAppsButton)).getText().toString());

    name.setText("Anna");
    editor.findViewById(R.id.editUserSave).performClick();
    idle();
    Dao dao = new Dao(app());
    assertEquals("Anna", dao.getUser(id).getUserName());
    assertEquals(20, dao.getUser(id).getTimer());
    assertEquals(2, dao.getApps(id).size());
    dao.close();

    // Turned away (the screen rotated) while the save still runs: the save still lands.
    ActivityController<EditUserActivity> turned = Robolectric.buildActivity(EditUserActivity.class, editIntent(id)).setup();
    idle();
    ((EditText) turned.get().findViewById(R.id.editUserName)).setText("Annie");
    List<Runnable> running = new ArrayList<>();
    // Background tasks are now queued instead of run, so the save can be held until the screen is
    // destroyed.
    ShadowPausedAsyncTask.overrideExecutor(running::add);
    turned.get().findViewById(R.id.editUserSave).performClick();
    turned.pause().stop().destroy();
    // Runs the held save only after destroy; idle() then delivers its result to the destroyed
    // activity.
    running.forEach(Runnable::run);
    idle();
    dao = new Dao(app());
    assertEquals("Annie", dao.getUser(id).getUserName());
    dao.close();
  }

  @Test
  public void deleteChildAfterConfirming() {
    long id = addChild("Ann", 0);
    EditUserActivity editor = start(EditUserActivity.class, editIntent(id));
    // Deleting goes through the options menu and then a confirmation dialog.
    shadowOf(editor).clickMenuItem(R.id.edit_user_option_delete);
    AlertDialog confirm = latestDialog();
    assertEquals(string(R.string.delete_message), messageOf(confirm));
    click(confirm, DialogInterface.BUTTON_POSITIVE);

    assertTrue(editor.isFinishing());
    Dao dao = new Dao(app());
    // Only the add entry is left, so the child is gone from storage.
    assertEquals(Arrays.asList("Add user"), names(new UserImageAdapter(editor, dao.getUsers())));
    dao.close();
  }

  @Test
  public void parentalControlsOpenOnTheSecondTap() {
    KidsCareActivity picker = startPicker();
    Button button = picker.findViewById(R.id.parentalControlButton);
    // The first tap only warns with a toast and starts nothing; the second tap opens the controls.
    button.performClick();
    assertEquals(string(R.string.warning_child_lock), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(picker).getNextStartedActivity());
    button.performClick();
    Intent controls = shadowOf(picker).getNextStartedActivity();

    TabHost tabs = start(ParentalControlTabActivity.class, controls).getTabHost();
    // Without the settings flag the users tab is current. Tabs are looked up by their localized
    // titles.
    assertEquals(0, tabs.getCurrentTab());
    assertEquals(ParentalControlUsersActivity.class.getName(), shadowOf(shadowOf(tabs)
        .getSpecByTag(string(R.string.users))).getContentAsIntent().getComponent().getClassName());
    assertEquals(ParentalControlSettingsActivity.class.getName(), shadowOf(shadowOf(tabs)
        .getSpecByTag(string(R.string.settings))).getContentAsIntent().getComponent().getClassName());
    // The same intent with the flag set opens on tab 1, the settings tab.
    controls.putExtra(ParentalControlTabActivity.PARENTAL_CONTROL_SETTINGS, true);
    assertEquals(1, start(ParentalControlTabActivity.class, controls).getTabHost().getCurrentTab());
  }

  /**
   * Fills the four text fields of a fresh settings screen and doesn't save.
   */
  static ParentalControlSettingsActivity fillSettings(String password, String confirm, String hint, String email) {
    ParentalControlSettingsActivity settings = start(ParentalControlSettingsActivity.class, null);
    ((EditText) settings.findViewById(R.id.passwordText)).setText(password);
    ((EditText) settings.findViewById(R.id.confirmPasswordText)).setText(confirm);
    ((EditText) settings.findViewById(R.id.passwordHintText)).setText(hint);
    ((EditText) settings.findViewById(R.id.emailText)).setText(email);
    return settings;
  }

  @Test
  public void parentalSettingsAreSavedAndExplained() {
    ParentalControlSettingsActivity settings = fillSettings("secret", "secret", "pet", "mum@example.org");
    ((CheckBox) settings.findViewById(R.id.screenTimeoutCheckBox)).setChecked(false);
    ((CheckBox) settings.findViewById(R.id.incomingCallsCheckBox)).setChecked(true);
    // The reboot icon only opens a dialog that explains the option.
    settings.findViewById(R.id.rebootIcon).performClick();
    assertEquals(string(R.string.reboot_hint_info), messageOf(latestDialog()));
    settings.findViewById(R.id.parentalControlSave).performClick();

    assertTrue(settings.isFinishing());
    SharedPreferences prefs = app().getSharedPreferences("pcPreferences", Context.MODE_PRIVATE);
    assertEquals("secret", prefs.getString("pcPassword", null));
    assertEquals("pet", prefs.getString("pcPasswordHint", null));
    assertEquals("mum@example.org", prefs.getString("pcEmail", null));
    // Each default is the opposite of the expected value, so every assert proves the key was
    // written.
    assertFalse(prefs.getBoolean("pcScreenTimeoutDisabled", true));
    assertTrue(prefs.getBoolean("pcAllowIncomingCalls", false));
    // The reboot box wasn't touched, and it is saved as true.
    assertTrue(prefs.getBoolean("pcStartupOnReboot", false));
  }

  @Test
  @Config(instrumentedPackages = "com.cytalin.kidscare")
  public void pickerAsksToRateKidsCareInTime() {
    // Six launches one day apart: counts 1 to 6 stay under the launch limit although the days have
    // passed.
    for (int launch = 1; launch < AppRater.LAUNCHES_UNTIL_PROMPT; launch++) {
      startPicker();
      ShadowSystemClock.advanceBy(Duration.ofDays(1));
    }
    // No dialog is left showing after six launches.
    assertFalse(latestDialog().isShowing());
    // The seventh launch, six days after the first, meets both limits.
    KidsCareActivity picker = startPicker();
    AlertDialog rate = latestDialog();
    assertEquals(string(R.string.rate_kidscare_message), messageOf(rate));
    click(rate, DialogInterface.BUTTON_POSITIVE);
    Intent store = shadowOf(picker).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // The picker passes false for the store flag, hence the market prefix with the package name.
    assertEquals("market://details?id=com.cytalin.kidscare", store.getDataString());
  }
}
