/*
 * A bottom sheet that lets the user pick a monthly or yearly subscription, or buy the single chart
 * whose sku arrives as "purchaseOrderSkuName", and reports the outcome to its target fragment.
 * onCreateView reads the sku, and setupUi fills in prices from SharedData. setupUi also wires the
 * plan rows, which record selectedPlan, and the subscribe, single-chart, terms and policies
 * controls. Subscribing starts the subscription billing flow with subscribeHandler, and a
 * successful purchase is then registered with the server through CloudApi, whose reply goes to
 * registrationHandler. The single-chart button starts a one-time billing flow with restoreHandler,
 * which consumes the purchase. Every purchase outcome ends in finishWithResult, which returns the
 * purchase details on RESULT_OK and dismisses.
 */
package app.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.model.AstroConstants;

import app.chart2.AppUtils;

import androidx.core.content.res.ResourcesCompat;

import java.text.DecimalFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Popup Used for Selecting Purchase Plans
 */
public class PurchasesPopup extends BottomSheetDialogFragment {

    /**
     * The singleton is read once, when the fragment is constructed, and is shared by the setup
     * code and every handler.
     */
    private  final SharedData sharedData = SharedData.getInstance();

    private  Context context;
    /**
     * Read from the arguments. It decides whether the single-chart button buys productSku or just
     * closes the popup, and it is the sku passed to launchBillingFlow.
     */
    private  String productSku;
    /**
     * Filled by the billing callbacks. finishWithResult sends it back as "purchaseOrderSkuName"
     * together with the order fields below.
     */
    private  String  purchasedSku;
    /**
     * selectedPlan is set only by the monthly and yearly row handlers and is the plan passed to
     * launchProBillingFlow. The order fields are filled by the billing callbacks.
     */
    private String selectedPlan, orderId, purchaseToken, packageName;
    private View rootView;
    /**
     * Both buttons are assigned in setupUi. restoreButton holds the only_chart_purchase_button
     * view.
     */
    private TextView restoreButton,subscribeButton;
    /**
     * The three check icons belong, in order, to the monthly, yearly and one-chart rows. They are
     * assigned only when subscription prices are shown.
     */
    private ImageView planIcon1, planIcon2, planIcon3;

    // called by the plan click listeners
    public static void selectYearlyPlan(PurchasesPopup popup, TextView monthlyTitleText, TextView monthlyPriceText,
                                        TextView yearlyTitleText, TextView yearlyPriceText, View view) {
        // Passes the arguments to the private onYearlyClick, putting the clicked view first.
        popup.onYearlyClick(view, monthlyTitleText, monthlyPriceText, yearlyTitleText, yearlyPriceText);
    }

    // called by the plan click listeners
    public static void selectMonthlyPlan(PurchasesPopup popup, TextView monthlyTitleText, TextView monthlyPriceText,
                                         TextView yearlyTitleText, TextView yearlyPriceText, View view) {
        // Passes the arguments to the private onMonthlyClick, in the same order as the yearly
        // variant.
        popup.onMonthlyClick(view, monthlyTitleText, monthlyPriceText, yearlyTitleText, yearlyPriceText);
    }

