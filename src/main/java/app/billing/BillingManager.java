/*
 * Keeps one process-wide billing-client connection for an Android activity and routes its
 * asynchronous results into shared app state and into caller handlers. getInstance builds the
 * instance and connects. onBillingSetupFinished then clears and refills the static
 * productDetailsMap. It queries the subscription product only when subscriptions are supported,
 * and always queries the one-time chart products. The launch methods look products up in that map,
 * so they do nothing until those queries have returned. Purchase results arrive in
 * purchaseListener and go as a Bundle to the Handler from the latest launch call, while transient
 * failures all funnel into scheduleRetry, which reconnects with a growing delay against one shared
 * static counter.
 */
package app.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;
import com.google.common.collect.ImmutableList;

import app.chart2.AppUtils;
import app.model.AstroConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Singleton wrapper around the billing client
public class BillingManager implements BillingClientStateListener
{

    /**
     * Shared by every scheduleRetry call to run retryInitialization on the main looper after a
     * delay.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cache from product id to details. handleSubscriptionDetails and handleChartDetails fill it,
     * and both launch methods read it. It is emptied at the start of every setup callback, whether
     * the setup succeeded or not.
     */
    public static final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    private static volatile BillingManager instance = null;
    private final Activity activity;
    /**
     * Receives purchase results. Each launch call replaces it, so only the latest caller hears
     * about a purchase update; while it is null, updates are only logged.
     */
    private Handler resultHandler;
    private BillingClient billingClient;
    /**
     * Counts scheduled reconnects; its value sets the next delay in seconds and stops posting
     * after ten. The constructor, getInstance (when the client isn't ready) and a successful setup
     * each reset it to zero.
     */
    private static int retryCount;
    /**
     * Asks for the single subscription product; its base plans carry the monthly and yearly prices
     * read in handleSubscriptionDetails.
     */
    QueryProductDetailsParams subsQuery = QueryProductDetailsParams.newBuilder().setProductList(
            ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("timepassages_pro")
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build())).build();
    /**
     * Asks for all seven one-time chart products at once, so handleChartDetails receives them in
     * one list.
     */
    QueryProductDetailsParams chartQuery = QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.of(
            QueryProductDetailsParams.Product.newBuilder().setProductId("com.calranex.timepassages.birth_chart.1").setProductType(BillingClient.ProductType.INAPP).build(),
            QueryProductDetailsParams.Product.newBuilder().setProductId("com.calranex.timepassages.transits_chart.1").setProductType(BillingClient.ProductType.INAPP).build(),
            QueryProductDetailsParams.Product.newBuilder().setProductId("com.calranex.timepassages.secondary_progressions.1").setProductType(BillingClient.ProductType.INAPP).build(),
            QueryProductDetailsParams.Product.newBuilder().setProductId("com.calranex.timepassages.solar_arc_chart.1").setProductType(BillingClient.ProductType.INAPP).build(),
            QueryProductDetailsParams.Product.newBuilder().setProductId("com.calranex.timepassages.solar_return_chart.1").setProductType(BillingClient.ProductType.INAPP).build(),
            QueryProductDetailsParams.Product.newBuilder().setProductId("com.calranex.timepassages.comparison_chart.1").setProductType(BillingClient.ProductType.INAPP).build(),
            QueryProductDetailsParams.Product.newBuilder().setProductId("com.calranex.timepassages.composite_chart.1").setProductType(BillingClient.ProductType.INAPP).build()
    )).build();

    /**
     * Only getInstance calls this; the activity is kept for building the client, launching flows,
     * reading resources and logging.
     */
    private BillingManager(Activity activity1)
    {
        this.activity = activity1;
        retryCount = 0;
    }

    /**
     * Called by the client with the outcome of a flow started by launchBillingFlow or
     * launchProBillingFlow. Results other than OK or user cancel are logged. Then, if a handler is
     * set, it receives a Message whose Bundle always holds purchaseResponseCode. Only when exactly
     * one purchase came back does the Bundle also hold that purchase's product, order id, token
     * and package name; with zero or several purchases the receiver sees just the code. Exceptions
     * are caught and logged so they stay inside this callback.
     */
    private final PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult,List purchases)
        {
            try
            {
                int responseCode = billingResult.getResponseCode();
                if(responseCode != BillingClient.BillingResponseCode.OK && responseCode != BillingClient.BillingResponseCode.USER_CANCELED)
                {
                    if(purchases != null && purchases.size() == 1)
                    {
                        Purchase purchase = (Purchase) purchases.get(0);
                        // Only the first product of the purchase is reported.
                        String skuName = (String) purchase.getProducts().get(0);
                        AppUtils.logError(activity, "TPBillingClient", "onPurchasesUpdated response code:" + responseCode +", message:"+ billingResult.getDebugMessage(),
                                "for product:" + skuName, null);
                    } else
                    {
                        AppUtils.logError(activity, "TPBillingClient", "onPurchasesUpdated response code:" + responseCode + ", message:"+billingResult.getDebugMessage(),
                                "for an unreported product", null);
                    }
                }
                if(resultHandler != null)
                {
                    Bundle params = new Bundle();
                    params.putInt("purchaseResponseCode", responseCode);
                    if(purchases != null && purchases.size() == 1)
                    {
                        Purchase purchase = (Purchase) purchases.get(0);
                        params.putString("purchaseOrderSkuName", (String) purchase.getProducts().get(0));
                        params.putString("purchaseOrderId", purchase.getOrderId());
                        params.putString("purchaseOrderToken", purchase.getPurchaseToken());
                        params.putString("purchaseOrderPackageName", purchase.getPackageName());
                    }

                    // Message.obtain reuses a pooled message; sendMessage queues it on the
                    // handler's own looper, so the receiver runs on that handler's thread.
                    Message message = Message.obtain();
                    message.setData(params);
                    resultHandler.sendMessage(message);
                }
            } catch(Exception ex)
            {
                AppUtils.logError(activity, "TPBillingClient", "onPurchasesUpdated", "Exception:" + AppUtils.stackTraceToString(ex), null);
            }

        }
    };

    /**
     * Result of querySubscriptionDetails. Connection-type failures schedule a reconnect, cancel
     * and already-owned are ignored, an unsupported feature shows a toast, and any other code is
     * logged. On OK each product is cached by id, replacing an older entry. Then every pricing
     * phase of every base plan is walked, and a base plan matching the monthly or yearly id writes
     * that phase's formatted price into SharedData. When a plan has several phases, each phase
     * overwrites the price, so the last phase in the list is what remains.
     */
    private void handleSubscriptionDetails(BillingResult billingResult,List productDetailsList)
    {
        int responseCode = billingResult.getResponseCode();
        String errorMsg = billingResult.getDebugMessage();
        switch(responseCode)
        {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                scheduleRetry();
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                AppUtils.showToast(activity.getResources().getString(R.string.business_restriction_message));
                break;
            case BillingClient.BillingResponseCode.OK:
                for(Object productDetails : productDetailsList) {
                    String productId = ((ProductDetails) productDetails).getProductId();
                    productDetailsMap.remove(productId);
                    productDetailsMap.put(productId, (ProductDetails) productDetails);
                    SharedData data = SharedData.getInstance();
                    List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = ((ProductDetails) productDetails).getSubscriptionOfferDetails();
                    if(offerDetailsList != null)
                    {
                        for(Object offerDetails : offerDetailsList)
                        {
                            ProductDetails.SubscriptionOfferDetails offer = (ProductDetails.SubscriptionOfferDetails) offerDetails;
                            String basePlanId = offer.getBasePlanId();
                            for(Object phase : offer.getPricingPhases().getPricingPhaseList())
                            {
                                ProductDetails.PricingPhase pricingPhase = (ProductDetails.PricingPhase) phase;
                                String price = pricingPhase.getFormattedPrice();
                                if(basePlanId.equals(AstroConstants.proMonthlySku))
                                {
                                    data.monthlySubscriptionPrice = price;
                                    AstroConstants.currentSubscription = AstroConstants.proMonthlySku;
                                }
                                else if(basePlanId.equals(AstroConstants.proYearlySku))
                                {
                                    data.yearlySubscriptionPrice = price;

                                    AstroConstants.currentPlanLabel = AstroConstants.proYearlySku;
                                }
                            }
                        }
                    }
                }
                break;
            default:
                AppUtils.logError(activity, "TPBillingClient", "querySubscriptionDetails response code:" + responseCode + " - message:" + errorMsg, "for productDetailsList:" + productDetailsList, null);
                break;
        }
    }

    /**
     * The first call creates the instance with the given activity and starts connecting; later
     * calls ignore their activity argument and return the same instance.
     */
    public static BillingManager getInstance(Activity activity)
    {
        if(instance == null)
        {
            synchronized(BillingManager.class)
            {
                // connect runs right after construction inside the lock, so the instance already
                // has a client when it is returned.
                instance = new BillingManager(activity);
                instance.connect();
            }
        }
        // If the billingClient is not ready
        else if (!instance.isReady())
        {
            try
            {
                // Resetting to zero makes the posted reconnect immediate (0 ms delay) and restores
                // the full ten attempts for this caller.
                retryCount = 0;
                instance.scheduleRetry();
            } catch(Exception e)
            {
                AppUtils.logError(activity, "TPBillingClient",  "Exception in getInstance", "trying retryInitialization:" + AppUtils.stackTraceToString(e), null);
            }
        }
        return instance;
    }

    /**
     * Posted by scheduleRetry. It reconnects only if the client is still not ready, since an
     * earlier retry may already have connected. The outcome arrives later in
     * onBillingSetupFinished or onBillingServiceDisconnected, which may schedule the next retry.
     */
    private void retryInitialization(){
        try
        {
            if (!billingClient.isReady()) {
                billingClient.startConnection(this);
            }
        } catch(Exception e)
        {
            AppUtils.logError(activity, "TPBillingClient",  "Exception in retryInitialization", "Exception in inner loop:" + AppUtils.stackTraceToString(e), null);
        }
    }

    /**
     * Forwards an acknowledge result to the handler given to acknowledgeSubscriptionPurchase, as a
     * Bundle holding only purchaseResponseCode. With a null handler nothing happens, not even
     * logging.
     */
    private void onAcknowledgeResponse(Handler handler, BillingResult billingResult)
    {
        if(handler != null)
        {
            Bundle params = new Bundle();
            int responseCode = billingResult.getResponseCode();
            String errorMessage = billingResult.getDebugMessage();
            if (responseCode != BillingClient.BillingResponseCode.OK && responseCode != BillingClient.BillingResponseCode.USER_CANCELED)
            {
                AppUtils.logError(activity, "TPBillingClient",  "onAcknowledgePurchaseResponse", "response code:" + responseCode + "message:"+errorMessage, null);
            }
            params.putInt("purchaseResponseCode", responseCode);
            Message message = Message.obtain();
            message.setData(params);
            handler.sendMessage(message);
        }
    }

    /**
     * Handles the subscription purchases found by acknowledgeUnacknowledgedSubscriptions. A
     * purchase is skipped when it is already acknowledged, when the device is offline, or when its
     * first product matches neither plan id held in AstroConstants. A matching purchase is
     * acknowledged or registered depending on the SharedData cloud flags.
     */
    private void acknowledgePurchases(BillingResult billingResult, List purchases)
    {
        if(purchases.isEmpty()) return;
        for(Object purchase1 : purchases)
        {
            Purchase purchase = (Purchase) purchase1;
            if(purchase.isAcknowledged() || !AppUtils.isNetworkConnected(activity)) continue; // Do not acknowledge purchases twice
            String skuName = (String) purchase.getProducts().get(0);
            if(skuName == null) continue;
            String planCode = null;  // Assume that it is someone else's SKU if not the following, so no acknowledgement
            if(skuName.equals(AstroConstants.currentSubscription)) planCode = AstroConstants.currentSubscription;
            else if(skuName.equals(AstroConstants.currentPlanLabel)) planCode = AstroConstants.currentPlanLabel;
            if(planCode == null) continue;
            // Both flags must be true for the acknowledge-only path. Any other combination sends
            // the order id, token, package name and matched plan code to CloudApi for
            // registration.
            if(SharedData.getInstance().persistence.hasActiveCloudSubscription && SharedData.getInstance().persistence.cloudAcknowledgedSubscription) // a cloudChecked subscription
            {
                // Only acknowledge
                acknowledgeSubscriptionPurchase(purchase.getPurchaseToken(), null);
            } else // unregistered subscription
            {
                String orderId = purchase.getOrderId();
                String subscriptionToken = purchase.getPurchaseToken();
                String packageName = purchase.getPackageName();
                new CloudApi(activity, orderId, subscriptionToken, packageName, planCode).execute2();
            }
        }
    }

    /**
     * Only logs failures other than user cancel; a successful consume needs no further step here.
     */
    private void onConsumeResponse(BillingResult billingResult, String token)
    {
        int responseCode = billingResult.getResponseCode();
        String errorMessage = billingResult.getDebugMessage();
        if(responseCode != BillingClient.BillingResponseCode.OK && responseCode != BillingClient.BillingResponseCode.USER_CANCELED)
        {
            AppUtils.logError(activity, "TPBillingClient",  "onPurchasesUpdated", "response code:" + responseCode + "message:" + errorMessage, null);
        }
    }

    /**
     * Consumes every one-time purchase returned by consumeUnconsumedChartPurchases, one token at a
     * time; each result goes to onConsumeResponse, and consuming lets the same product be bought
     * again. Connection failures schedule a reconnect, and other codes are ignored.
     */
    private void consumeChartPurchases(BillingResult billingResult, List purchases)
    {
        int responseCode = billingResult.getResponseCode();
        switch(responseCode)
        {
            case BillingClient.BillingResponseCode.OK:
                if(purchases.isEmpty()) return;
                for(Object purchase1 : purchases)
                {
                    Purchase purchase = (Purchase) purchase1;
                    String token = purchase.getPurchaseToken();
                    consumePurchase(token);
                }
                break;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                scheduleRetry();
                break;
            default:
                break;
        }
    }
    /**
     * The delay grows linearly with the counter. The first retry runs after 0 ms, then 1000, then
     * 2000, up to 9000 ms for the tenth. After that nothing is posted until something resets
     * retryCount. The counter is incremented after posting, so each delay uses the old value.
     */
    private void scheduleRetry()
    {
        try
        {
            if (retryCount < 10)
            {
                mainHandler.postDelayed(this::retryInitialization, retryCount * 1000);
                retryCount++;
            }
        } catch(Exception e)
        {
            AppUtils.logError(activity, "TPBillingClient",  "Exception in retryInitialization", "Exception in outer loop:" + AppUtils.stackTraceToString(e), null);
        }
    }
    /**
     * Same flow as acknowledgePurchases, but driven by overrideCloudSubscription, and it checks
     * the result code first. It also accepts two further fixed product ids as plan codes, and it
     * uses a different skip test.
     */
    private void handleOverrideResponse(BillingResult billingResult, final List purchases)
    {
        SharedData sharedData  = SharedData.getInstance();
        int responseCode = billingResult.getResponseCode();
        switch(responseCode)
        {
            case BillingClient.BillingResponseCode.OK:
                if(purchases.isEmpty()) return;
                for(Object purchase1 : purchases)
                {
                    Purchase purchase = (Purchase) purchase1;
                    // && binds before ||, so this reads (acknowledged and an active cloud
                    // subscription) or offline. For example, an acknowledged purchase while online
                    // with no active cloud subscription is not skipped and goes on to CloudApi
                    // registration.
                    if(purchase.isAcknowledged() && sharedData.persistence.hasActiveCloudSubscription || !AppUtils.isNetworkConnected(activity)) continue; // Do not acknowledge purchases twice
                    String skuName = (String) purchase.getProducts().get(0);
                    if(skuName == null) continue;
                    String planCode = null; // Assume that it is someone else's SKU
                    if(skuName.equals(AstroConstants.currentSubscription)) planCode = AstroConstants.currentSubscription;
                    else if(skuName.equals(AstroConstants.currentPlanLabel)) planCode = AstroConstants.currentPlanLabel;
                    else if(skuName.equals("com.calranex.timepassages.unlimited_subscription.1")) planCode = "com.calranex.timepassages.unlimited_subscription.1";
                    else if(skuName.equals("com.calranex.timepassages.unlimited_subscription.2")) planCode = "com.calranex.timepassages.unlimited_subscription.2";
                    if(planCode == null) continue;
                    if(sharedData.persistence.cloudAcknowledgedSubscription && sharedData.persistence.hasActiveCloudSubscription)
                    {
                        // Only acknowledge
                        acknowledgeSubscriptionPurchase(purchase.getPurchaseToken(), null);
                    } else
                    {
                        // Register
                        String orderId = purchase.getOrderId();
                        String subscriptionToken = purchase.getPurchaseToken();
                        String packageName = purchase.getPackageName();
                        new CloudApi(activity, orderId, subscriptionToken, packageName, planCode).execute2();
                    }
                }
                break;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                scheduleRetry();
                break;
            default:
                break;
        }
    }
    /**
     * Result of queryChartDetails; response codes are handled as in handleSubscriptionDetails. On
     * OK each product is cached by id so launchBillingFlow can find it, and its one-time offer's
     * formatted price is read.
     */
    private void handleChartDetails(BillingResult billingResult,List productDetailsList)
    {
        int responseCode = billingResult.getResponseCode();
        String errorMsg = billingResult.getDebugMessage();
        switch(responseCode)
        {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                scheduleRetry();
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                AppUtils.showToast(activity.getResources().getString(R.string.business_restriction_message));
                break;
            case BillingClient.BillingResponseCode.OK:
                for(Object productDetails : productDetailsList) {
                    String productId = ((ProductDetails) productDetails).getProductId();
                    productDetailsMap.remove(productId);
                    productDetailsMap.put(productId, (ProductDetails) productDetails);
                    String productType = ((ProductDetails) productDetails).getProductType();
                    String price = ((ProductDetails) productDetails).getOneTimePurchaseOfferDetails().getFormattedPrice();
                    SharedData data = SharedData.getInstance();
                    if (productType.equals(BillingClient.ProductType.INAPP)) {
                        if (productId.equals("com.calranex.timepassages.birth_chart.1")) {
                            data.languageCode = price;
                        }
                    }
                }
                break;
            default:
                AppUtils.logError(activity, "TPBillingClient", "queryChartDetails response code:" + responseCode + " - message:" + errorMsg, "for productDetailsList:" + productDetailsList, null);
                break;
        }
    }
    /**
     * Starts a purchase of a cached product by id. An unknown id, including any call made before
     * the details queries have returned, does nothing and reports nothing, although the handler
     * still replaces resultHandler. If the client is not ready, a reconnect is scheduled but the
     * flow is not relaunched; the caller has to call again.
     */
    public void launchBillingFlow(String sku, Handler handler)
    {
        resultHandler = handler;
        try
        {
            ProductDetails productDetails = (ProductDetails) productDetailsMap.get(sku);
            if (productDetails != null)
            {
                BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();
                // Build the parameters by which the product is being purchased
                List paramsList = new ArrayList();
                paramsList.add(params);

                // Build the billing flow parameters with the built list of params
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsList).build();

                if (billingClient.isReady())
                    billingClient.launchBillingFlow(activity, flowParams);
                else
                    scheduleRetry();
            }
        } catch(Exception e)
        {
            AppUtils.logError(activity, "TPBillingClient", "launchBillingFlow",  "Exception:" + AppUtils.stackTraceToString(e), null);
        }
    }

    /**
     * Buys the cached subscription product using the base plan whose id equals skuPlan; that
     * plan's offer token is what selects the plan in the flow. The first offer with a matching
     * base plan id is used.
     */
    public void launchProBillingFlow(String skuPlan, Handler handler)
    {
        resultHandler = handler;
        try
        {
            ProductDetails productDetails = (ProductDetails) productDetailsMap.get("timepassages_pro");
            if (productDetails != null)
            {
                List<ProductDetails.SubscriptionOfferDetails> offerList = productDetails.getSubscriptionOfferDetails();
                // The empty string marks "no matching offer", whether the offer list is null or
                // has no match. In that case no flow is launched and the handler hears nothing.
                String offerToken = "";
                if (offerList != null)
                {
                    for (int i = 0; i < offerList.size(); i++)
                    {
                        ProductDetails.SubscriptionOfferDetails offer = offerList.get(i);
                        String id = offer.getBasePlanId();
                        if (id.equals(skuPlan))
                        {
                            offerToken = offer.getOfferToken();
                            break;
                        }
                    }
                }
                if (!offerToken.isEmpty())
                {
                    BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(offerToken).build();

                    // Build the parameters by which the product is being purchased
                    List paramsList = new ArrayList();
                    paramsList.add(params);
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsList).build();

                    if (billingClient.isReady())
                        billingClient.launchBillingFlow(activity, flowParams);
                    else
                        scheduleRetry();
                }
            }
        } catch(Exception e)
        {
            AppUtils.logError(activity, "TPBillingClient",  "launchBillingFlow", "Exception:" + AppUtils.stackTraceToString(e), null );
        }
    }

    /**
     * Passes the current subscription purchases to handleOverrideResponse. When the client is not
     * ready it only schedules a reconnect, and this query is not repeated by that reconnect.
     */
    public void overrideCloudSubscription()
    {
        try
        {
            if (billingClient.isReady())
            {
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                PurchasesResponseListener listener = (billingResult, purchases) -> handleOverrideResponse(billingResult, purchases);
                billingClient.queryPurchasesAsync(queryPurchasesParams, listener);
            } else
                scheduleRetry();

        } catch(Exception e)
        {
            AppUtils.logError(activity, "TPBillingClient", "overrideCloudSubscription", "Exception:" + AppUtils.stackTraceToString(e), null);
        }
    }

    /**
     * Has no readiness check of its own; onBillingSetupFinished calls it after an OK setup.
     * Exceptions thrown during the call are logged, and results arrive in handleChartDetails.
     */
    public void queryChartDetails()
    {
        try
        {
            billingClient.queryProductDetailsAsync(chartQuery, (billingResult, productDetailsList) -> handleChartDetails(billingResult, productDetailsList));
        } catch(Exception e)
        {
            AppUtils.logError(activity, "TPBillingClient",  "queryChartDetails", "Exception:" + AppUtils.stackTraceToString(e), null);
        }
    }

    /**
     * Has no readiness check of its own; onBillingSetupFinished calls it only after an OK setup
     * and when subscriptions are supported. Results arrive in handleSubscriptionDetails.
     */
    public void querySubscriptionDetails()
    {
        try
        {
            billingClient.queryProductDetailsAsync(subsQuery, (billingResult, productDetailsList) -> handleSubscriptionDetails(billingResult, productDetailsList));
        } catch(Exception e)
        {
            AppUtils.logError(activity, "TPBillingClient",  "querySubscriptionDetails", "Exception:" + AppUtils.stackTraceToString(e), null );

        }
    }

    /**
     * Records in SharedData, through handleSubscriptionStatus, whether the store account owns any
     * subscription.
     */
    public void updateGoogleSubscriptionStatus()
    {

        try
        {
            if (billingClient.isReady())
            {
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                PurchasesResponseListener listener = (billingResult, purchases) -> handleSubscriptionStatus(billingResult, purchases);
                billingClient.queryPurchasesAsync(queryPurchasesParams, listener);
            } else
            {
                scheduleRetry();
            }
        } catch(Exception e)
        {
            AppUtils.logError(activity, "TPBillingClient",  "updateGoogleSubscriptionStatus","Exception:" + AppUtils.stackTraceToString(e), null);
        }
    }

    /**
     * On OK, any returned subscription purchase, acknowledged or not, sets the flag to true, and
     * an empty list sets it to false. Connection failures schedule a reconnect, and other codes
     * leave the previous value.
     */
    private void handleSubscriptionStatus(BillingResult billingResult, List purchases)
    {
        int responseCode = billingResult.getResponseCode();
        switch(responseCode)
        {
            case BillingClient.BillingResponseCode.OK:
                SharedData data = SharedData.getInstance();
                data.persistence.googleAccountHasSubscription = (purchases.isEmpty()) ? false : true;
                break;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                scheduleRetry();
                break;
            default:
                break;
        }
    }


    /**
     * Clears the product cache before checking the result, so stale details are dropped even on
     * failure and launches do nothing until new queries return. On OK it stores whether
     * subscriptions are supported and queries subscription details only when they are; chart
     * details are always queried. Any other code schedules a reconnect.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        productDetailsMap.clear();
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK)
        {
            // A working connection restores the full retry budget for later disconnects.
            retryCount = 0;
            // Check if subscriptions supported
            final boolean subscriptionsSupported =
                    billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
            if(SharedData.getInstance().subscriptionsSupported != subscriptionsSupported)
            {
                SharedData.getInstance().subscriptionsSupported = subscriptionsSupported;
            }
            if (subscriptionsSupported)
                querySubscriptionDetails();
            queryChartDetails(); // Details for charts

        } else
            scheduleRetry();
    }

    /**
     * Reconnects through the shared retry budget. A reconnect that succeeds leads back to
     * onBillingSetupFinished, which queries the product details again.
     */
    @Override
    public void onBillingServiceDisconnected() {
        try
        {
            scheduleRetry();
        } catch(Exception e)
        {
            AppUtils.logError(activity, "TPBillingClient",  "Exception in onBillingServiceDisconnected", "Exception:" + AppUtils.stackTraceToString(e), null);
        }
    }

    /**
     * acknowledgePurchases and handleOverrideResponse call this with a null handler. When the
     * client is null or not ready the request is dropped: no retry is scheduled and the handler
     * gets no message.
     */
    public void acknowledgeSubscriptionPurchase(String purchaseToken, Handler handler)
    {
        try
        {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
            if(billingClient != null && billingClient.isReady()) {
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener -> onAcknowledgeResponse(handler, acknowledgePurchaseResponseListener));
            }
        } catch(Exception e)
        {
            AppUtils.logError(activity, "TPBillingClient",  "acknowledgeSubscriptionPurchase", "Exception:" + AppUtils.stackTraceToString(e), null);
        }
    }


    /**
     * Finds the current subscription purchases and hands them to acknowledgePurchases; when the
     * client is not ready it schedules a reconnect instead.
     */
    public void acknowledgeUnacknowledgedSubscriptions()
    {
        try
        {
            if(billingClient.isReady())
            {
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                PurchasesResponseListener listener = (billingResult, purchases) -> acknowledgePurchases(billingResult, purchases);
                billingClient.queryPurchasesAsync(queryPurchasesParams, listener);
            }
            else
            {
                scheduleRetry();
            }
        } catch(Exception e)
        {
            AppUtils.logError(activity, "TPBillingClient",  "acknowledgeUnacknowledgedSubscriptions", "Exception:" + AppUtils.stackTraceToString(e), null);
        }
    }
    /**
     * Has no readiness check; consumeChartPurchases calls it from inside an OK query result.
     */
    public void consumePurchase(String purchaseToken)
    {
        try
        {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

            ConsumeResponseListener listener = (billingResult, token) -> onConsumeResponse(billingResult, token);
            billingClient.consumeAsync(consumeParams, listener);
        } catch(Exception e)
        {
            AppUtils.logError(activity, "TPBillingClient",  "consumePurchase", "Exception:" + AppUtils.stackTraceToString(e), null);
        }
    }
    /**
     * Queries one-time purchases and passes them to consumeChartPurchases; when the client is not
     * ready it schedules a reconnect instead.
     */
    public void consumeUnconsumedChartPurchases()
    {
        try
        {
            if(billingClient.isReady())
            {
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                PurchasesResponseListener listener = (billingResult, purchases) -> consumeChartPurchases(billingResult, purchases);
                billingClient.queryPurchasesAsync(queryPurchasesParams, listener);
            }
            else
            {
                scheduleRetry();
            }
        } catch(Exception e)
        {
            AppUtils.logError(activity, "TPBillingClient",  "consumedUnconsumedChartPurchases", "Exception:" + AppUtils.stackTraceToString(e), null);
        }
    }
    /**
     * Builds a new client on each call and replaces the field, with pending one-time purchases
     * enabled. purchaseListener is attached here, so every purchase update reaches it.
     * startConnection reports back to this object's setup and disconnect callbacks.
     */
    public void connect()
    {
        billingClient = BillingClient.newBuilder(activity).setListener(purchaseListener).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();

        if(!billingClient.isReady())
        {
            billingClient.startConnection(this);
        }
    }

    /**
     * Relies on connect having built the client; getInstance always connects before returning the
     * instance.
     */
    public boolean isReady()
    {
        return billingClient.isReady();
    }
}
