/*
 * Stand-in for the phone's package manager in one call that Robolectric leaves out:
 * queryIntentActivityOptions, which the grid uses to find a child's apps. Like Android, it
 * resolves each specific intent, then the general one, to the installed activities, without
 * repeats. Everything else stays Robolectric's. Registered in robolectric.properties.
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowOptionsPackageManager extends ShadowApplicationPackageManager {

  /**
   * The caller argument is ignored here, while Android leaves that activity out of the results.
   */
  @Implementation
  protected List<ResolveInfo> queryIntentActivityOptions(
      ComponentName caller, Intent[] specifics, Intent intent, int flags) {
    List<Intent> intents = new ArrayList<>();
    if (specifics != null) {
      for (Intent specific : specifics) {
        intents.add(specific);
      }
    }
    intents.add(intent);

    List<ResolveInfo> results = new ArrayList<>();
    Set<ComponentName> found = new HashSet<>();
    for (Intent each : intents) {
      for (ResolveInfo info : queryIntentActivities(each, flags)) {
        if (found.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))) {
          results.add(info);
        }
      }
    }
    return results;
  }
}
