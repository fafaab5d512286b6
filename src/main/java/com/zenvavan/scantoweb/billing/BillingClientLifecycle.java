/*
 * Connects a Play Billing client when its lifecycle owner is created and ends the connection on
 * destroy, acting as its own purchase and connection listener. Subscription purchases from the
 * first query after setup and from later purchase updates both reach purchaseUpdateEvent through
 * postValue, so observers receive them on the main thread.
 */
package com.zenvavan.scantoweb.billing;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

/**
 * Holds the app's BillingClient while its owner lives: it connects when the owner is created,
 * queries the subscription purchases once connected, and posts purchases to purchaseUpdateEvent.
 */
public class BillingClientLifecycle implements DefaultLifecycleObserver, PurchasesUpdatedListener,
    BillingClientStateListener {

  private static final String TAG = "BillingLifecycle";

  public final MutableLiveData<List<Purchase>> purchaseUpdateEvent = new MutableLiveData<>();

  private final Application app;
  private BillingClient billingClient;

  public BillingClientLifecycle(Application app) {
    this.app = app;
  }

  @Override
  public void onCreate(@NonNull LifecycleOwner owner) {
    // A new client is built on every onCreate; setup ends in onBillingSetupFinished.
    billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
    if (!billingClient.isReady()) {
      billingClient.startConnection(this);
    }
  }

  @Override
  public void onDestroy(@NonNull LifecycleOwner owner) {
    // If onCreate never ran, the client is null and nothing is ended.
    if (billingClient != null && billingClient.isReady()) {
      billingClient.endConnection();
    }
  }

  @Override
  public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
    Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      billingClient.queryPurchasesAsync(
          QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
          (result, purchases) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              purchaseUpdateEvent.postValue(purchases);
            }
          });
    }
  }

  @Override
  public void onBillingServiceDisconnected() {
    // No reconnect is tried; the client stays disconnected until the next onCreate builds a new
    // one.
    Log.d(TAG, "onBillingServiceDisconnected");
  }

  @Override
  public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
    // Cancelled or failed updates and a null list post nothing, so observers keep the last list.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      purchaseUpdateEvent.postValue(purchases);
    }
  }
}
