package com.zenvavan.scantoweb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;



import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  private Intent launch() {
    ActivityController<LaunchScreen> c = Robolectric.buildActivity(LaunchScreen.class).setup();
    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    return shadowOf(c.get()).getNextStartedActivity();
  }

  @Test
  public void newInstallOpensWelcome() {
    assertEquals(vc0_Startup.class.getName(), launch().getComponent().getClassName());
  }
}
