/*
 * Sign-up sheet that collects a password and its confirmation for an email passed in the
 * arguments, then hands off to the base class's createUser request and chart sync. onCreateView
 * wires the views and the shared state that the base methods read. The sign-up button checks the
 * network and the passwords first, the close button reports result 0 to the target fragment, and
 * the terms bar opens a web page. When shown, the sheet's peek height is set to its full height so
 * it opens fully expanded.
 */
package app.onboarding;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.MessageDialog;

import java.util.Objects;

public class NewUserSignUpPopup extends LoginEmailPopupBase {
    private static void dismissAlertSecondary2(MessageDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Reports result 0 directly, not through finishWithResult, so no sync popup is dismissed here.
     */
    private void onCloseClicked(View v) {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) targetFragment.onActivityResult(getTargetRequestCode(), 0, null);
        dismissAllowingStateLoss();
    }

    /**
     * The email is not validated here; it comes from the arguments read in onCreateView.
     */
    private void onSubmitClicked(View v) {
        if (v.getId() == R.id.sign_up_button) {
            if (AppUtils.isNetworkConnected(requireActivity())) {
                if (validatePasswordConfirm()) submitAccount(true);
            } else {
                showNoNetworkDialog();
            }
        }
    }

    /**
     * Returns false, so the key event still reaches other handlers after the dismiss.
     */
    private boolean onBackKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) dismissAllowingStateLoss();
        return false;
    }

    private void onTermsClicked(View v) {
        if (!AppUtils.isNetworkConnected(requireActivity())) {
            AppUtils.showToast(requireActivity().getResources().getString(R.string.cannot_open_terms));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.vendor.example/company/terms.php"));
        startActivity(intent);
    }

    /**
     * Runs after the dialog is shown, when the sheet has a measured height. Using that height as
     * the peek height makes the collapsed state show the whole sheet, and the layout request
     * applies it. If the sheet view is not found, nothing changes.
     */
    private static void expandBottomSheet(DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = dialog.findViewById(R.id.standard_bottom_sheet);
        if (bottomSheet != null) {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bottomSheet.getParent();
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(bottomSheet.getHeight());
            coordinatorLayout.getParent().requestLayout();
        }
    }

    /**
     * Builds the same alert as the base class, and both buttons only dismiss it.
     */
    @Override protected void showNoNetworkDialog() {
        try {
            MessageDialog alert = MessageDialog.newInstanceWithColors(requireActivity().getResources().getString(R.string.badnetwork_alert_title), null, requireActivity().getResources().getString(R.string.badnetwork_alert_retry_button), requireActivity().getResources().getString(R.string.badnetwork_alert_dismiss_button), R.color.md_background_light_gray, R.color.md_accent_gray);
            alert.show(getParentFragmentManager(), MessageDialog.TAG);
            alert.setPositiveListener(v -> dismissAlertSecondary(alert, v));
            alert.setNegativeListener(v -> dismissAlertSecondary2(alert, v));
        } catch (Exception e) {
            AppUtils.logError(requireContext(), "NewUserSignUpPasswordPopup", "No network, onboarding", "Exception building Alert:" + AppUtils.stackTraceToString(e), null);
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((View) requireView().getParent()).setBackgroundColor(Color.TRANSPARENT);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_user_login_popup, container, false);
        // Sets the fields that submitAccount and validatePasswordConfirm read, before any button
        // can fire.
        context = getActivity();
        chartStore = ChartsDBHelper.getInstance(requireActivity());
        sharedData = SharedData.getInstance();
        if (getArguments() != null) {
            // Without arguments, email stays null and wantsPromotions stays false.
            email = getArguments().getString("emailAddress");
            wantsPromotions = getArguments().getBoolean("wantsPromotions");
        }
        targetFragment = getTargetFragment();
        ImageView closeButton = view.findViewById(R.id.close_img);
        closeButton.setBackgroundResource(android.R.color.transparent);
        closeButton.setOnClickListener(this::onCloseClicked);

        confirmPasswordField = view.findViewById(R.id.m_confirm_password_text);
        passwordField = view.findViewById(R.id.m_password_text);
        passwordField.setHint(confirmPasswordField.getResources().getString(R.string.sign_up_password_hint));
        confirmPasswordField.setHint(requireActivity().getResources().getString(R.string.sign_up_confirm_password_hint));
        ((Button) view.findViewById(R.id.sign_up_button)).setOnClickListener(this::onSubmitClicked);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(this::onBackKey);
        RelativeLayout termsBar = view.findViewById(R.id.terms_and_button_bar);
        termsBar.setOnClickListener(this::onTermsClicked);
        Dialog dialog = getDialog();
        // Fails at once with a NullPointerException if getDialog() returns null, before the show listener
        // is set on it.
        Objects.requireNonNull(dialog);
        dialog.setOnShowListener(NewUserSignUpPopup::expandBottomSheet);
        // Checked once when the view is created; the sign-up button checks the network again on
        // each tap.
        if (!AppUtils.isNetworkConnected(requireActivity())) showNoNetworkDialog();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the persisted settings each time the sheet pauses, including after a login has
        // updated the session fields.
        sharedData.persistence.saveSettings();
    }

    private static void dismissAlertSecondary(MessageDialog alert, View view) {
        alert.dismiss();
    }
}
