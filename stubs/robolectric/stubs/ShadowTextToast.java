/*
 * Stand-in for the phone's text toast, whose view Robolectric leaves out: Toast.makeText gives
 * a toast whose getView() is a TextView showing its text, as on Android, so that the home
 * overlay can show it as a window. Everything else stays Robolectric's. Registered in
 * robolectric.properties.
 */
package stubs;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

  @Implementation
  protected static Toast makeText(Context context, int resId, int duration) {
    return makeText(context, context.getResources().getText(resId), duration);
  }

  @Implementation
  protected static Toast makeText(Context context, CharSequence text, int duration) {
    Toast toast = ShadowToast.makeText(context, text, duration);
    // A bare TextView, where Android's makeText inflates a layout holding the text in an inner
    // TextView.
    TextView view = new TextView(context);
    view.setText(text);
    toast.setView(view);
    return toast;
  }
}
