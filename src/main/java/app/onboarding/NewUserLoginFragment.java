/*
 * Runs the new-user onboarding bottom sheet, which offers email sign-up, a tutorial, Google
 * sign-in, the terms page and a close button. onCreateView wires each control to a handler, and
 * most handlers check the network before acting. The email popup returns under request code 101,
 * the tutorial under 100 and the Google sign-in activity under 120, and all three arrive in
 * onActivityResult. That method can set the completion flag on the shared persistence object,
 * report to this fragment's own target fragment and to the host activity, and dismiss the sheet.
 * onPause saves that flag.
 */
package app.onboarding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import app.chart2.AppUtils;

import com.calranex.timepassages.R;
import com.calranex.timepassages.Datastructures.SharedData;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Objects;

public class NewUserLoginFragment extends LoginEmailPopupBase {

    /**
     * Read from the "callerId" argument in onCreateView; only the value "mainActivity" makes a
     * successful popup result notify the listener.
     */
    private String callerId;
    /**
     * The host activity, cast in onAttach, so it is set before any click handler or result can use
     * it.
     */
    private app.chart2.ResultListener listener;
    private SharedData sharedData2;
    private boolean showCloseButton = true;

    /**
     * Shows or hides the close button; read when the view is created, so call it before show().
     */
    public void setShowCloseButton(boolean show) {
        showCloseButton = show;
    }

    /**
     * Reports result code 0, the value of Activity.RESULT_CANCELED, to the target fragment under
     * its own request code, then closes; dismissAllowingStateLoss still dismisses after the
     * activity has saved its state.
     */
    private void onCloseClick(View view) {
        Fragment f = getTargetFragment();
        if (f != null) {
            f.onActivityResult(getTargetRequestCode(), 0, null);
        }
        dismissAllowingStateLoss();
    }

    /**
     * Only the view with id R.id.dismiss is given this handler, so the id check always passes; it
     * then behaves the same as Continue.
     */
    private void onDoneClick(View view) {
        if (view.getId() == R.id.dismiss) {
            if (AppUtils.isNetworkConnected(requireActivity())) {
                showNewUserPopup();
                dismissAllowingStateLoss();
            } else {
                showNoNetworkDialog();
            }
        }
    }

    private void onContinueClick(View view) {
        if (AppUtils.isNetworkConnected(requireActivity())) {
            showNewUserPopup();
            dismissAllowingStateLoss();
        } else {
            showNoNetworkDialog();
        }
    }

    private void onTutorialClick(View view) {
        if (AppUtils.isNetworkConnected(requireActivity())) {
            // With a network, any view other than R.id.view3 does nothing; only the no-network
            // dialog is shown for every view.
            if (view.getId() == R.id.view3) showTutorialPopup();
        } else {
            showNoNetworkDialog();
        }
    }

    private static void onSignOutComplete(com.google.android.gms.tasks.Task<Void> task) {
        // nothing to do after sign-out
    }

    /**
     * Any previously signed-in Google account is signed out first so the chooser appears again;
     * the sign-in intent starts at once, without waiting for the sign-out to finish.
     */
    private void onGoogleSignInClick(GoogleSignInClient signInClient, View view) {
        // signout first
        GoogleSignInAccount account1 = GoogleSignIn.getLastSignedInAccount(requireActivity());
        if (account1 != null) {
            com.google.android.gms.tasks.Task<Void> task1 = signInClient.signOut();
            task1.addOnCompleteListener(requireActivity(), NewUserLoginFragment::onSignOutComplete);
        }
        // sign in
        if (AppUtils.isNetworkConnected(requireActivity())) {
            Intent intent = signInClient.getSignInIntent();
            // Request code 120 routes the result to the Google branch of onActivityResult.
            startActivityForResult(intent, 120);
        } else {
            showNoNetworkDialog();
        }
    }

