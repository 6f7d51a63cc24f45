/*
 * Opens the welcome screen and finishes at once, so this activity never stays on the back stack.
 */
package com.garsanex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

public class ActivitySplash extends AppCompatActivity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Intent welcomeIntent = new Intent(ActivitySplash.this, ActivityWelcome.class);
    startActivity(welcomeIntent);
    finish();
  }

}
