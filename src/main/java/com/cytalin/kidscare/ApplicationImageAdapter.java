/*
 * Feeds a grid of launchable apps, where each cell is a TextView with the app icon above its title
 * and the app's launch intent stored as the view tag. The list comes from KidsCareApp when the
 * adapter is built. One shared click listener reads the tag back to start the app and records it
 * as the last launched app. When a RunningApplicationService was given, the click routes the
 * launch through ApplicationsGridViewActivity instead of starting the app directly.
 */
package com.cytalin.kidscare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ApplicationImageAdapter extends BaseAdapter {
	
    /**
     * Used when a RunningApplicationService is present; a non-null service switches clicks to the
     * grid-activity route.
     */
    public ApplicationImageAdapter(Context context, KidsCareApp kidsCareApp, RunningApplicationService runningApplicationService) {
    	this(context, kidsCareApp);
    	this.runningApplicationService = runningApplicationService;
    }
    
    public ApplicationImageAdapter(Context context, KidsCareApp kidsCareApp) {
        this.context = context;
        // The list is read once here, so getCount and getView reflect this list object; a null
        // list gives a count of zero.
        applicationInfos = kidsCareApp.getApplicationInfos();
        this.kidsCareApp = kidsCareApp;
        textOnClickListener = new TextOnClickListener();
    }

    @Override
    public int getCount() {
        int imageCount = 0;
        if (applicationInfos != null) {
        	imageCount = applicationInfos.size();
        }
        return imageCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	TextView textView;
        
        // The listener is attached only on inflation, so a recycled view already carries it. Only
        // its tag, text and icon are reset below.
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(context);
            textView = (TextView) li.inflate(R.layout.appicon, parent, false);
            textView.setOnClickListener(textOnClickListener);
        } else {
        	 textView = (TextView) convertView;
        }
        
       // The icon size is static, so it is worked out from the screen density on the first getView
       // and shared by every adapter afterwards. Densities other than high, medium and low,
       // extra-high for example, fall to the default of 96 px.
       if (iconPixelSize == null) {
    	   DisplayMetrics metrics = new DisplayMetrics();
    	   WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
    	   wm.getDefaultDisplay().getMetrics(metrics);
    	   switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_HIGH:
				iconPixelSize = 72;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				iconPixelSize = 48;
				break;
			case DisplayMetrics.DENSITY_LOW:
				iconPixelSize = 36;
				break;
			default:
				iconPixelSize = 96;
				break;
			}
        }

       ApplicationInfo applicationInfo = applicationInfos.get(position);
       
       // Bounds must be set because setCompoundDrawables draws with the drawable's current bounds,
       // unlike the intrinsic-bounds variant; a medium-density screen gets a 48 by 48 px square.
       applicationInfo.icon.setBounds(0, 0, iconPixelSize, iconPixelSize);
       
       textView.setCompoundDrawables(null, applicationInfo.icon, null, null);
       
       textView.setText(applicationInfo.title);
       // The tag is the hand-off to TextOnClickListener, which casts it back to Intent.
       textView.setTag(applicationInfo.intent);

        return textView;
    }
    
    private Context context;
    private List<ApplicationInfo> applicationInfos;
    private TextOnClickListener textOnClickListener;
    private KidsCareApp kidsCareApp;
    private static Integer iconPixelSize;
    private RunningApplicationService runningApplicationService;
    
    private final class TextOnClickListener implements View.OnClickListener {

    	@Override
		public void onClick(View v) {
			
			TextView textView = (TextView) v;
			
			Intent intent = (Intent) textView.getTag();
			ComponentName componentName = intent.getComponent();
			
			// An app in the recently blocked set is relaunched with CLEAR_TOP and then dropped
			// from the set, so only its next launch gets that treatment. Other apps reset their
			// task if needed. The flags are distinct bits, so adding them equals OR-ing them.
			if (kidsCareApp.getRecentlyBlockedApps().contains(componentName)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
				kidsCareApp.getRecentlyBlockedApps().remove(componentName);
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}
			
			// Remember which app was launched from the grid
			kidsCareApp.setLastLaunchedApp(componentName);
			
			// With a service, the progress bar is shown and the app's intent travels as an extra,
			// with the current user's id, to a new-task ApplicationsGridViewActivity. Without a
			// service, the intent is started straight away.
			if (runningApplicationService != null) {
				runningApplicationService.displayProgressBar();
				Intent gridIntent = new Intent(context, ApplicationsGridViewActivity.class);
				gridIntent.putExtra("com.cytalin.kidscare.ApplicationsGridViewActivity.userId", kidsCareApp.getCurrentUser().getUserId());
				gridIntent.putExtra("com.cytalin.kidscare.ApplicationsGridViewActivity.windowManagerView", true);
				gridIntent.putExtra("com.cytalin.kidscare.ApplicationsGridViewActivity.launchIntent", intent);
				gridIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(gridIntent);
			} else {
				context.startActivity(intent);
			}
			
		}
    }

}
