package com.zenvavan.scantoweb;

import android.app.Application;

import com.zenvavan.scantoweb.billing.BillingClientLifecycle;

/** The application: it holds the one billing client of the app. */
public class ScanToWebApp extends Application {

  private BillingClientLifecycle billingClientLifecycle;

  public BillingClientLifecycle getBillingClientLifecycle() {
    if (billingClientLifecycle == null) {
      billingClientLifecycle = new BillingClientLifecycle(this);
    }
    return billingClientLifecycle;
  }
}