    /**
     * on show listener to expand popup
     */
    private static void expandSheet(DialogInterface dialog) {
        // This is the same expansion as in BuyMePopup: on show, the peek height becomes the
        // sheet's measured height, so the sheet opens fully.
        final FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bottomSheet.getParent();
            BottomSheetBehavior < FrameLayout > bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            int peekHeight = bottomSheet.getHeight();
            bottomSheetBehavior.setPeekHeight(peekHeight);
            coordinatorLayout.getParent().requestLayout();
        }
    }

    /**
     * Inflate the layout defining the gui
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in a field because setupUi looks up every control from it after
        // this method has set productSku.
        rootView = inflater.inflate(R.layout.purchases, container, false);

        // set up gui elements so layout only loads once
        context = getActivity();

        // get the subscription id/ sku Name
        Bundle bundle = this.getArguments();
        // With no arguments the popup shows a toast and dismisses. setupUi never runs, so none of
        // the buttons are wired.
        if(bundle == null){
            if(context != null) {
                AppUtils.showToast(context.getResources().getString(R.string.server_error_message));
            }
            dismissAllowingStateLoss();// will dismiss this dialog with cancel
        } else {
            // This may be null. setupUi then turns the single-chart button into a plain close
            // button.
            productSku = bundle.getString("purchaseOrderSkuName");

            // Dialog Close [X] Button
            ImageView closeDialogButton = rootView.findViewById(R.id.purchases_cancel_button);
            closeDialogButton.setBackgroundResource(android.R.color.transparent);
            closeDialogButton.setOnClickListener(this::onCloseClick);

            // setupUi must run after rootView is inflated and productSku is read, because it
            // depends on both.
            setupUi();// fills in the prices and sets up purchase button

            Dialog dialog = getDialog();
            // Throws at once if there is no dialog, before a listener is attached to it.
            Objects.requireNonNull(dialog);
        /* Expands the BottomSheetDialog Programmatically. */
            dialog.setOnShowListener(MyPopupSheetDialog -> {
                expandSheet(MyPopupSheetDialog);
            });
        }
        // return root view
        return rootView;
    }
    // handler for registration response
    protected final Handler registrationHandler = new Handler(this::onRegistrationResponse);
    // handles response to registration
    private boolean onRegistrationResponse(Message message) {

        // This local shadows the field but refers to the same singleton.
        SharedData sharedData = SharedData.getInstance();

        // 41 is the request id that the registration reply must carry. A reply with any other id
        // is handled as an HTTP failure.
        int request = message.getData().getInt("httpRequest");

        String response = message.getData().getString("httpResponse");

        // A missing, empty or mismatched reply shows a server error and ends with RESULT_CANCELED,
        // even though billing itself succeeded.
        if (response == null || response.isEmpty() || request != 41) {
            AppUtils.logError(getActivity(), "PurchasesPopup", "http error attempting to reister subscription", "Request" + request + " Result: " + response + " for user:" + sharedData.persistence.userName, null);
            AppUtils.showToast(requireActivity().getResources().getString(R.string.server_error_message));
            finishWithResult(Activity.RESULT_CANCELED);
        } else {
            try {

                // get json object from result
                JSONObject resultJson = new JSONObject(response);

                // get status
                int status = resultJson.getInt("status");

                // Status 0 alone is not enough for success. A subscription_level of 0, or a
                // missing one, still goes to the failure branch.
                if (status == 0) {// no error

                    // get subscription status
                    int cloudMode = resultJson.optInt("subscription_level",0);

                    if(cloudMode>0) {// user is a subscriber
                        // update local settings
                        sharedData.persistence.cloudAcknowledgedSubscription = true;
                        sharedData.persistence.hasActiveCloudSubscription = true;
                        sharedData.persistence.googleAccountHasSubscription = true;
                        // The subscription flags are saved before the result is reported, so the
                        // caller reads an updated state from persistence.
                        sharedData.persistence.saveSettings();
                        // mark subscription in memory
                        sharedData.chartRestoreState.acknowledgeSubscriptionPurchase(purchaseToken,null);
                        // finishWithResult returns the sku, order id, token and package name that
                        // were captured when billing succeeded.
                        finishWithResult(Activity.RESULT_OK);
                    } else {
                        // failure, set error mode so calling actiivty can notify with error message
                        AppUtils.logError(getActivity(), "PurchasesPopup", "Did NOT update user, Result", response +  " for user:" + sharedData.persistence.userName, null);
                        AppUtils.showToast(requireActivity().getResources().getString(R.string.cloud_error_message));
                        finishWithResult(Activity.RESULT_CANCELED);
                    }

                } else {
                    // failure, set error mode so calling actiivty can notify with error message
                    AppUtils.logError(getActivity(),"PurchasesPopup",  "Subscription registrationResponse error", " Result: " + response + " for user:" + sharedData.persistence.userName,null);
                    AppUtils.showToast(requireActivity().getResources().getString(R.string.cloud_error_message));
                    finishWithResult(Activity.RESULT_CANCELED);
                }
            } catch (Exception e) {
                AppUtils.logError(getActivity(),"PurchasesPopup",  "Json error parsing subscription registration response", AppUtils.stackTraceToString(e)+" Result: " + response + " for user:" + sharedData.persistence.userName,null);
                AppUtils.showToast(requireActivity().getResources().getString(R.string.cloud_error_message));
                finishWithResult(Activity.RESULT_CANCELED);
            }
        }
        // Returning true tells the Handler that the message was handled.
        return true;
    }

    // handler for received purchaseRequest messages
    private final Handler subscribeHandler = new Handler(this::onSubscriptionPurchased);
    private boolean onSubscriptionPurchased(Message message)  {
        // The message's data is copied into a fresh Bundle before it is read.
        Bundle bundle = new Bundle(message.getData());
        // Code 0 means success and 1 means the user cancelled. Every other value is treated as an
        // error.
        int responseCode = bundle.getInt("purchaseResponseCode");

        switch (responseCode){
            case 0:// purchase succcess
                // get values from bundle
                purchasedSku = bundle.getString("purchaseOrderSkuName");
                orderId = bundle.getString("purchaseOrderId");
                purchaseToken = bundle.getString("purchaseOrderToken");
                packageName = bundle.getString("purchaseOrderPackageName");

                // increment usage count
                AppUtils.addUsageCount(25);

                // look for  a network connection
                if(AppUtils.isNetworkConnected(requireActivity())) {// network is available so register new subscriber
                    AppUtils.logFacebookEvent(purchasedSku);
                    // On this path the popup does not finish here. The registration reply,
                    // arriving at onRegistrationResponse, decides the result.
                    CloudApi subRegistrar = new CloudApi(getActivity(), orderId,purchaseToken,packageName, purchasedSku, registrationHandler);
                    subRegistrar.execute2();
                } else {
                   // network is not available
                    AppUtils.showToast(requireActivity().getResources().getString(R.string.cloud_error_message));

                    AppUtils.logError(requireActivity(), "PurchasesPopup", "Error registering valid subscription purchase", "No Network",null);
                    // Without a network, registration is skipped but the result is still OK,
                    // because billing itself succeeded.
                    finishWithResult(Activity.RESULT_OK);// will notify calling activity of valid successful purchase
                }
                break;
            case 1:// user cancelled
                // finish and dismiss with cancel
                finishWithResult(Activity.RESULT_CANCELED);
                break;
            default:// some kind of error
                // finish and dismiss with cancel
                AppUtils.showToast(requireActivity().getResources().getString(R.string.server_error_message));
                // Any unknown response code shows a server error and cancels.
                finishWithResult(Activity.RESULT_CANCELED);
                break;
        }
        return true;
    }
    // handler for received purchaseRequest messages
    protected final Handler restoreHandler = new Handler(this::onSingleChartPurchased);
    // handles responses for http requests
    private boolean onSingleChartPurchased(Message message) {
        // get result
        int response = message.getData().getInt("purchaseResponseCode");



        // get values returned to us
        purchasedSku = message.getData().getString("purchaseOrderSkuName");
        // The purchase fields are read before the switch whatever the code, but finishWithResult
        // only sends them back on RESULT_OK.
        orderId = message.getData().getString("purchaseOrderId");
        purchaseToken = message.getData().getString("purchaseOrderToken");
        packageName = message.getData().getString("purchaseOrderPackageName");

        // get activity
        Activity activity = getActivity();

        // Code 0 means success and 1 means the user cancelled. Every other value is an error.
        switch (response){
            case 0:// purchase succcess

                // check the product id
                if (purchasedSku != null) {// purchase ok so deploy single chart
                    // finish with ok
                    sharedData.chartRestoreState.consumePurchase(purchaseToken);
                    // Success requires a non-null sku. The purchase is then consumed, logged as an
                    // event and reported as OK.
                    AppUtils.logFacebookEvent(purchasedSku);
                    finishWithResult(Activity.RESULT_OK);
                } else {
                    // getActivity returns null once the fragment is detached. The log and toast
                    // are then skipped, but the result is still reported.
                    if(activity != null) {
                        // squawk
                        AppUtils.logError(activity, "PurchasesPopup", "Single chart purchase returned bad product name", "productName = null", null);
                        AppUtils.showToast(activity.getResources().getString(R.string.server_error_message));
                    }
                    finishWithResult(Activity.RESULT_CANCELED);
                }
                break;
            case 1:// user cancelled

                //dismiss the dialog
                finishWithResult(Activity.RESULT_CANCELED);
                break;
            default:
                // For error codes the toast appears only while attached, but a cancel result is
                // reported in every case.
                if(activity != null) {
                    // squawk
                    AppUtils.showToast(activity.getResources().getString(R.string.server_error_message));
                }
                //dismiss the dialog
                finishWithResult(Activity.RESULT_CANCELED);
                break;
        }
        return true;
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Same as in BuyMePopup: colour 0 makes the sheet container transparent, so the layout's
        // own background shows.
        View view = (View) requireView().getParent();
        view.setBackgroundColor(0);
    }


    /**
     * User Clicked on Close dialog [X] button
     */
    private void onCloseClick(View view){
        // dismiss Popup from instance
        dismissAllowingStateLoss();
    }

    /**
     * Highlights the monthly texts in gold and greys the yearly ones. It checks only the first
     * icon and selects the currentSubscription plan.
     */
    private void onMonthlyClick(View view, TextView monthlyTitleText, TextView monthlyPriceText,
                                TextView yearlyTitleText, TextView yearlyPriceText) {

        // set text colors
        monthlyTitleText.setTextColor(requireContext().getColor(R.color.text_color_gold));
        monthlyPriceText.setTextColor(requireContext().getColor(R.color.text_color_gold));
        yearlyTitleText.setTextColor(requireContext().getColor(R.color.text_color_gray_one38_136_128));
        yearlyPriceText.setTextColor(requireContext().getColor(R.color.text_color_gray_one38_136_128));

        // set frame/background
        planIcon1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_checkmark_ios, null));
        planIcon2.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_unchecked_checkmark_ios, null));
        planIcon3.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_unchecked_checkmark_ios, null));
        // selectedPlan takes the AstroConstants id that onSubscribeClick hands to the billing
        // flow.
        selectedPlan = AstroConstants.currentSubscription;
        subscribeButton.setClickable(true);

    }

    /**
     * This mirrors onMonthlyClick: the yearly texts turn gold, the second icon is checked and
     * currentPlanLabel becomes the plan.
     */
    private void onYearlyClick(View view, TextView monthlyTitleText, TextView monthlyPriceText,
                                     TextView yearlyTitleText, TextView yearlyPriceText) {

        // set text colors
        monthlyTitleText.setTextColor(requireContext().getColor(R.color.text_color_gray_one38_136_128));
        monthlyPriceText.setTextColor(requireContext().getColor(R.color.text_color_gray_one38_136_128));
        yearlyTitleText.setTextColor(requireContext().getColor(R.color.text_color_gold));
        yearlyPriceText.setTextColor(requireContext().getColor(R.color.text_color_gold));
        planIcon1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_unchecked_checkmark_ios, null));
        planIcon2.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_checkmark_ios, null));
        planIcon3.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_unchecked_checkmark_ios, null));
        selectedPlan = AstroConstants.currentPlanLabel;
        subscribeButton.setClickable(true);

    }

    /**
     * Greys all four texts and checks only the third icon. selectedPlan is left unchanged here.
     */
    private void onFreePlanClick(View view, TextView monthlyTitleText, TextView monthlyPriceText,
                               TextView yearlyTitleText, TextView yearlyPriceText) {

        // set text colors
        monthlyTitleText.setTextColor(requireContext().getColor(R.color.text_color_gray_one38_136_128));
        monthlyPriceText.setTextColor(requireContext().getColor(R.color.text_color_gray_one38_136_128));
        yearlyTitleText.setTextColor(requireContext().getColor(R.color.text_color_gray_one38_136_128));
        yearlyPriceText.setTextColor(requireContext().getColor(R.color.text_color_gray_one38_136_128));
        planIcon1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_unchecked_checkmark_ios, null));
        planIcon2.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_unchecked_checkmark_ios, null));
        planIcon3.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_checkmark_ios, null));

        subscribeButton.setClickable(true);

    }

    private void onSubscribeClick(View view){

        // The button is disabled only while this method runs. The billing flow it starts is
        // asynchronous, so the button is enabled again before any result arrives.
        subscribeButton.setClickable(false);

        if(AppUtils.isNetworkConnected(requireActivity())) {// network is available with access to product ids

            if (sharedData.chartRestoreState.isReady()) {// check for state with access to product ids

                // selectedPlan always has a value here, because setupUi clicks the monthly row by
                // default. The outcome arrives at onSubscriptionPurchased.
                sharedData.chartRestoreState.launchProBillingFlow(selectedPlan,subscribeHandler);
            } else {
                AppUtils.showToast(requireActivity().getResources().getString(R.string.server_error_message));
            }
        } else {
            // A failed network or billing check only shows a toast, and the popup stays open so
            // the user can retry.
            AppUtils.showToast(requireActivity().getResources().getString(R.string.purchase_network_message));// network is not available err
        }

        subscribeButton.setClickable(true);
    }

    /**
     * Dismisses without calling finishWithResult, so the target fragment receives no result.
     */
    private void onBackClick(View view){
        // dismiss Popup from instance
        dismissAllowingStateLoss();
    }

    private void onRestoreClick(View view){

        // The same disable and enable pattern as onSubscribeClick. The one-time billing result
        // arrives later at onSingleChartPurchased.
        restoreButton.setClickable(false);

        if(AppUtils.isNetworkConnected(requireActivity())) {// network is available

            if (sharedData.chartRestoreState.isReady()) {
                // productSku is the chart sku from the arguments. This branch is wired only when
                // that sku is not one of the two subscription ids.
                sharedData.chartRestoreState.launchBillingFlow(productSku,restoreHandler);
            } else {// DAM!, no billing access
                AppUtils.showToast(requireActivity().getResources().getString(R.string.server_error_message));
            }
        } else {
            AppUtils.showToast(requireActivity().getResources().getString(R.string.purchase_network_message));// network is not available err
        }

        restoreButton.setClickable(true);
    }

    private void onTermsClick(View view){

        // The page opens in an external viewer through an ACTION_VIEW intent. Offline, only a
        // toast is shown.
        if(AppUtils.isNetworkConnected(requireActivity())) {
            // go to terms page in web browser
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://www.vendor.example/company/terms.php"));
            startActivity(browserIntent);
        } else {
            AppUtils.showToast(requireActivity().getResources().getString(R.string.purchase_network_message));// network is not available err
        }
    }

    private void onPoliciesClick(View view){

        // This works the same way as onTermsClick, but opens the policies page.
        if(AppUtils.isNetworkConnected(requireActivity())) {
            // go to policies page in web browser
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://www.vendor.example/company/policies.php"));
            startActivity(browserIntent);
        } else {
            AppUtils.showToast(requireActivity().getResources().getString(R.string.purchase_network_message));// network is not available err
        }
    }


    /**
     * Unlike BuyMePopup.setResult, this dismisses even when no target fragment is set.
     */
    private void finishWithResult(int result) {

        Fragment callingFragment = getTargetFragment();
        if (callingFragment != null) {
            // if the result was good
            if(result == Activity.RESULT_OK) {
                // bundle values in intent
                Intent data = new Intent();
                // These extra keys are the ones BuyMePopup.onActivityResult reads, so they must
                // stay in step with it.
                data.putExtra("purchaseOrderSkuName", purchasedSku);
                data.putExtra("purchaseOrderId", orderId);
                data.putExtra("purchaseOrderToken", purchaseToken);
                data.putExtra("purchaseOrderPackageName", packageName);
                // getTargetRequestCode returns the code given to setTargetFragment, 119 when
                // opened from BuyMePopup.
                callingFragment.onActivityResult(getTargetRequestCode(), result, data);
            } else {// no need to pass values back, result was not success
                // A null Intent lets the caller's data check send it straight to the cancel path.
                callingFragment.onActivityResult(getTargetRequestCode(), result,null);
            }
        }
        dismissAllowingStateLoss();// will end this popup.
    }

    private void setupUi(){
        // The whole setup is inside one try block. An exception partway through is logged, and
        // only the controls wired before it respond.
        try {
            // first, look at subscription tags
            LinearLayoutCompat subscriptionTags = rootView.findViewById(R.id.subscription_tags);
            String alreadyPurchasedString;

            // first see if subscriptions are supported, if not, hide them
            if (!sharedData.subscriptionsSupported) {
                if (context != null) {
                    alreadyPurchasedString = context.getResources().getString(R.string.package_only_advisory);
                    AppUtils.showToast(alreadyPurchasedString);
                }
                // When subscriptions are unsupported, the plan area is hidden but the single-chart
                // button below is still set up.
                subscriptionTags.setVisibility(View.GONE);
            } else {
                subscriptionTags.setVisibility(View.VISIBLE);
                // Without both prices the popup is dismissed. Execution still continues to the
                // single-chart button setup below.
                if(sharedData.monthlySubscriptionPrice == null || sharedData.yearlySubscriptionPrice == null){
                    if(context != null) {
                        AppUtils.showToast(context.getResources().getString(R.string.server_error_message));
                    }
                    dismissAllowingStateLoss();// will dismiss this dialog with cancel
                } else {
                    // show subscription prices
                    TextView monthlyPriceTitleText = rootView.findViewById(R.id.monthly_price_text);
                    String monthlyPriceTitle = requireActivity().getResources().getString(R.string.monthly_subscription_text);
                    // "xxx" in the resource is replaced by the price string exactly as SharedData
                    // holds it, including its currency symbol.
                    monthlyPriceTitle = monthlyPriceTitle.replace("xxx", sharedData.monthlySubscriptionPrice);
                    monthlyPriceTitleText.setText(monthlyPriceTitle);

                    TextView yearlyPriceTitleText = rootView.findViewById(R.id.yearly_price_text);
                    String yearlyPriceTitle = requireActivity().getResources().getString(R.string.annual_button_text);
                    yearlyPriceTitle = yearlyPriceTitle.replace("xxx", sharedData.yearlySubscriptionPrice);
                    yearlyPriceTitleText.setText(yearlyPriceTitle);

                    TextView monthlyPriceText = rootView.findViewById(R.id.monthlyPrice);
                    try {
                        // The symbol comes from the device locale, not from the price string.
                        // getInstance throws for a locale with no country, and the catch below
                        // handles that.
                        String currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol();

                        String yearlyPriceWithCurrency = sharedData.yearlySubscriptionPrice;
                        // If the price uses a different symbol or a comma decimal separator,
                        // parseFloat throws, and the monthly line keeps its layout text.
                        String yearlyPriceWithoutCurrency = yearlyPriceWithCurrency.replace(currencySymbol, "");
                        float singleMonthPrice = (float) (Float.parseFloat(yearlyPriceWithoutCurrency) / 12.0);
                        // This truncates to cents rather than rounding. For a yearly "$59.99",
                        // 59.99 / 12 = 4.99916, times 100 gives 499.916, the int is 499, and that
                        // becomes 4.99.
                        int iPart = (int) (singleMonthPrice * 100.0f);
                        float fPart = iPart / 100.0f;

                        // The "0.00" pattern always shows two decimals, for example 4.9 becomes
                        // "4.90", and uses the default locale's decimal separator.
                        DecimalFormat df = new DecimalFormat("0.00");
                        String formatted = df.format(fPart);
                        String perMonthPriceText = currencySymbol + formatted;

                        // "xxx" in the fee line becomes the symbol plus the formatted value, for
                        // example "$4.99".
                        String monthlyPriceString = requireContext().getResources().getString(R.string.subscription_fee_line);
                        monthlyPriceString = monthlyPriceString.replace("xxx", perMonthPriceText);
                        monthlyPriceText.setText(monthlyPriceString);
                    } catch (Exception e) {
                        if (context != null) {
                            AppUtils.logError(context, "PurchasesPopup", "Exception manipulating currency string: ", AppUtils.stackTraceToString(e), null);
                        }
                    }


                    TextView monthlyTitleText = rootView.findViewById(R.id.monthly_text);
                    TextView yearlyTitleText = rootView.findViewById(R.id.yearly_text);

                    // The icons are assigned only in this branch, so the plan click handlers can
                    // run only after it.
                    planIcon1 = rootView.findViewById(R.id.circle_1);
                    planIcon2 = rootView.findViewById(R.id.circle_2);
                    planIcon3 = rootView.findViewById(R.id.circle_3);

                    // set button listeners
                    RelativeLayout monthlyButton = rootView.findViewById(R.id.monthly_plan);
                    // Both listeners get the same four text views, because each handler recolours
                    // all of them.
                    monthlyButton.setOnClickListener(new MonthlyClickListener(this,monthlyTitleText,monthlyPriceTitleText,yearlyTitleText,yearlyPriceTitleText));

                    RelativeLayout yearlyButton = rootView.findViewById(R.id.yearly_plan);
                    yearlyButton.setOnClickListener(new YearlyClickListener(this,monthlyTitleText,monthlyPriceTitleText,yearlyTitleText,yearlyPriceTitleText));

                    RelativeLayout freeButton = rootView.findViewById(R.id.one_chart);
                    // The one-chart row is wired directly with a lambda rather than through a
                    // listener class.
                    freeButton.setOnClickListener(view -> onFreePlanClick(view, monthlyTitleText, monthlyPriceTitleText, yearlyTitleText, yearlyPriceTitleText));

                    // set button listeners
                    subscribeButton = rootView.findViewById(R.id.subscribe_button);
                    subscribeButton.setClickable(true);
                    // subscribeButton must be assigned before the default monthly click that
                    // follows, because onMonthlyClick calls setClickable on it.
                    subscribeButton.setOnClickListener(this::onSubscribeClick);

                    // set default value of selection(monthly)
                    monthlyButton.performClick();
                }
            }

            // offer the single chart purchase unless no sku or a subscription sku was passed

            restoreButton = rootView.findViewById(R.id.only_chart_purchase_button);

            // A null sku, or either subscription id, turns this button into a "not just now"
            // close. BuyMePopup passes the single-chart sku, so it takes the else branch.
            if(productSku == null || productSku.equals(AstroConstants.currentSubscription) || productSku .equals(AstroConstants.currentPlanLabel) ){
                // change buttom text to reflect close
                restoreButton.setText(requireActivity().getResources().getString(R.string.not_just_now));
                restoreButton.setClickable(true);
                restoreButton.setOnClickListener(this::onBackClick);
            } else {
                restoreButton.setVisibility(View.VISIBLE);
                String restoreBarText = requireActivity().getResources().getString(R.string.mePurchaseButtonText );
                // a language code is not yet obtained
                if (sharedData.languageCode == null) {
                    // Without a language code, the button keeps the layout's text and gets no
                    // listener, so it does nothing when tapped.
                    AppUtils.showToast(requireActivity().getResources().getString(R.string.server_error_message));
                } else {
                    // "xxx" is replaced by the language code, the same way as on BuyMePopup's
                    // purchase button.
                    restoreBarText = restoreBarText.replace("xxx", sharedData.languageCode);
                    restoreButton.setText(restoreBarText);
                    // set button listeners
                    restoreButton.setClickable(true);
                    restoreButton.setOnClickListener(this::onRestoreClick);
                }
            }

            // set terms and scoring policies buttons
            RelativeLayout termsLayout = rootView.findViewById(R.id.terms_layout);
            // The terms row and the policies text are wired whether or not subscriptions are
            // shown.
            termsLayout.setOnClickListener(this::onTermsClick);

            TextView policiesText = rootView.findViewById(R.id.score_policies_text);
            policiesText.setOnClickListener(this::onPoliciesClick);

        } catch (Exception e) {
            // requireContext throws if the fragment is detached, and that exception would escape
            // this catch.
            AppUtils.logError(requireContext(), "PurchasesPopup", "Exception in setUI(): ", AppUtils.stackTraceToString(e),null);
        }
    }

}
