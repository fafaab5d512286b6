/*
 * Shows the two Play subscription products, lets the user buy one, and records the outcome in the
 * shared subscribe status through cSubscribe. onCreate builds the screen and shows any existing
 * status in the title and thank-you image: 3600 for a redemption code, 99 for a subscription. It
 * then creates the BillingClient with a purchases listener and starts the connection. Once setup
 * succeeds, getProducts queries both product IDs, and displaySkus stores each ProductDetails in a
 * field and puts its price on its button. Each click handler launches the billing flow only after
 * its field is set, and finished purchases go through handlePurchase, which acknowledges them and
 * stores 99 or 0.
 */
package com.zenvavan.scantoweb.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.billing.subscriptions.ui.BillingViewModel;
import com.zenvavan.scantoweb.data.secure.cSubscribe;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class scantowebSubscribe extends AppCompatActivity {

    /**
     * Created in onCreate; every product query, purchase query, acknowledgement and billing flow
     * on this screen goes through this single client.
     */
    private BillingClient billingClient;

    public static final String LOG_ID ="STW-" + "scantowebSubscribe";
    /**
     * Static and set in onCreate from a boolean resource; it gates the detailed logging, while
     * some Log calls in this class run regardless of it.
     */
    public static boolean bDisplayLog;

    Button btnSubscribeMonthly;
    Button btnSubscribeYearly;
    private static final String TAG = "SUBSC-BillingClientLifecycle";

    /**
     * Both stay null until displaySkus receives the matching product ID; until then the click
     * handlers return without doing anything.
     */
    ProductDetails productSTW_Monthly;
    ProductDetails productSTW_Yearly;

    /**
     * Builds a one-product billing flow for the yearly plan, using the offer token of the
     * product's first subscription offer, so the product needs at least one offer. The returned
     * BillingResult is not read; the purchase outcome comes back through purchasesUpdatedListener.
     */
    private View.OnClickListener btnYEARLY_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(bDisplayLog) {Log.i(LOG_ID, "---- btnYEARLY_OnClick");}

            // Product details not loaded yet
            if(productSTW_Yearly == null) {return;}

            ImmutableList productList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails(productSTW_Yearly)
                            // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                            // for a list of offers that are available to the user
                            .setOfferToken(productSTW_Yearly.getSubscriptionOfferDetails().get(0).getOfferToken())
                            .build()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                            productList
                    )
                    .build();

            // Launch the billing flow
            BillingResult billingResult = billingClient.launchBillingFlow(scantowebSubscribe.this, billingFlowParams);


        }
    };
    /**
     * Same steps as the yearly handler, applied to the monthly product and its first offer.
     */
    private View.OnClickListener btnMONTHLY_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if(bDisplayLog) {Log.i(LOG_ID, "---- btnMONTHLY_OnClick");}

            // Product details not loaded yet
            if(productSTW_Monthly == null) {return;}

            ImmutableList productList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails(productSTW_Monthly)
                            // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                            // for a list of offers that are available to the user
                            .setOfferToken(productSTW_Monthly.getSubscriptionOfferDetails().get(0).getOfferToken())
                            .build()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                            productList
                    )
                    .build();

            // Launch the billing flow
            BillingResult billingResult = billingClient.launchBillingFlow(scantowebSubscribe.this, billingFlowParams);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById call, which looks up views in this layout.
        setContentView(R.layout.activity_scantoweb_subscribe);

        bDisplayLog = getResources().getBoolean(R.bool.displaylog);

        TextView txtSubscribeTitle;
        txtSubscribeTitle = (TextView) findViewById(R.id.txtSubscribeTitle);
        txtSubscribeTitle.setText("Purchase Scan to Web");

        btnSubscribeMonthly = (Button) findViewById(R.id.btnMonthToMonth);
        btnSubscribeYearly = (Button) findViewById(R.id.btnYearly);
        btnSubscribeMonthly.setOnClickListener(btnMONTHLY_OnClick);
        btnSubscribeYearly.setOnClickListener(btnYEARLY_OnClick);

        findViewById(R.id.btnLearnMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://productsite.example/unlimited-use-subscription/"));
                startActivity(intent);
            }
        });

        // Note: our ViewModels here are in the same Activity scope.
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);

        findViewById(R.id.btnManageSubscriptions).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Delegates to the view model obtained just above; the subscription management
                // page is reachable even when products have not loaded.
                billingViewModel.openPlayStoreSubscriptions();
            }
        });



        WebView webView;
        webView = (WebView) findViewById(R.id.wvTC);
        // Terms come from a bundled asset file; the transparent background lets the page show over
        // the activity's own background.
        webView.loadUrl("file:///android_asset/inapplegal20180531.html");
        webView.setBackgroundColor(Color.TRANSPARENT);


        // The stored status is cast to int. 3600 means a redemption code, 99 a subscription set by
        // this activity, and either value only changes the title and shows the thank-you image.
        // The purchase buttons stay active.
        int status = (int) cSubscribe.subscribeStatus(getApplicationContext());
        if(bDisplayLog) {Log.i("BILLING", "******* CURRENT SUBSCRIBE STATUS: " + status);}
        if(status==3600) {
            TextView txtThanks;
            txtThanks = (TextView) findViewById(R.id.txtSubscribeTitle);
            txtThanks.setText("REDEMPTION CODE APPLIED");
            View imgthx = findViewById(R.id.imgThankYou);imgthx.setVisibility(View.VISIBLE);
        }
        if(status==99) {
            TextView txtThanks;
            txtThanks = (TextView) findViewById(R.id.txtSubscribeTitle);
            txtThanks.setText("SUBSCRIPTION VALID");
            View imgthx = findViewById(R.id.imgThankYou);
            imgthx.setVisibility(View.VISIBLE);
        }

        // Must be assigned before the BillingClient builder below, because setListener receives
        // the value this field holds at that moment. Purchases that are OK with a non-null list go
        // one by one to handlePurchase.
        purchasesUpdatedListener = (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                for (Purchase purchase : list) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
            } else {
                Log.i("BILLING", "OTHER:" + billingResult.getResponseCode() + " " + billingResult.toString());
                // An attempt to buy an already owned subscription is taken as proof that one is
                // active, so status 99 is stored even though no purchase passed through
                // handlePurchase.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {cSubscribe.setSubscribeStatus(99, getApplicationContext());}

            }

        };
        // The billing library requires pending purchases to be enabled on the builder before build
        // succeeds.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // The connection is asynchronous, and products are fetched only when setup reports OK.
        // Every other code is just logged, which leaves both buttons without a price and both
        // product fields null.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        getProducts();
                        break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        Log.e("BILLING", "Error: " + "ITEM_ALREADY_OWNED");
                        break;
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                        Log.e("BILLING", "Error: " + "ITEM_UNAVAILABLE");
                        break;
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        Log.e("BILLING", "Error: " + "BILLING_UNAVAILABLE");
                        break;
                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                        Log.e("BILLING", "Error: " + "SERVICE_TIMEOUT");
                        break;
                    default:

                        Log.e("BILLING", "Error: UNKNOWN: " + billingResult.getResponseCode());
                        break;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        // The callback body is empty, so subscriptions found by this query never reach
        // handlePurchase and do not change the stored status.
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

            }
        };
        //querying the purchases when creating the activity.
        billingClient.queryPurchasesAsync(                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), purchasesResponseListener);

    }

    /**
     * Asks Play for both subscription IDs in one request. The IDs must match the strings
     * displaySkus compares against; otherwise a returned product is logged as an error and not
     * attached to a button.
     */
    private void getProducts() {



                ImmutableList productList = ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("scantoweb.submonthly")
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build(),
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("scantoweb.subyearly")
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                );

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        // On OK the list goes to displaySkus. Any other code is logged, at a level
                        // that depends on the code, and then a dialog asking the user to update
                        // the Play Store app is shown, whatever the code was.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            displaySkus(list);

                        } else {
                            switch (billingResult.getResponseCode()) {
                                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                                case BillingClient.BillingResponseCode.ERROR:
                                    Log.e(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                                    break;
                                case BillingClient.BillingResponseCode.USER_CANCELED:
                                    Log.i(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                                    break;
                                // These response codes are not expected.
                                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                                default:
                                    Log.wtf(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                            }

                            //THE PLAY STORE ISNT RESPONDING OPEN A DIAOLOG TO ACKNOWLEDGE
                            AlertDialog.Builder builder = new AlertDialog.Builder(scantowebSubscribe.this);

                            builder.setTitle("Scan to Web");
                            builder.setMessage("Google Play Store app is not responding. Please update the Play Store App");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();

                        }
                    }
                });

    }

    private PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingViewModel billingViewModel;

    /**
     * Only purchases in the PURCHASED state that are not yet acknowledged are processed. Pending
     * purchases and ones already acknowledged leave the stored status unchanged.
     */
    void handlePurchase(Purchase purchase) {

        // Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The acknowledgement result picks the status: OK and ITEM_ALREADY_OWNED store 99,
                // USER_CANCELED and ITEM_NOT_OWNED store 0, and any other code leaves the status
                // as it was.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        switch (billingResult.getResponseCode()) {
                            case BillingClient.BillingResponseCode.OK: // 0
                                cSubscribe.setSubscribeStatus(99, getApplicationContext());
                                break;
                            case BillingClient.BillingResponseCode.USER_CANCELED: // 1
                                cSubscribe.setSubscribeStatus(0, getApplicationContext());
                                break;
                            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: // 7
                                cSubscribe.setSubscribeStatus(99, getApplicationContext());
                                break;
                            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: // 8
                                cSubscribe.setSubscribeStatus(0, getApplicationContext());
                                break;
                        }
                    }
                });

            }

        }
    }

    /**
     * Runs once per successful product query and matches products to buttons by ID, so the order
     * of the list does not matter.
     */
    private void displaySkus(List<ProductDetails> list) {

        for(ProductDetails product : list) {
            Log.i("BILLING_NOW", product.getProductId());

            if(bDisplayLog) {Log.i(LOG_ID, "--- ACTIVITY!! SUBSCRIBE PRODUCT: " + product.getTitle()+" "+product.getDescription()+" ");}

            // The price is the formatted price of the first pricing phase of the first offer; the
            // code needs at least one offer and one phase per product.
            String price = product.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();

            // The HTML and plain-text labels built here are only written to the log, never to the
            // screen.
            if(bDisplayLog) {
                String sku = product.getTitle().replace("(Scan to Web)", "")+ "<br/><small>";
                sku += product.getDescription()+"</small>";
                sku += "<br/><br/><h1>&emsp;&emsp;&emsp;&emsp;"+price+"</h1>";

                String skuPlainText =  product.getTitle().replace("(Scan to Web)", "")+ " " +price;

                Log.i(LOG_ID, sku + "\n" + skuPlainText);
            }

            // update btnSubscribeMonthly and btnSubscribeYearly
            if(product.getProductId().equals("scantoweb.submonthly")) {
                // The button text is this prefix plus the price. Storing the product afterwards is
                // what lets the monthly click handler launch a flow.
                String btnSubText = "MONTH TO MONTH " +price;
                btnSubscribeMonthly.setText(btnSubText);
                productSTW_Monthly = product;

            } else if(product.getProductId().equals("scantoweb.subyearly")) {
                String btnSubText = "YEARLY " +price;
                btnSubscribeYearly.setText(btnSubText);
                productSTW_Yearly = product;
            } else {
                Log.e(TAG, "Error: " + product.getProductId());
            }
        }






    }

}
