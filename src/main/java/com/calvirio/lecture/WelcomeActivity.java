/*
 * Shows a welcome screen whose activate button and tutorial link share one click listener.
 * Activation finishes with RESULT_OK only while the network is available and shows an error popup
 * otherwise. The tutorial opens in WebViewActivity from Ice Cream Sandwich on, or in an external
 * browser on earlier versions. Launching with WITH_REDIRECTION_TO_SIGNIN true finishes at once
 * with RESULT_OK, and back cancels and kills the process.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.utils.CommonFunction;

public class WelcomeActivity extends Activity
{
  public static final String WITH_REDIRECTION_TO_SIGNIN = "WITH_REDIRECTION_TO_SIGNIN";

  private Button activateButton;
  private TextView websiteLink;

  private final View.OnClickListener onActivateClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      switch (v.getId())
      {
        case R.id.welcome_textview_9:
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Intent i = new Intent(WelcomeActivity.this.getApplicationContext(), WebViewActivity.class);
            // The ordinal is mapped back through PageToLoad.values() in WebViewActivity.onResume.
            // SHOW_BACK makes displayTutorial show its cancel button.
            i.putExtra("WEB_VIEW_PAGE", WebViewActivity.PageToLoad.TUTORIAL.ordinal());
            i.putExtra("SHOW_BACK", true);
            startActivity(i);
          } else{
            Uri uriUrl = Uri.parse(getString(R.string.URL_TUTORIAL));
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
          }
          break;
        case R.id.welcome_activate_button:
          if (CommonFunction.IsNetworkAvailable(WelcomeActivity.this))
          {
            setResult(RESULT_OK, getIntent());
            WelcomeActivity.this.finish();
          }
          else
          {
            // Click handlers already run on the UI thread, so runOnUiThread runs this immediately.
            WelcomeActivity.this.runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                PopupManager.getInstance().showErrorPopup(WelcomeActivity.this, getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TITLE), getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT), getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_ACTION));
              }
            });
          }
          break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.view_welcome);

    initContent();

    super.onCreate(savedInstanceState);

    ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
    CommonFunction.setFont(root);
    // Finishes right after setup when redirection to sign-in is requested, so the screen is
    // skipped with RESULT_OK.
    if(getIntent().getBooleanExtra(WITH_REDIRECTION_TO_SIGNIN, false))
    {
      setResult(RESULT_OK, getIntent());
      finish();
    }
  }

  private void initContent()
  {
    this.activateButton = (Button) findViewById(R.id.welcome_activate_button);
    this.activateButton.setOnClickListener(this.onActivateClickListener);
    this.websiteLink = (TextView) findViewById(R.id.welcome_textview_9);
    this.websiteLink.setOnClickListener(this.onActivateClickListener);
  }

  @Override
  public void onBackPressed()
  {
    setResult(RESULT_CANCELED, getIntent());
    finish();
    // The process is killed right after finish, ending every activity in it.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  @Override
  public void finish() {
    super.finish();
  }
}