    private boolean onBackKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN dismisses, so the ACTION_UP of the same key press does not dismiss a
        // second time.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Dismiss the BottomSheetDialog on the back key
            dismissAllowingStateLoss();
        }
        // return false so the default handling continues
        return false;
    }

    private void onTermsClick(View view) {
        if (AppUtils.isNetworkConnected(requireActivity())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.terms-site.example/company/terms.php"));
            startActivity(intent);
        } else {
            // Unlike the other handlers, this one reports a missing network with a toast instead
            // of the dialog.
            AppUtils.showToast(requireActivity().getResources().getString(R.string.alert_message_network));
        }
    }

    @SuppressWarnings("deprecation")
    private static void onDialogShown(DialogInterface dialog) {
        // The cast expects the shown dialog to be a BottomSheetDialog; any other dialog type
        // throws ClassCastException.
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = d.findViewById(R.id.parentPanel);
        if (bottomSheet != null) {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bottomSheet.getParent();
            BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            // Setting the peek height to the sheet's full measured height makes it open fully
            // instead of partly collapsed; requesting layout on the coordinator's parent applies
            // the new height.
            bottomSheetBehavior.setPeekHeight(bottomSheet.getHeight());
            coordinatorLayout.getParent().requestLayout();
        }
    }

    /**
     * Opens the email login popup without letting a tap outside cancel it; its result comes back
     * to this fragment as request code 101.
     */
    private void showNewUserPopup() {
        if (AppUtils.isNetworkConnected(requireActivity())) {
            EmailLoginPopup newFragment = new EmailLoginPopup();
            requireActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            Bundle bundle = new Bundle();
            bundle.putString("callerId", "OnBoardingNewUserTutorial");
            newFragment.setArguments(bundle);
            newFragment.setCancelable(false);
            newFragment.setTargetFragment(NewUserLoginFragment.this, 101);
            newFragment.show(requireActivity().getSupportFragmentManager(), "popup");
        } else {
            showNoNetworkDialog();
        }
    }

    /**
     * Same as showNewUserPopup, but opens the tutorial and gets its result back as request code
     * 100.
     */
    private void showTutorialPopup() {
        if (AppUtils.isNetworkConnected(requireActivity())) {
            NewUserTutorialFragment newFragment = new NewUserTutorialFragment();
            requireActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            Bundle bundle = new Bundle();
            bundle.putString("callerId", "OnBoardingNewUserTutorial");
            newFragment.setArguments(bundle);
            newFragment.setCancelable(false);
            newFragment.setTargetFragment(NewUserLoginFragment.this, 100);
            newFragment.show(requireActivity().getSupportFragmentManager(), "popup");
        } else {
            showNoNetworkDialog();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {  // makes popup background transparent
        super.onActivityCreated(savedInstanceState);
        View v = (View)requireView().getParent();
        v.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void
    onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fetched again because the result can arrive when onCreateView has not run since the
        // fragment was recreated.
        sharedData2 = SharedData.getInstance();
        Task<GoogleSignInAccount> task;
        switch (requestCode) {
            case 120: {
                task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    String idToken = account.getIdToken();
                    // The email goes into the inherited email field before authenticateWithIdToken
                    // runs, so that call can use it.
                    email = account.getEmail();
                    authenticateWithIdToken(idToken, 120);
                } catch (ApiException e1) {
                    try {
                        AppUtils.showToast(sharedData2.getApplicationContext().getResources().getString(R.string.alert_message_google_login_failed));
                    } catch (Exception e2) {
                        // the failure message is optional
                    }
                }
                break;
            }
            case 101:  // new user login
            case 100: { // new user tutorial popup

                if (resultCode == Activity.RESULT_OK) {
                    // The flag is only set in memory here; onPause writes it out through
                    // saveSettings.
                    sharedData2.persistence.newUserPopupCompleted = true;
                    Fragment fragment = getTargetFragment();
                    if (fragment != null) {
                        fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                    if ("mainActivity".equals(callerId)) {
                        listener.onResult("OnBoardingNewUserTutorial", " ");
                    }
                    dismissAllowingStateLoss();
                } else if (resultCode == 6) {
                    AppUtils.logError(sharedData2.getApplicationContext(), "NewUserLoginPopup", "Result Code", Integer.toString(requestCode), null);
                    AppUtils.showToast(sharedData2.getApplicationContext().getResources().getString(R.string.alert_message_new_user_login_popup));
                    listener.onResult("OnBoardingNewUserTutorial", " ");
                    dismissAllowingStateLoss();
                } else if (resultCode == Activity.RESULT_CANCELED) { // cancelled
                    dismissAllowingStateLoss();
                } else {
                    AppUtils.showToast(sharedData2.getApplicationContext().getResources().getString(R.string.alert_message_internet_error));
                }
                break;
            }
            default: {
                // Any request code other than 100, 101 or 120 ends up here, with only a generic
                // toast.
                AppUtils.showToast(sharedData2.getApplicationContext().getResources().getString(R.string.alert_message));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ResultListener; otherwise a ClassCastException
            // naming the context is thrown and the attach fails.
            listener = (app.chart2.ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_new_user_login, container, false);
        sharedData2 = SharedData.getInstance();

        if (getArguments() != null) {
            callerId = getArguments().getString("callerId");
        }

        ImageView button = v.findViewById(R.id.close_button_new_user);
        button.setBackgroundResource(android.R.color.transparent);
        button.setOnClickListener(this::onCloseClick);
        // showCloseButton is read only here, so changes made after the view is created have no
        // effect.
        button.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);

        TextView text = v.findViewById(R.id.dismiss);
        text.setOnClickListener(this::onDoneClick);

        Button actionButton = v.findViewById(R.id.newUserContinueButton);
        actionButton.setOnClickListener(this::onContinueClick);

        actionButton = v.findViewById(R.id.view3);
        actionButton.setOnClickListener(this::onTutorialClick);

        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // The client is captured by the Google button's lambda, so that button uses the options
        // built just above.
        GoogleSignInClient signInClient = GoogleSignIn.getClient(requireActivity(), gso);

        actionButton = v.findViewById(R.id.googleSignInButton);
        actionButton.setOnClickListener(view1 -> onGoogleSignInClick(signInClient, view1));

        v.setFocusableInTouchMode(true); // Make sure the layout is focusable
        // The key listener gets the back key only while this view has focus.
        v.requestFocus(); // We need to request focus to receive key events   v - dialog view
        v.setOnKeyListener(this::onBackKey);

        RelativeLayout rt = v.findViewById(R.id.termsButton);
        rt.setOnClickListener(this::onTermsClick); // terms and conditions

        Dialog dialog2 = getDialog();
        // Fails with NullPointerException if the fragment is not being shown as a dialog; the show
        // listener must be set here, before the dialog appears.
        Objects.requireNonNull(dialog2);
        dialog2.setOnShowListener(NewUserLoginFragment::onDialogShown);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This persists newUserPopupCompleted from onActivityResult; sharedData2 comes from
        // onCreateView, which runs before any pause.
        sharedData2.persistence.saveSettings();
    }
}
