/*
 * Holds no state; it opens the Play subscriptions web page for this app's package from the
 * application context.
 */
package com.zenvavan.scantoweb.billing.subscriptions.ui;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

/** The subscription screen's view model: it opens the Play Store's subscription page. */
public class BillingViewModel extends AndroidViewModel {

  public BillingViewModel(@NonNull Application application) {
    super(application);
  }

  public void openPlayStoreSubscriptions() {
    Application app = getApplication();
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
        "https://play.google.com/store/account/subscriptions?package=" + app.getPackageName()));
    // NEW_TASK is needed because the start comes from an Application context, not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    app.startActivity(intent);
  }
}
