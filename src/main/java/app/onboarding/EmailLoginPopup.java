/*
 * Runs the email and password login bottom sheet. onCreateView fetches the shared state and chart
 * store and sets up the close, reset, submit, terms-of-use and key listeners. Submit first needs a
 * network connection. It then runs validateEmail and then validatePasswordConfirm, and
 * submitAccount(false) runs only if both pass. A failed check empties its field and puts a hint in
 * it instead. The close button sends a cancel result to the target fragment, while a key press
 * closes the popup without one.
 */
package app.onboarding;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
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

import app.chart2.ChartsDBHelper;
import app.chart2.AppUtils;

import java.util.Objects;

public class EmailLoginPopup extends LoginEmailPopupBase
{

    //**
    // Private methods
//*****************************
    private boolean isValidPassword(String targetPassword)
    {
        // Length is counted in chars and must be 8 to 50. Mixed case means the string differs from
        // both its lower-case and upper-case forms. For example, "Abcdefg1" passes, "abcdefg1"
        // fails because it equals its lower-case form, and "12345678" fails because it equals both
        // forms.
        int targetLen = targetPassword.length();
        boolean isValid = (targetLen >= 8 && targetLen <= 50);
        boolean isOnlyLowerCase = targetPassword.equals(targetPassword.toLowerCase());
        boolean isOnlyUpperCase = targetPassword.equals(targetPassword.toUpperCase());
        // matches() must cover the whole string, so the surrounding .* lets the digit sit
        // anywhere.
        boolean hasDigit = targetPassword.matches(".*\\d+.*");
        return (!isOnlyUpperCase && !isOnlyLowerCase && hasDigit && isValid);
    }

    //**
    // Button Handlers
    //**********************************
    private void onBackClick(View view)
    {
        // With no target fragment, the popup only closes.
        Fragment target = getTargetFragment();
        if (target != null)
        {
            // Result code 0 (Activity.RESULT_CANCELED) with no data is sent to the target before
            // dismissAllowingStateLoss() is called.
            target.onActivityResult(getTargetRequestCode(), 0, null);
        }
        dismissAllowingStateLoss();
    }

    private void onResetClick(View view)
    {
        // Which button was clicked?
        int viewId = view.getId();
        // The id check means any other view given this listener does nothing.
        if (viewId == R.id.loginemail_reset)
        {

            // Check status of network
            if (AppUtils.isNetworkConnected(requireActivity()))
            {
                // Open reset page in web browser
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.appvendor.example/cloud/reset.php"));
                startActivity(intent);
            }
            else
            {
                // Can't start the reset process without a network
                showNoNetworkDialog();
            }
        }
    }

    private boolean onBackKey(View v, int KeyCode, KeyEvent keyEvent)
    {
        // Action 0 is KeyEvent.ACTION_DOWN, so the popup closes once per press and not again on
        // key-up. Any key code counts, not only back, and returning false leaves the event
        // unconsumed.
        if (keyEvent.getAction() == 0)
        {
            dismissAllowingStateLoss();
            return false;
        }
        return false;
    }

    private void onSubmitClick(View view)
    {
        // Check status of network
        if (AppUtils.isNetworkConnected(requireActivity()))
        {
            // Barf if inputs are wrong
            if (validateEmail() && validatePasswordConfirm())
                submitAccount(false);
        }
        else
        {
            // When offline, no validation runs and both fields keep their text.
            showNoNetworkDialog();
        }
    }

    //   Callback for Terms of Use clicked
//
    private void onTermsClick(View view)
    {
        // Check the network
        if (AppUtils.isNetworkConnected(requireActivity()))
        {
            // Open web page
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.appvendor.example/company/terms.php"));
            startActivity(intent);
        }
        else
        {
            // Offline, this shows a toast, whereas reset and submit show the no-network dialog.
            AppUtils.showToast(requireActivity().getResources().getString(R.string.str_badNetwork));
        }
    }

