/*
 * Lets a parent tick which launcher activities a user may run, and returns the ticked ones to the
 * caller. Loading runs in an AsyncTask behind a progress dialog. It lists every launcher entry
 * except KidsCare itself and pre-ticks the apps passed in the intent, or else those stored for the
 * user ID. Ticked entries come first, then the rest, each group in display-name order. OK builds
 * an ArrayList of App from the ticked entries as the result. Cancel finishes without setting a
 * result.
 */
package com.cytalin.kidscare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytalin.kidscare.db.App;
import com.cytalin.kidscare.db.Dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectAppsActivity extends Activity {
  /**
   * Filled by fetchApplicationInfos on the background thread, then shared by the adapter and the
   * OK handler. The OK handler assumes loading has finished.
   */
  private List<AppInfo> appInfos;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.select_apps);
    // The list is built off the UI thread. The buttons are wired straight away.
    new InitAsyncTask().execute();
    setupListeners();
  }

  private void setupListeners() {
    Button okButton=(Button)findViewById(R.id.selectAppsOk);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each App records the launcher activity's class name and its package name, matching what
        // fetchApplicationInfos compares against.
        ArrayList<App> apps=new ArrayList<App>();
        for (AppInfo appInfo : appInfos) {
          if (appInfo.isChecked()) apps.add(new App(appInfo.getName(),appInfo.getPackageName()));
        }
        Intent intent=new Intent();
        intent.putExtra("com.cytalin.kidscare.EditUserActivity.apps",apps);
        setResult(RESULT_OK,intent);
        finish();
      }
    });
    Button cancelButton=(Button)findViewById(R.id.selectAppsCancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        finish();
      }
    });
  }

  private void fetchApplicationInfos() {
    Long userId=(Long)getIntent().getExtras().get("com.cytalin.kidscare.EditUserActivity.userId");
    @SuppressWarnings("unchecked")
    List<App> userApps=(List<App>)getIntent().getExtras().get("com.cytalin.kidscare.EditUserActivity.apps");

    // An apps extra takes precedence over the database. With neither apps nor a user ID, nothing
    // is pre-ticked.
    if ((userId!=null) && (userApps==null)) {
      // No apps were passed in, so fall back to the ones stored for this user
      Dao dao=new Dao(this);
      userApps=dao.getApps(userId);
      dao.close();
    }

    appInfos=new ArrayList<AppInfo>();
    ArrayList<AppInfo> remainingInfos=new ArrayList<AppInfo>();
    PackageManager manager=this.getPackageManager();
    Intent mainIntent=new Intent(Intent.ACTION_MAIN,null);
    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    List<ResolveInfo> apps=manager.queryIntentActivities(mainIntent,0);
    // Sorts by display label so both groups come out in alphabetical order.
    Collections.sort(apps,new ResolveInfo.DisplayNameComparator(manager));

    for (int i=0,size=apps.size();i<size;i++) {
      ResolveInfo info=apps.get(i);
      String packageName=info.activityInfo.applicationInfo.packageName;
      // Excludes the app's own package from the list.
      if (!packageName.equals("com.cytalin.kidscare")) {  // Don't allow user to select kids care
        AppInfo appInfo=new AppInfo();
        appInfo.setTitle(info.loadLabel(manager));
        appInfo.setPackageName(packageName);
        appInfo.setName(info.activityInfo.name);
        appInfo.setIcon(info.activityInfo.loadIcon(manager));
        boolean addedApp=false;
        if (userApps!=null) {
          // A match needs both package and activity name. An app with two launcher activities is
          // therefore ticked per activity, not per package.
          for (App userApp : userApps) {
            if (userApp.getPackageName().equals(appInfo.getPackageName()) &&
                userApp.getName().equals(appInfo.getName())) {
              appInfo.setChecked(true);
              appInfos.add(appInfo);
              addedApp=true;
            }
          }
        }
        // Unselected apps are held back so the final list starts with the selected group.
        if (!addedApp) remainingInfos.add(appInfo); // unselected apps go after the selected ones
      }
    }
    // Then we'll stick the remaining entries into the main list!
    appInfos.addAll(remainingInfos);
  }

  private class InitAsyncTask extends AsyncTask<Void,Void,Void> {
    private ProgressDialog dialog;

    public InitAsyncTask() {
      super();
    }

    @Override
    protected void onPreExecute() {
      // Shown on the UI thread before doInBackground starts.
      dialog=ProgressDialog.show(SelectAppsActivity.this,"",
          SelectAppsActivity.this.getResources().getString(R.string.loading));
    }

    @Override
    protected Void doInBackground(Void... params) {
      fetchApplicationInfos();
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // Any exception here is swallowed, which leaves the list without an adapter.
      try {
        if (dialog.isShowing()) dialog.dismiss();
        ListView appsList=(ListView)findViewById(R.id.appsListView);
        appsList.setAdapter(new AppsArrayAdapter(SelectAppsActivity.this));
      } catch (Exception e) {
      }
    }
  }

  /**
   * Writes each tick back into its AppInfo, so OK sees the state even for rows scrolled off
   * screen.
   */
  private final class AppOnCheckedChangeListener implements CheckBox.OnCheckedChangeListener {

    private AppInfo appInfo;

    public AppOnCheckedChangeListener(AppInfo appInfo) {
      this.appInfo=appInfo;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton,boolean isChecked) {
      appInfo.setChecked(isChecked);
    }
  }

  private class AppsArrayAdapter extends ArrayAdapter<AppInfo> {
    public AppsArrayAdapter(Context context) {
      // Shares the activity's appInfos list. The resource ID 0 is unused because getView inflates
      // rows itself.
      super(context,0,appInfos);
    }

    @Override
    public View getView(int position,View convertView,ViewGroup parent) {
      AppInfo info=appInfos.get(position);
      if (convertView==null) {
        convertView=getLayoutInflater().inflate(R.layout.select_apps_row,parent,false);
      }

      ImageView image=(ImageView)convertView.findViewById(R.id.appImage);
      image.setImageDrawable(info.getIcon());
      TextView text=(TextView)convertView.findViewById(R.id.appText);
      text.setText(info.getTitle());
      CheckBox checkBox=(CheckBox)convertView.findViewById(R.id.appCheckBox);
      // The new listener must be attached before setChecked. Otherwise a recycled row's old
      // listener would copy this row's state into the previous AppInfo.
      checkBox.setOnCheckedChangeListener(new AppOnCheckedChangeListener(info));
      checkBox.setChecked(info.isChecked());
      return convertView;
    }

  }

  /**
   * Row model: title is the launcher label, name is the activity class name, and checked is the
   * tick state.
   */
  private class AppInfo {

    private CharSequence title;
    private Drawable icon;
    private String packageName;
    private String name;
    private boolean checked;

    public CharSequence getTitle() {
      return title;
    }

    public void setTitle(CharSequence title) {
      this.title=title;
    }

    public Drawable getIcon() {
      return icon;
    }

    public void setIcon(Drawable icon) {
      this.icon=icon;
    }

    public String getPackageName() {
      return packageName;
    }

    public void setPackageName(String packageName) {
      this.packageName=packageName;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name=name;
    }

    public boolean isChecked() {
      return checked;
    }

    public void setChecked(boolean checked) {
      this.checked=checked;
    }

  }


}
