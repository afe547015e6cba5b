/*
 * Shows a bottom sheet that offers two routes for one stored chart: buy that chart on its own, or
 * open the subscription popup. It then records a successful purchase against the chart.
 * onCreateView reads chartId, Title and barText from the arguments, loads the chart and wires the
 * close, single-chart and subscribe buttons. Each purchase button sets singleChartSelected and
 * then calls startPurchase. A single-chart purchase reports to onPurchaseResponse through
 * purchaseResponseHandler, and the subscription route opens PurchasesPopup with request code 119,
 * which answers in onActivityResult. Both success paths save the purchase JSON on the chart and
 * start FlagChartPurchasedAsync unless a cloud subscription is active, and setResult then tells
 * the target fragment and dismisses.
 */
package app.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.model.ChartStructure;

import app.chart2.ChartsDBHelper;
import app.chart2.AppUtils;

import java.util.Objects;

public class BuyMePopup extends BottomSheetDialogFragment {
    private Context context;
    /**
     * Filled by whichever success path runs, then passed unchanged to both buildPurchaseJson and
     * FlagChartPurchasedAsync.
     */
    private String orderId, purchaseToken, packageName, skuName;
    private SharedData sharedData;
    /**
     * onCreateView loads the store into a local of the same name, so this field stays null until a
     * success path fetches it on demand.
     */
    ChartsDBHelper chartStore;
    ChartStructure chart;
    /**
     * Chooses the branch in startPurchase. Each button sets it right before the call, so it always
     * reflects the button just pressed.
     */
    private boolean singleChartSelected = false;

