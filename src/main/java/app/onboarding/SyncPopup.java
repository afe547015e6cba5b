/*
 * Shows a bottom sheet telling the user that the account is being authorized or that charts are
 * syncing. The label follows status: onCreateView starts at AUTHORIZING, and setStatus switches
 * the label, updating it once the view exists. The close button reports RESULT_CANCELED to the
 * target fragment and dismisses. A key press also dismisses, and pausing saves the shared
 * settings.
 */
package app.onboarding;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Objects;

public class SyncPopup extends BottomSheetDialogFragment {
    private SharedData sharedData;
    /**
     * onCreateView resets this to AUTHORIZING, so a status set before the view is created is
     * replaced.
     */
    private SyncStatus status;
    private TextView statusText;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears the parent container's background so only the inflated layout's own background is
        // drawn.
        View parent = (View) requireView().getParent();
        parent.setBackgroundColor(Color.TRANSPARENT);
    }

    public enum SyncStatus {
        AUTHORIZING,
        SYNCING
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.layout_sync_layout, container, false);
        sharedData = SharedData.getInstance();

        status = SyncStatus.AUTHORIZING;

        ImageView closeBtn = (ImageView)contentView.findViewById(R.id.close_popup_btn);
        closeBtn.setBackgroundResource (android.R.color.transparent);
        closeBtn.setOnClickListener (this::onCloseClicked);

        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();
        contentView.setOnKeyListener (this::onKeyDismiss);

        statusText = (TextView)contentView.findViewById(R.id.text_view1);
        // Shows the AUTHORIZING text straight away.
        updateStatusText();


        Objects.requireNonNull(getDialog()).setOnShowListener(dialog -> {
            expandSheet(dialog);
        });

        return contentView;
    }

    private void onCloseClicked (View clickedView) {
        Fragment fragment = getTargetFragment();

        if (fragment != null) {
            // The target, if any, learns of the cancel before the sheet is dismissed.
            fragment.onActivityResult(this.getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
        dismissAllowingStateLoss();
    }

    private boolean onKeyDismiss (View view, int keyCode, KeyEvent keyEvent) {

        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            dismissAllowingStateLoss();
        }
        // Returning false leaves the key event unconsumed.
        return false;
    }

    private static void expandSheet(@NonNull DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog) dialog;

        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bottomSheet.getParent();
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            int height = bottomSheet.getHeight();

            // apply the sheet's measured height to its behavior
            behavior.setPeekHeight(height);
            // Peek height equal to the measured height shows the whole sheet at once; the layout
            // request applies it.
            coordinatorLayout.getParent().requestLayout();
        }
    }

    private void updateStatusText() {
        // Before onCreateView statusText is null, so a setStatus call then only stores the value.
        if (statusText == null || status == null) {
            return;
        }

        switch (status) {
            case AUTHORIZING:
                statusText.setText(R.string.title_authorize_account);
                break;
            case SYNCING:
                statusText.setText(R.string.title_syncing_charts);
                break;
        }

    }

    /**
     * Stores the phase and refreshes the label when the view exists.
     */
    public void setStatus(SyncStatus status) {
        this.status = status;
        updateStatusText();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the shared settings each time the sheet is paused; sharedData is set in
        // onCreateView.
        sharedData.persistence.saveSettings();
    }
}
