/*
 * Runs a foreground service that keeps a child inside the apps chosen for one user. Each start
 * command carries a User and a list of App objects. For a new or changed user, the service posts a
 * notification, goes foreground and starts a MonitorThread that polls the top task every 150 ms.
 * If a disallowed package is on top, the thread launches ApplicationsGridViewActivity. If a
 * home-screen package is on top, or the user's timer has run out, it posts work to the main thread
 * to attach a full-screen WindowManager overlay, then waits until removeWindowManagerView notifies
 * it. The add and remove helpers share the four view fields and their "added" flags, and are only
 * called on the main thread.
 */
package com.cytalin.kidscare;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.cytalin.kidscare.db.App;
import com.cytalin.kidscare.db.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * This is the core service for running KidsCare.  Note that a new thread runs
 * with the service that polls the active activity and is responsible
 * for actually stopping applications (so that our parent activities can be
 * automatically fired).
 */
public class RunningApplicationService extends Service {
  /**
   * Intent extra key for the User. onStartCommand reads its ID and the monitor thread reads its
   * timer.
   */
  public static final String USER="com.cytalin.kidscare.RunningApplicationService.user";
  /**
   * Intent extra key for the ArrayList of App entries whose packages the monitor thread allows.
   */
  public static final String APPS="com.cytalin.kidscare.RunningApplicationService.Apps";

  /**
   * Static, so any instance reaches the running loop. The thread waits on its own monitor, and
   * removeWindowManagerView notifies that same object.
   */
  private static Thread monitorThread=null;
  /**
   * Null until the first start command and reset by cleanUpService, so the next start command
   * redoes the full setup.
   */
  private Long userId;
  /**
   * Each flag records whether its view is currently attached, so a view is added at most once and
   * removed only while attached.
   */
  private boolean homeViewAdded;
  private boolean timerViewAdded;
  private boolean progressBarAdded;
  private boolean toastViewAdded;
  /**
   * Overlay views are inflated lazily on first use and then reused.
   */
  private View homeView;
  private View timerView;
  private View progressBar;
  private View toastView;
  /**
   * Set in onStartCommand. The add and remove helpers assume a start command has already run.
   */
  private WindowManager wm;

  /**
   * Handed to clients in onBind so they can reach this instance through getService.
   */
  private final IBinder binder= new RunningApplicationBinder();

