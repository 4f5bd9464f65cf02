/*
 * Runs the user settings screen. On creation it inflates the layout, registers with EventBus,
 * starts two network requests (a latest-version check and a signed user-info fetch), fills the
 * account, nickname and version text, and wires click listeners for the feedback, about, version,
 * tip, back and logout rows. The network callbacks store results in the presenter, then switch to
 * the UI thread to update the red point and the nickname view. Views are looked up through a
 * lazily built id-to-view cache. The EventBus registration in onCreate is paired with the
 * unregister in onDestroy.
 */
package com.galrenex.remotegateway.business.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.net.api.ApiCallback;
import app.net.api.ApiRequest;
import app.device.AppInfo;
import app.device.AppPrefs;
import app.device.LocaleInfo;
import app.log.FileLogger;

import com.galrenex.remotegateway.R;
import com.galrenex.remotegateway.business.ActivityStack;
import com.galrenex.remotegateway.business.BaseActivity;
import com.galrenex.remotegateway.business.MainApplication;
import com.galrenex.remotegateway.business.common.DialogBuilder;
import com.galrenex.remotegateway.business.common.DialogHelper;
import com.galrenex.remotegateway.business.common.WebViewScreen;
import com.galrenex.remotegateway.business.feedback.FeedBackScreen;
import com.galrenex.remotegateway.business.login.LoginScreen;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public final class UserSettingScreen extends BaseActivity {
   /**
    * Lazily created map from view id to the view found by findViewById; it is a raw HashMap, so
    * every read is cast by the caller.
    */
   private HashMap viewCache;

   /**
    * Static entry points called by the click listeners set up in onCreate; each one only forwards
    * to the matching private method.
    */
   public static final void onFeedbackClick(UserSettingScreen screen) {
      screen.openFeedback();
   }

   public static final void onLogoutClick(UserSettingScreen screen) {
      screen.showLogoutDialog();
   }

   public static final void onAboutClick(UserSettingScreen screen) {
      screen.openAboutPage();
   }

   public static final void onVersionClick(UserSettingScreen screen) {
      screen.showVersionDialog();
   }

   public static final void onTipClick(UserSettingScreen screen) {
      screen.showTipDialog();
   }

   private final void openFeedback() {
      Intent intent = new Intent(this, FeedBackScreen.class);
      // Started with request code 1, but onActivityResult only calls super, so the feedback result
      // is not handled here.
      this.startActivityForResult(intent, 1);
   }

   /**
    * The first button is labelled cancel and the second logout, which is why the logout work sits
    * in the cancel() callback below.
    */
   private final void showLogoutDialog() {
      (new DialogHelper(this)).showConfirmDialog(this.getString(R.string.logout_content), this.getString(R.string.cancel), this.getString(R.string.logout), new DialogBuilder.DialogListener() {
         // Pressing the cancel-labelled button runs this empty method, so nothing changes.
         @Override
         public void onConfirm() {
         }

         // the second button of this dialog is the logout action
         @Override
         public void cancel() {
            // Marks the user as logged out in the presenter before ActivityStack finishes every
            // activity and LoginScreen is started from this activity.
            UserSettingScreen.this.getPresenter().setLogin(false);
            ActivityStack.Companion.getInstanceLazy().finishAll();
            UserSettingScreen.this.startActivity(new Intent(UserSettingScreen.this, LoginScreen.class));
         }
      });
   }

   private final void openAboutPage() {
      Intent intent = new Intent(this, WebViewScreen.class);
      // The page address comes from the presenter and is passed to WebViewScreen as the "linkUrl"
      // extra, together with the title.
      intent.putExtra("linkUrl", this.getPresenter().getAboutUrl());
      intent.putExtra("title", this.getString(R.string.about_ewelink_remote));
      this.startActivity(intent);
   }

   private final void showVersionDialog() {
      // The red point's visibility is set by checkAppVersion; if that check has not finished or
      // has failed, the point keeps its layout default and this dialog follows that default.
      ImageView redPoint = (ImageView)this.getCachedView(R.id.red_point);
      // the red point is only visible when a newer version exists
      if(redPoint.getVisibility() == View.VISIBLE) {
         (new DialogHelper(this)).showMessageDialog(this.getString(R.string.app_version_dialog_title), this.getString(R.string.app_version_dialog_content), this.getString(R.string.dialog_submit_message), null);
      }

   }

   private final void showTipDialog() {
      (new DialogHelper(this)).showTipDialog();
   }

   private final void checkAppVersion() {
      // The URL is built for the current language code and no device credentials are sent;
      // onFailure is empty, so network errors leave the red point as it is.
      ApiRequest.get(ApiRequest.buildLatestVersionUrl(LocaleInfo.instance.getLanguageCode()), new ApiCallback() {
         @Override
         public void onFailure(Exception error) {
         }

         @Override
         public void onSuccess(JSONObject response) {
            try {
               FileLogger.warn("UserSettingScreen", "version resp:" + response);
               String version;
               JSONObject data;
               JSONObject latestVersion;
               // Any missing level (response, "data" or "latestVersion") leaves version null,
               // which leads to the throw below.
               if(response != null && (data = response.optJSONObject("data")) != null && (latestVersion = data.optJSONObject("latestVersion")) != null) {
                  version = latestVersion.optString("version");
               } else {
                  version = null;
               }

               FileLogger.warn("UserSettingScreen", "version:" + version);
               AppInfo appInfo = AppInfo.instance;
               if(version != null) {
                  // Compares the server version with the installed version name; only a result of
                  // exactly 1 sets needUpgrade, so any other result hides the point.
                  int result = appInfo.compareVersions(version, appInfo.getVersionName(UserSettingScreen.this));
                  boolean needUpgrade;
                  if(result == 1) {
                     needUpgrade = true;
                  } else {
                     needUpgrade = false;
                  }

                  FileLogger.warn("UserSettingScreen", "needUpgrade:" + needUpgrade);
                  // The view change is posted to the UI thread because this callback is not
                  // assumed to run there.
                  UserSettingScreen.this.runOnUiThread(new Runnable() {
                     @Override
                     public final void run() {
                        ImageView redPoint = (ImageView)UserSettingScreen.this.getCachedView(R.id.red_point);
                        int visibility;
                        // GONE rather than INVISIBLE, so hiding the point also frees
                        // its space.
                        if(needUpgrade) {
                           visibility = View.VISIBLE;
                        } else {
                           visibility = View.GONE;
                        }

                        redPoint.setVisibility(visibility);
                     }
                  });
                  // Returning here skips the throw that is meant for the null-version case.
                  return;
               }

               // a missing version is reported like any other failure below
               throw new NullPointerException();
            } catch (Exception error) {
               // Every exception, including the one thrown for a missing version, is only printed,
               // and the red point keeps its current state.
               error.printStackTrace();
            }
         }
      });
   }

   private final void loadUserInfo() {
      // A signed GET of /v2/d/user on the presenter's region, authenticated with the stored device
      // id and device key.
      ApiRequest.getSigned(ApiRequest.buildApiUrl(this.getPresenter().getRegion(), "/v2/d/user"), this.getPresenter().getDeviceid(), this.getPresenter().getDeviceKey(), new ApiCallback() {
         @Override
         public void onFailure(Exception error) {
            FileLogger.info("UserSettingScreen", "query user info fail " + error.getMessage());
         }

         @Override
         public void onSuccess(JSONObject response) {
            JSONObject owner = null;
            JSONObject data;
            if(response != null && (data = response.optJSONObject("data")) != null) {
               owner = data.optJSONObject("owner");
            }

            if(owner != null) {
               // optInt yields 0 when the key is absent, so a missing level falls into the last
               // branch; for example 10 maps to "free", 20 to "advanced", and 0 or 30 to
               // "professional".
               int accountLevel = owner.optInt("accountLevel");
               String levelName;
               if(accountLevel == 10) {
                  levelName = "free";
               } else if(accountLevel == 20) {
                  levelName = "advanced";
               } else {
                  levelName = "professional";
               }

               UserSettingScreen.this.getPresenter().setAccountLevel(levelName);
               // optLong yields 0 when "levelExpiredAt" is absent, and that 0 is stored.
               UserSettingScreen.this.getPresenter().setLevelExpiredAt(owner.optLong("levelExpiredAt"));
               AppPrefs prefs = UserSettingScreen.this.getPresenter();
               String nickName;
               // has() checks only that the key exists, so a present nickname is stored whatever
               // its value; the "eWeLink" fallback applies only when the key is absent.
               if(owner.has("nickname")) {
                  nickName = owner.optString("nickname");
               } else {
                  nickName = "eWeLink";
               }

               prefs.setNickName(nickName);
               // The presenter is written on the callback thread, and the UI thread then reads the
               // nickname back from it, not from the local variable.
               UserSettingScreen.this.runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                     TextView nickNameView = (TextView)UserSettingScreen.this.getCachedView(R.id.nick_name);
                     nickNameView.setText(UserSettingScreen.this.getPresenter().getNickName());
                  }
               });
            }
         }
      });
   }

   /**
    * Returns the cached view for an id, calling findViewById on a miss. A null result is stored,
    * but a stored null reads as a miss, so the lookup repeats on the next call.
    */
   public View getCachedView(int id) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(Integer.valueOf(id));
      if(view == null) {
         view = this.findViewById(id);
         this.viewCache.put(Integer.valueOf(id), view);
      }

      return view;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must come before any getCachedView call, since findViewById only finds views once the
      // layout is inflated.
      this.setContentView(R.layout.user_setting_layout);
      // Needed for onEvent to receive String posts; it is undone in onDestroy.
      EventBus.getDefault().register(this);
      // Both requests start before the text is filled in, so their UI-thread updates can overwrite
      // what is set below.
      this.checkAppVersion();
      this.loadUserInfo();
      TextView textView = (TextView)this.getCachedView(R.id.user_account);
      textView.setText(this.getPresenter().getUserAccount());
      textView = (TextView)this.getCachedView(R.id.nick_name);
      // Shows the nickname stored earlier until loadUserInfo replaces it with the server value.
      textView.setText(this.getPresenter().getNickName());
      textView = (TextView)this.getCachedView(R.id.app_version_text);
      // The installed version name is shown with a "V" prefix.
      textView.setText("V" + AppInfo.instance.getVersionName(this));
      ((LinearLayout)this.getCachedView(R.id.feedback_layout)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            UserSettingScreen.onFeedbackClick(UserSettingScreen.this);
         }
      });
      ((LinearLayout)this.getCachedView(R.id.about_layout)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            UserSettingScreen.onAboutClick(UserSettingScreen.this);
         }
      });
      ((LinearLayout)this.getCachedView(R.id.version_layout)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            UserSettingScreen.onVersionClick(UserSettingScreen.this);
         }
      });
      ((LinearLayout)this.getCachedView(R.id.tip_layout)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            UserSettingScreen.onTipClick(UserSettingScreen.this);
         }
      });
      ((ImageView)this.getCachedView(R.id.back_button)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Back only finishes this activity; it makes no network call and changes no
            // preference.
            UserSettingScreen.this.finish();
         }
      });
      ((LinearLayout)this.getCachedView(R.id.logout_layout)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            UserSettingScreen.onLogoutClick(UserSettingScreen.this);
         }
      });
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Pairs with the register in onCreate, so the finished activity no longer receives events.
      EventBus.getDefault().unregister(this);
   }

   @Subscribe
   public final void onEvent(String message) {
      FileLogger.info("UserSettingScreen", "onEvent message :" + message);
      // Only "SessionExpired" is acted on; any other message is just logged. In the background the
      // expiry is only flagged, while in the foreground the dialog is shown at once.
      if("SessionExpired".equals(message)) {
         if(!MainApplication.Companion.isForeground()) {
            this.setSessionExpired(true);
         } else {
            this.showSessionExpireDialog();
         }
      }

   }
}