    /**
     * on show listener to expand popup
     */
    private static void expandSheet(DialogInterface dialog) {
        // design_bottom_sheet is the Material sheet container inside the default
        // BottomSheetDialog. The cast holds because this fragment keeps that default dialog.
        final FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bottomSheet.getParent();
            BottomSheetBehavior < FrameLayout > bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            // This runs from the show listener, so the sheet has been measured. Using its full
            // height as the peek height makes it open completely rather than half collapsed.
            int peekHeight = bottomSheet.getHeight();
            bottomSheetBehavior.setPeekHeight(peekHeight);
            // Asks the coordinator's parent for a new layout pass so the new peek height takes
            // effect on the sheet that is already showing.
            coordinatorLayout.getParent().requestLayout();
        }
    }

    /**
     * use popup style instead of frame
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The parent of the fragment's view is the sheet container. Colour 0 is fully transparent,
        // so only the inflated layout's own background shows.
        View view = (View) requireView().getParent();
        view.setBackgroundColor(0);
    }

    /**
     * Inflate the layout defining the gui
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_onetime_purchase_bottom_sheet, container, false);

        // Both context and sharedData are kept in fields, because the click handlers and the
        // purchase callbacks use them after this method returns.
        context = getContext();
        sharedData = SharedData.getInstance();
        if(context == null){
            dismissAllowingStateLoss();
        }

        ChartsDBHelper chartStore = ChartsDBHelper.getInstance(context);

        String chartId = "";
        String title ="";
        String barText="";

        Bundle bundle = this.getArguments();
        if(bundle == null){
            dismissAllowingStateLoss();
        } else {
            // If the argument is missing, chartId becomes a single space, which is what
            // getGeneralChart then receives. A missing Title or barText stays null.
            chartId = bundle.getString("chartId", " ");
            title = bundle.getString("Title");
            barText = bundle.getString("barText");
        }

        // get the chart

        chart = chartStore.getGeneralChart(chartId);

        if(chart == null){
            dismissAllowingStateLoss();
        }



        // get the title and prompt text views
        TextView infoMessageTextView = rootView.findViewById(R.id.purchaseMessage);
        TextView chartPrompt = rootView.findViewById(R.id.chartPrompt);
        // Dialog Close [X] Button
        ImageView closeDialogButton = rootView.findViewById(R.id.closeChartPrompt);
        // A transparent background leaves only the icon image visible on the close button.
        closeDialogButton.setBackgroundResource(android.R.color.transparent);
        closeDialogButton.setOnClickListener(this::onCloseClick);


        Button mePurchaseButton = rootView.findViewById(R.id.mePurchaseButton);

        Button subscribeButton = rootView.findViewById(R.id.go_to_subscriptions_button);
        subscribeButton.setOnClickListener(this::onSubscriptionClick);

        infoMessageTextView.setText(title);
        chartPrompt.setText(barText);

        // set text of purchase button
        String purchaseChartText = requireActivity().getResources().getString(R.string.mePurchaseButtonText );

        // a language code is not yet obtained
        if(sharedData.languageCode == null){
            // Without a language code the purchase button keeps the layout's text and gets no
            // click listener, so only the subscription route can start a purchase.
            AppUtils.showToast(requireActivity().getResources().getString(R.string.server_error_message));
        } else {
            // The string resource holds the placeholder "xxx", and the language code replaces
            // every occurrence of it.
            purchaseChartText = purchaseChartText.replace("xxx",sharedData.languageCode);
            mePurchaseButton.setText(purchaseChartText);
            mePurchaseButton.setOnClickListener(this::onSingleChartClick);
        }


            Dialog dialog = getDialog();
            // Fails at once with a NullPointerException if the fragment has no dialog, rather than
            // failing later when the listener is set.
            Objects.requireNonNull(dialog);
        /* Expands the BottomSheetDialog Programmatically. */
            dialog.setOnShowListener(MyPopupSheetDialog -> {
                // The sheet is expanded on show rather than here, because its height is only known
                // once it is laid out.
                expandSheet(MyPopupSheetDialog);
            });


        // return root view
        return rootView;
    }



    // handler for received purchaseRequest messages
    private final Handler purchaseResponseHandler = new Handler(this::onPurchaseResponse);

    // handles responses for http requests
    private boolean onPurchaseResponse(Message message) {
        try {
            // The sender puts the outcome under "httpResponse". A value of -1 equals
            // Activity.RESULT_OK, and a missing key reads as 0, so it falls through to the cancel
            // path.
            int response = message.getData().getInt("httpResponse");


            // get result
            if (response == -1) {

                // get values returned to us
                 skuName = message.getData().getString("purchaseOrderSkuName");
                 orderId = message.getData().getString("purchaseOrderId");
                 purchaseToken = message.getData().getString("purchaseOrderToken");
                 packageName = message.getData().getString("purchaseOrderPackageName");

                 // With an active cloud subscription, the chart is not marked locally and no
                 // server flag is sent. Only RESULT_OK is reported.
                 if(!sharedData.persistence.hasActiveCloudSubscription){// no auto subscription, mark chart as purchased
                     chart.purchased = true;
                     // The purchase details are stored on the chart as a JSON string, and
                     // replaceGeneralChart then persists that string with the chart.
                     chart.purchaseJson = AppUtils.buildPurchaseJson(orderId, purchaseToken,packageName,skuName).toString();
                     // This is needed because the store used in onCreateView was a local variable,
                     // so on the first success the field is still null.
                     if (chartStore == null) {
                         chartStore = ChartsDBHelper.getInstance(context);
                     }
                     chartStore.replaceGeneralChart(chart);
                     // flag it with web server
                     FlagChartPurchasedAsync pResponder = new FlagChartPurchasedAsync(context, chart, orderId, purchaseToken, packageName, skuName);
                     // The responder works on its own copy of the chart, so the server's reply
                     // updates the stored chart independently of this popup.
                     pResponder.start();
                 }

                // setResult only dismisses the popup when a target fragment is set.
                setResult(Activity.RESULT_OK);// will dismiss this popup
                return true;
            }
        } catch (Exception e){
            // catch exceptions and just close popup
        }
        // report cancel and close popup
        setResult(Activity.RESULT_CANCELED);// will dismiss this popup
        // Any exception above lands here, for example a null chart or a missing bundle value. It
        // is reported the same way as a failed purchase.
        return true;
    }


    /**
     * User Clicked on Close dialog [X] button
     */
    private void onCloseClick(View view){

        // The target fragment is not called here, so closing with the X sends no result to the
        // caller.
        dismissAllowingStateLoss();
    }

    /**
     * User clicked the single chart purchase button
     */
    private void onSingleChartClick(View view){

        singleChartSelected = true;
        startPurchase();
    }

    private void onSubscriptionClick(View view){

        singleChartSelected = false;
        startPurchase();
    }



    /**
     * handles the result of a call to set a chart as being purchased
     */
    private void setResult(int result) {

        Fragment callingFragment = getTargetFragment();
        if (callingFragment != null) {

            // No Intent is passed, so the caller learns only the result code. Dismissal happens
            // only inside this branch, so without a target fragment the popup stays open.
            callingFragment.onActivityResult(getTargetRequestCode(), result, null);
            dismissAllowingStateLoss();
        }
    }

    /**
     * starts the purchase process depending on whether a single chart or subscription is being selected
     */
    private void startPurchase(){
        // The network is checked first and billing readiness second. Either failure shows a toast
        // and dismisses without calling setResult.
        if(AppUtils.isNetworkConnected(context)){// network is available

            if (sharedData.chartRestoreState.isReady()) {// access to google play billing library

                if(singleChartSelected){

                    // start purchase process for chart
                    PurchaseHandler purchaseHandler = new PurchaseHandler(context, "com.calranex.timepassages.birth_chart.1", purchaseResponseHandler);// singular purchase

                    // PurchaseHandler reports its outcome to purchaseResponseHandler, which
                    // arrives at onPurchaseResponse.
                    purchaseHandler.startPurchase();

                } else {

                    // show subscription dialog

                    // create and show dialog
                    PurchasesPopup myDialogFragment = new PurchasesPopup();

                    // pass parameters
                    Bundle bundle = new Bundle();
                    // Passing the single-chart sku rather than a subscription id makes
                    // PurchasesPopup offer its single-chart purchase button as well as the plans.
                    bundle.putString("purchaseOrderSkuName", "com.calranex.timepassages.birth_chart.1");

                    // Because the popup cannot be cancelled, the user leaves it through its own
                    // controls, most of which end in a result.
                    myDialogFragment.setCancelable(false);
                    myDialogFragment.setArguments(bundle);
                    // Request code 119 is what onActivityResult checks to recognise the reply from
                    // this popup.
                    myDialogFragment.setTargetFragment(this, 119);
                    myDialogFragment.show(requireActivity().getSupportFragmentManager(), "dialog");
                }

            } else {// DAM!, no billing ability
                AppUtils.showToast(context.getResources().getString(R.string.server_error_message));
                dismissAllowingStateLoss();// will dismiss this dialog with cancel
            }
        } else {// network is not available
            AppUtils.showToast(context.getResources().getString(R.string.no_network_message));

            dismissAllowingStateLoss();// will dismiss this dialog with cancel
        }
    }

    // respond to purchases popup
    @Override
    public void onActivityResult(final int request, final int result, Intent data) {

        // Any other request code, and any failed or data-less result, falls through to
        // RESULT_CANCELED at the end of the method.
        if (request == 119) {// purchases popup has returned, see if success

            if (result == Activity.RESULT_OK && data != null) {
                    // get values returned
                    skuName =  data.getStringExtra("purchaseOrderSkuName");
                    orderId =  data.getStringExtra("purchaseOrderId");
                    purchaseToken = data.getStringExtra("purchaseOrderToken");
                    // These extras carry the keys that PurchasesPopup.finishWithResult writes on
                    // RESULT_OK.
                    packageName =  data.getStringExtra("purchaseOrderPackageName");

                    if(!sharedData.persistence.hasActiveCloudSubscription){// autosync not active

                        // mark local chart as purchased
                        chart.purchased = true;
                        chart.purchaseJson = AppUtils.buildPurchaseJson(orderId, purchaseToken,packageName,skuName).toString();
                        if (chartStore == null) {
                            chartStore = ChartsDBHelper.getInstance(context);
                        }
                        // The null check guards the replace call in case getInstance returns no
                        // store.
                        if (chartStore != null) {
                            chartStore.replaceGeneralChart(chart);
                        }

                        // flag it with web server
                        FlagChartPurchasedAsync pResponder = new FlagChartPurchasedAsync(context, chart, orderId, purchaseToken, packageName, skuName);
                        pResponder.start();

                        setResult(Activity.RESULT_OK);
                    } else {// autosync is active, just report result
                        // Both branches report OK. They differ only in whether the chart is marked
                        // purchased locally and on the server.
                        setResult(Activity.RESULT_OK);
                    }
                    // The early return stops execution from reaching the RESULT_CANCELED call
                    // below.
                    return;
            } else {// purchase not completed
                // Only the request code is logged. The failing result code is not recorded.
                AppUtils.logError(context,"BuyMePopup", "onActivityResult error", Integer.toString(request),null );
            }


        }
        setResult(Activity.RESULT_CANCELED);
    }

}