    //   Force bottom sheet to be fully expanded
//
    private static void expandBottomSheet(DialogInterface dialog)
    {
        // The sheet is found by its Material view id. Setting the peek height to the sheet's
        // current height makes the collapsed state show the whole sheet. requestLayout on the
        // coordinator's parent makes the new peek height take effect.
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null)
        {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout)bottomSheet.getParent();
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setPeekHeight(bottomSheet.getHeight());
            coordinatorLayout.getParent().requestLayout();
        }
    }

    //**
// Overrides
    //
// Naked version for email password entry in login
    @Override
    protected boolean validateEmail()
    {
        // The trimmed text is stored in email even when it fails the pattern check.
        email = emailField.getText().toString().trim();
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            return true;
        }
        else
        {
            // Clearing the text lets the hint appear, so the field shows the validation message in
            // place of the bad input.
            emailField.setHint(R.string.validate_email);
            emailField.setText("");
            return false;
        }
    }

    // Naked version for password entry on login
    @Override
    protected boolean validatePasswordConfirm()
    {
        // Trimming means leading and trailing spaces are not counted toward the 8 to 50 length.
        password = passwordField.getText().toString().trim();

        if (passwordField != null)
        {
            if (!isValidPassword(password))
            {
                passwordField.setHint(R.string.validate_password);
                passwordField.setText("");
                // The toast uses the activity stored in context by onCreateView.
                AppUtils.showToast(context.getResources().getString(R.string.pswd_complexity));
                return false;
            }
        }
        else
        {
            if (password.length() < 1)
            {
                try
                {
                    passwordField.setHint(R.string.validate_password);
                    passwordField.setText("");
                } catch (Exception ignored)
                {
                }
                return false;
            }
        }
        return true;
    }

    //**
// Override for login
//******************************************************************************************************************
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        View lp = (View) requireView().getParent();
        // 0x00000000 is ARGB with alpha 0, so the container around the layout draws nothing behind
        // it.
        lp.setBackgroundColor(0x00000000);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflate the popup
        View view = inflater.inflate(R.layout.fragment_login_email, container, false);
        // context is set here, so the password toast can only work after onCreateView has run.
        context = getActivity();

        // Instantiate local chart store in DB
        chartStore = ChartsDBHelper.getInstance(requireActivity());

        // Get shared state
        sharedData = SharedData.getInstance();

        // Exit button
        ImageView backBtn = view.findViewById(R.id.popupClose);
        backBtn.setBackgroundResource(android.R.color.transparent);
        backBtn.setOnClickListener(this::onBackClick);

        // Setup for client ID and password fields
        emailField = view.findViewById(R.id.loginemail_email);
        passwordField = view.findViewById(R.id.loginemail_password);
        passwordField.setHint(requireActivity().getResources().getString(R.string.str_password));

        // Reset button
        TextView resetBtn = view.findViewById(R.id.loginemail_reset);
        resetBtn.setOnClickListener(this::onResetClick);

        // Implement back key to close login view
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // A key listener only gets events while its view has focus, which is why the two lines
        // before make the root view focusable and give it focus.
        view.setOnKeyListener((v, KeyCode, event) -> onBackKey(v, KeyCode, event));

        // Submit button
        Button submitBtn = view.findViewById(R.id.loginemail_login);
        submitBtn.setOnClickListener(this::onSubmitClick);

        // Do terms of use link
        view.findViewById(R.id.loginemail_termsOfUse).setOnClickListener(v -> onTermsClick(v));

        // Set size of popup
        Dialog dialog = getDialog();
        // getDialog() must return a dialog by the time onCreateView runs, otherwise requireNonNull
        // throws. The listener runs each time the dialog is shown.
        Objects.requireNonNull(dialog).setOnShowListener(EmailLoginPopup::expandBottomSheet);

        return view;
    }

    @Override
    public void onPause()
    {
        // Settings are saved on every pause, whether or not a login was attempted.
        super.onPause();

        // Save all customer settings
        sharedData.persistence.saveSettings();
    }
}
