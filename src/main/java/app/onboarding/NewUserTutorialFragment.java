/*
 * Shows a first-run popup that collects an email address and a promotions choice. On Continue, it
 * opens NewUserSignUpPopup with them. The sign-up popup targets this fragment with request code
 * 101. Its result comes back through onActivityResult, which forwards it to this fragment's own
 * target and dismisses. The close button reports RESULT_CANCELED to the target and dismisses, and
 * a key press dismisses without reporting. When the dialog shows, expandSheet sets the sheet's
 * peek height to its full height.
 */
package app.onboarding;

import android.app.Activity;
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
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.chart2.AppUtils;

import java.util.Objects;

public class NewUserTutorialFragment extends LoginEmailPopupBase{
    /**
     * Checked by default in onCreateView; its state is sent to the sign-up popup as
     * wantsPromotions.
     */
    CheckBox promotionsCheckBox;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clears the parent container's background so that only the inflated layout's own
        // background is drawn.
        View parent = (View) requireView().getParent();
        parent.setBackgroundColor(Color.TRANSPARENT);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.layout_new_user_tutorial, container, false);

        ImageView closeBtn = (ImageView)contentView.findViewById(R.id.close_popup_btn);
        closeBtn.setBackgroundResource (android.R.color.transparent);
        closeBtn.setOnClickListener (this::onCloseClicked);

        Button continueBtn = contentView.findViewById(R.id.continue_button);
        continueBtn.setOnClickListener(this::onContinueClicked);

        emailField = contentView.findViewById(R.id.editTextEmailAddress);
        promotionsCheckBox = contentView.findViewById(R.id.promotions_checkbox);
        promotionsCheckBox.setChecked(true);

        // Taking focus lets the content view receive key events for onKeyDismiss.
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();
        contentView.setOnKeyListener (this::onKeyDismiss);

        RelativeLayout termsBtn = (RelativeLayout)contentView.findViewById(R.id.click1);
        termsBtn.setOnClickListener(this::onTermsClicked);


        // expandSheet runs from the show listener, once the dialog is displayed.
        Objects.requireNonNull(getDialog()).setOnShowListener(dialog -> {
            expandSheet(dialog);
        });


        return contentView;
    }

    private void onCloseClicked (View clickedView) {
        Fragment fragment = getTargetFragment();

        if (fragment != null) {
            fragment.onActivityResult(this.getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
        dismissAllowingStateLoss();
    }

    private boolean onKeyDismiss (View view, int keyCode, KeyEvent keyEvent) {

        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            dismissAllowingStateLoss();
        }
        // Returning false leaves the event unconsumed, so other handlers still see it.
        return false;
    }

    private void onContinueClicked (View clickedView) {

        if (clickedView.getId() == R.id.continue_button) {
            // Without a network connection the sign-up popup is not opened.
            if (AppUtils.isNetworkConnected(requireActivity())) {
                showPopup();
            } else {
                showNoNetworkDialog();
            }

        }

    }

    private void onTermsClicked (View clickedView) {
        if (AppUtils.isNetworkConnected(requireActivity())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.company.example/company/terms.php"));
            startActivity(intent);
        } else {
            AppUtils.showToast(requireActivity().getResources().getString(R.string.dialog_alert_Network));
        }
    }

    private static void expandSheet(@NonNull DialogInterface dialog) {
        // The cast assumes the dialog is a BottomSheetDialog.
        BottomSheetDialog d = (BottomSheetDialog) dialog;

        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bottomSheet.getParent();
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            int height = bottomSheet.getHeight();

            // apply the sheet's measured height to its behavior
            behavior.setPeekHeight(height);
            // With the peek height equal to the sheet's measured height, the whole sheet shows
            // instead of a partly collapsed one. The layout request applies the change.
            coordinatorLayout.getParent().requestLayout();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment fragment = getTargetFragment();

        if (fragment != null) {
            // Passes the sign-up popup's result (request code 101) on to whoever opened this
            // popup, then closes it too.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        dismissAllowingStateLoss();
    }

    private void showPopup () {
        // Nothing opens unless validateEmail returns true.
        if (validateEmail()) {
            NewUserSignUpPopup userSignUpPopup = new NewUserSignUpPopup();
            requireActivity().overridePendingTransition(R.anim.alpha_appear, R.anim.alpha_disappear);
            Bundle bundle = new Bundle();
            bundle.putString("callerId", "OnBoardingNewUserTutorial");
            bundle.putString("emailAddress", email);
            bundle.putBoolean("wantsPromotions", promotionsCheckBox.isChecked());
            userSignUpPopup.setArguments(bundle);
            // Not cancelable, so back presses and outside touches don't close the sign-up popup;
            // it reports back through onActivityResult.
            userSignUpPopup.setCancelable(false);
            userSignUpPopup.setTargetFragment(this, 101);
            userSignUpPopup.show(requireActivity().getSupportFragmentManager(), "popup");
        }
    }

}