  public RunningApplicationService() {
    super();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /**
   * Detaches all four overlays and wakes the monitor thread, which is blocked in wait() after
   * showing the home or timer overlay, so it resumes polling.
   */
  public void removeWindowManagerView() {
    /* This has to be run on the main thread, and not from within the Monitor Thread */
    this.removeHomeView();
    this.removeTimerView();
    this.removeProgressBar();
    this.removeToastView();
    // notify() must be called while holding the lock of the object the thread waits on, which is
    // the thread itself.
    if (monitorThread!=null) synchronized (monitorThread) {
      monitorThread.notify();
    }
  }

  /**
   * Drops foreground status and its notification. Interrupting the monitor makes its loop exit at
   * the next sleep, wait or loop check.
   */
  public void cleanUpService() {
    stopForeground(true);
    try {
      if (monitorThread != null) monitorThread.interrupt();
    } catch (Exception e) {
    }
    userId=null;
  }

  private void removeHomeView() {
    if (homeViewAdded) {
      wm.removeView(homeView);
      homeViewAdded=false;
    }
  }

  private void removeTimerView() {
    if (timerViewAdded) {
      wm.removeView(timerView);
      timerViewAdded=false;
    }
  }

  private void removeProgressBar() {
    if (progressBarAdded) {
      wm.removeView(progressBar);
      progressBarAdded=false;
    }
  }

  private void removeToastView() {
    if (toastViewAdded) {
      wm.removeView(toastView);
      toastViewAdded=false;
    }
  }

  /**
   * A small, centered overlay showing the launching layout while the larger overlays are swapped.
   */
  private void addProgressBar() {
    if (!progressBarAdded) {
      WindowManager.LayoutParams params=new WindowManager.LayoutParams(
          WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
          WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
          PixelFormat.TRANSLUCENT);
      params.gravity=Gravity.CENTER;
      wm.addView(progressBar,params);
      progressBarAdded=true;
    }
  }

  /**
   * A full-screen opaque overlay that covers the launcher. It uses the orientation sampled by the
   * monitor thread.
   */
  private void addHomeView(int orientation) {
    if (!homeViewAdded) {
      WindowManager.LayoutParams params=new WindowManager.LayoutParams(
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
          WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
          PixelFormat.OPAQUE);
      params.screenOrientation=orientation;
      params.gravity=Gravity.BOTTOM;
      wm.addView(homeView,params);
      homeViewAdded=true;
    }
  }

  /**
   * Same window setup as the home overlay, but holding the timer view.
   */
  private void addTimerView(int orientation) {
    if (!timerViewAdded) {
      WindowManager.LayoutParams params=new WindowManager.LayoutParams(
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
          WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
          PixelFormat.OPAQUE);
      params.screenOrientation=orientation;
      params.gravity=Gravity.BOTTOM;
      wm.addView(timerView,params);
      timerViewAdded=true;
    }
  }

  /**
   * Shows the back-key message as a non-focusable system overlay so it does not take input from
   * the home grid.
   */
  public void addToastView() {
    if (!toastViewAdded) {
      WindowManager.LayoutParams params=new WindowManager.LayoutParams(
          WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          PixelFormat.TRANSLUCENT);
      params.gravity=Gravity.CENTER;
      if (toastView==null) {
        // The Toast is never shown. It only supplies its ready-styled view, which is kept for
        // later calls.
        Toast toast=Toast.makeText(this,R.string.back_message_home,Toast.LENGTH_SHORT);
        toastView=toast.getView();
      }
      wm.addView(toastView,params);
      toastViewAdded=true;
    }
  }

  @Override
  public void onCreate() {
  }

  @Override
  public void onDestroy() {
    cleanUpService();
  }

  /**
   * Removes any back-key message first, then attaches the progress overlay, inflating it once.
   */
  public void displayProgressBar() {
    this.removeToastView();
    if (progressBar==null) {
      LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      progressBar=inflater.inflate(R.layout.launching_app,null);
    }
    this.addProgressBar();
  }

  @Override
  public int onStartCommand(Intent intent,int flags,int startId) {
    int retValue= Service.START_STICKY;
    // A sticky restart after the process was killed brings no intent, so there is no user to set up.
    if (intent==null) return retValue;
    /* if the user ID is unchanged from what we had previously, just short-circuit -- we don't need
     * any updating here
     */
    Long newUserId=((User)intent.getExtras().get(USER)).getUserId();
    // Setup runs only for a first or different user. A repeat start with the same user returns at
    // once and leaves the current monitor running.
    if ((userId==null)||(!userId.equals(newUserId))) {
      userId=newUserId;
      wm=(WindowManager)this.getSystemService(WINDOW_SERVICE);

      Random generator=new Random();
      // A random ID used only for this startForeground call.
      int notificationId=generator.nextInt();
      Intent gridViewIntent=new Intent(this,ApplicationsGridViewActivity.class);
      gridViewIntent.putExtra("com.cytalin.kidscare.ApplicationsGridViewActivity.userId",userId);
      // Tapping the notification reopens the grid for this user. FLAG_UPDATE_CURRENT replaces the
      // extras of an existing pending intent with request code 0, so the newest user ID wins.
      PendingIntent pendIntent=PendingIntent.getActivity(this,0,gridViewIntent,PendingIntent.FLAG_UPDATE_CURRENT);
      Notification notice=new Notification(R.drawable.ic_launcher,"KidsCare",System.currentTimeMillis());
      notice.setLatestEventInfo(this,"KidsCare","KidsCare",pendIntent);
      // FLAG_NO_CLEAR keeps "clear all" from removing the notification while the service runs.
      notice.flags|=Notification.FLAG_NO_CLEAR;
      startForeground(notificationId,notice);
      startMonitorThread(intent);
    }
    return retValue;
  }

  /**
   * Interrupts any earlier monitor before replacing it, so only the newest thread keeps polling.
   * Both extras come from the same start intent.
   */
  private void startMonitorThread(Intent intent) {
    if (monitorThread!=null) monitorThread.interrupt();
    User user=((User)intent.getExtras().get(USER));
    @SuppressWarnings("unchecked")
    ArrayList<App> apps=(ArrayList<App>)(intent.getExtras().get(APPS));
    monitorThread=new MonitorThread(apps,user);
    monitorThread.start();
  }

  /**
   * Called from the monitor thread. The main looper runs the two posts in order: first the
   * progress overlay, then the timer overlay, with home, toast and progress removed so only the
   * timer view stays.
   */
  public void displayTimerError(final int orientation) {
    Handler handler=new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        RunningApplicationService.this.displayProgressBar();
      }
    });
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Inflated once. Its exit button starts the exit flow with timer set to true.
        if (timerView==null) {
          LayoutInflater inflater=(LayoutInflater)RunningApplicationService.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          timerView=inflater.inflate(R.layout.timer_view,null);
          Button exitButton=(Button)timerView.findViewById(R.id.timerExitButton);
          exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              RunningApplicationService.this.exitKidsCare(true);
            }
          });
        }
        RunningApplicationService.this.addTimerView(orientation);
        RunningApplicationService.this.removeHomeView();
        RunningApplicationService.this.removeToastView();
        RunningApplicationService.this.removeProgressBar();
      }
    });
  }

  /**
   * Shows the progress overlay, then opens the grid activity in a new task with the user ID and
   * exit extras. The timer value is true from the timer overlay's button and false from the home
   * overlay's button.
   */
  private void exitKidsCare(boolean timer) {
    this.displayProgressBar();
    Intent exitIntent=new Intent(RunningApplicationService.this,ApplicationsGridViewActivity.class);
    exitIntent.putExtra("com.cytalin.kidscare.ApplicationsGridViewActivity.userId",userId);
    exitIntent.putExtra("com.cytalin.kidscare.ApplicationsGridViewActivity.windowManagerView",true);
    exitIntent.putExtra("com.cytalin.kidscare.ApplicationsGridViewActivity.exit",true);
    exitIntent.putExtra("com.cytalin.kidscare.ApplicationsGridViewActivity.timer",timer);
    exitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // Needed to start an activity from a service
    this.startActivity(exitIntent);
  }


  /**
   * Returns the outer service object, so this binder is only useful to clients running in the same
   * process.
   */
  public class RunningApplicationBinder extends Binder {
    RunningApplicationService getService() {
      return RunningApplicationService.this;
    }
  }

  /**
   * Background loop that classifies the top package as home, timed out, disallowed or allowed.
   */
  private class MonitorThread extends Thread {

    /**
     * The service's own package is always allowed, so its activities are never treated as blocked.
     */
    private static final String KIDSCARE_PACKAGE="com.cytalin.kidscare";
    private static final String ANDROID_PHONE="com.android.phone";
    private HashSet<String> packages;
    /**
     * Packages that answer the HOME intent. Landing on one of these shows the home overlay instead
     * of the real launcher.
     */
    private HashSet<String> homePackages;
    private User user;
    /**
     * Absolute wall-clock deadline in ms. It stays 0 when the user has no timer, which disables
     * the timeout branch.
     */
    private long timeout;
    private ActivityManager activityManager;

    public MonitorThread(ArrayList<App> apps,User user) {
      super();
      homePackages=new HashSet<String>();
      packages=new HashSet<String>();
        /* Always need to add my own package name! */
      packages.add(KIDSCARE_PACKAGE);

      // Minutes to ms: a timer of 30 gives now + 30*60*1000 = now + 1,800,000.
      if (user.getTimer()>0) {
        this.timeout=(System.currentTimeMillis()+(user.getTimer()*60*1000));
      }

      boolean hasAndroidPhone=false;
      /* Check to see if global call is enabled */
      try {
        // A stored preference can allow incoming calls for every user. Any failure reading it
        // leaves the phone package out.
        hasAndroidPhone=getSharedPreferences("pcPreferences",Context.MODE_PRIVATE).getBoolean("pcAllowIncomingCalls",false);
        if (hasAndroidPhone) packages.add(ANDROID_PHONE);
      } catch (Exception e) {
      }

      for (App app : apps) {
        packages.add(app.getPackageName());
        // When not allowed globally, the phone package is added if some chosen app requests
        // CALL_PHONE or CALL_PRIVILEGED. Lookup errors, including an app with no requested
        // permissions, are swallowed for that app.
        if (!hasAndroidPhone) {
          /* Need to add android.phone (which is a privileged app) to the list of packages
           * to allow that activity to be accessed.
           */
          try {
            PackageInfo pi=getPackageManager().getPackageInfo(app.getPackageName(),PackageManager.GET_PERMISSIONS);
            String[] permissions=pi.requestedPermissions;
            for (int j=0;j<permissions.length;j++) {
              if (permissions[j].equals("android.permission.CALL_PHONE") ||
                  permissions[j].equals("android.permission.CALL_PRIVILEGED")) {
                packages.add(ANDROID_PHONE);
                break;
              }
            }
          } catch (Exception e) {
            /* No need to do anything here! */
          }
        }
      }

      this.user=user;
      activityManager=(ActivityManager)getSystemService(ACTIVITY_SERVICE);
      PackageManager packageManager=getPackageManager();
      Intent defaultHomeIntent=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
      // Collects launcher packages. Without this, pressing Home would reach the real launcher,
      // because it is not in the allowed set.
      List<ResolveInfo> resolveInfos=packageManager.queryIntentActivities(defaultHomeIntent,PackageManager.MATCH_DEFAULT_ONLY);
      if (resolveInfos==null || resolveInfos.size()==0) {
        /* Retry without the default-only restriction when no home apps were found */
        resolveInfos=packageManager.queryIntentActivities(defaultHomeIntent,0);
      }
      if (resolveInfos!=null) {
        for (ResolveInfo resolveInfo : resolveInfos) {
          homePackages.add(resolveInfo.activityInfo.packageName);
        }
      }
    }

    @Override
    public void run() {
      boolean sentTimeout=false;
      Configuration configuration=Resources.getSystem().getConfiguration();
      int orientation=configuration.orientation;

      // Checks the home branch before the allowed set, so a package that is both a launcher and
      // allowed still gets the home overlay.
      while (!this.isInterrupted()) {
        @SuppressWarnings("deprecation")
        String packageName=activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
        // On a launcher, shows the timer overlay if time already ran out, otherwise the home grid.
        // It then blocks until notified or interrupted.
        if (homePackages.contains(packageName)) {
          if (sentTimeout) {
            displayTimerError(orientation);
          } else {
            handleHomeButton(orientation);
          }

          try {
            synchronized (this) {
              wait();
            }
          } catch (InterruptedException e) {
            break;  // out of while loop
          }
        } else if ((timeout>0)&&(!sentTimeout)&&(System.currentTimeMillis()>timeout) ||
            (sentTimeout&&!KIDSCARE_PACKAGE.equals(packageName))) {
          sentTimeout=true;
          displayTimerError(orientation);
          try {
            synchronized (this) {
              wait(); // we make the timer error sticky until I'm pulled back into focus
            }
          } catch (InterruptedException e) {
            break;
          }
        } else if (!packages.contains(packageName)) {
          // Should fire up the Activity . . .
          Intent intent=new Intent(getBaseContext(),ApplicationsGridViewActivity.class);
          intent.putExtra("com.cytalin.kidscare.ApplicationsGridViewActivity.userId",user.getUserId());
          intent.putExtra("com.cytalin.kidscare.ApplicationsGridViewActivity.blockedPackage",packageName);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // Needed to allow call from outside application
          startActivity(intent);
          try {
            Thread.sleep(300);  // Give it time for our new dialog to start . . .
          } catch (InterruptedException e) {
            break;
          }
        }
        // Re-reads orientation so the next overlay matches the current rotation.
        orientation=configuration.orientation;
        try {
          Thread.sleep(150);
        } catch (InterruptedException e) {
          break;
        }
      }
    }

    /**
     * Same two-step posting as displayTimerError: first the progress overlay, then the home
     * overlay with the others removed.
     */
    private void handleHomeButton(final int orientation) {
      Handler handler=new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        @Override
        public void run() {
          RunningApplicationService.this.displayProgressBar();
        }
      });
      handler.post(new Runnable() {
        @Override
        public void run() {
          if (RunningApplicationService.this.homeView==null) {
            this.createHomeView();
          }
          RunningApplicationService.this.addHomeView(orientation);
          RunningApplicationService.this.removeToastView();
          RunningApplicationService.this.removeProgressBar();
        }

        // Builds the home grid over the service's app adapter. The key listener consumes Back and
        // shows the message instead. Other keys pass through, and any key press first clears a
        // visible message.
        private void createHomeView() {
          LayoutInflater inflater=(LayoutInflater)RunningApplicationService.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          homeView=inflater.inflate(R.layout.home_view,null);
          GridView homeGridView=(GridView)homeView.findViewById(R.id.homeGridview);
          homeGridView.setAdapter(new ApplicationImageAdapter(getBaseContext(),(KidsCareApp)getApplication(),
              RunningApplicationService.this));
          homeGridView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view,int keyCode,KeyEvent event) {
              boolean keyProcessed=false;
              if (event.getAction()==KeyEvent.ACTION_DOWN) {
                RunningApplicationService.this.removeToastView();
                switch (keyCode) {
                  case KeyEvent.KEYCODE_BACK:
                    keyProcessed=true;
                    RunningApplicationService.this.addToastView();
                    break;
                }
              }
              return keyProcessed;
            }
          });
          Button exitButton=(Button)homeView.findViewById(R.id.fakeMenuExitButton);
          exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Exit from the home overlay passes timer false, unlike the timer overlay's button.
              RunningApplicationService.this.exitKidsCare(false);
            }
          });
        }
      });
    }
  }

}
