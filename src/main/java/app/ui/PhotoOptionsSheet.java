/*
 * Bottom sheet offering camera, gallery, delete and cancel for a photo. Each choice other than
 * cancel is reported by calling the target fragment's onActivityResult with a result code and no
 * data: 112 for delete, 113 for camera, 114 for gallery. The gallery choice first needs image-read
 * permission. When that permission is missing, it is requested with code 12345 and the sheet stays
 * open until onRequestPermissionsResult handles the answer. Delete is shown only when the
 * "deleting" argument is true, and camera only when the device has a camera.
 */
package app.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Objects;

public class PhotoOptionsSheet extends BottomSheetDialogFragment {
    private void onDeleteClick(View v) {
        // With no target fragment, nothing is reported but dismiss() still runs.
        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            fragment.onActivityResult(getTargetRequestCode(), 112, null);
        }
        dismiss();
    }

    private void onCameraClick(View v) {
        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            fragment.onActivityResult(getTargetRequestCode(), 113, null);
        }
        dismiss();
    }

    private void onGalleryClick(View v) {
        // From API 33 (TIRAMISU), gallery access needs READ_MEDIA_IMAGES; earlier versions use
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                Fragment fragment = getTargetFragment();
                if (fragment != null) {
                    fragment.onActivityResult(getTargetRequestCode(), 114, null);
                }
                dismiss();

            } else {
                // Requesting through the fragment routes the answer to this fragment's
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 12345);        // Tiramisu
            }
        } else {
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Fragment fragment = getTargetFragment();
                if (fragment != null) {
                    fragment.onActivityResult(getTargetRequestCode(), 114, null);
                }
                dismiss();

            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 12345);        // Pre-Tiramisu
            }
        }
    }

    /**
     * Closes the sheet without notifying the target.
     */
    private void onCancelClick(View v) {
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((View) requireView().getParent()).setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_bottom_sheet_items, container, false);
        LinearLayout camera = view.findViewById(R.id.selCamera);
        LinearLayout gallery = view.findViewById(R.id.selGallery);
        LinearLayout delete = view.findViewById(R.id.selDelete);
        LinearLayout cancel = view.findViewById(R.id.selCancel);

        if (getArguments() != null) {
            // A missing key reads as false, which hides the delete row.
            boolean eligibleForDeletion = getArguments().getBoolean("deleting");
            if (eligibleForDeletion) {
                delete.setOnClickListener(this::onDeleteClick);
            } else {
                delete.setVisibility(View.GONE);
            }
        }

        // FEATURE_CAMERA_ANY counts a front, back or external camera.
        if (requireActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            camera.setOnClickListener(this::onCameraClick);
        } else {
            camera.setVisibility(View.GONE);
        }

        gallery.setOnClickListener(this::onGalleryClick);
        cancel.setOnClickListener(this::onCancelClick);

        Dialog dialog = getDialog();
        // Same expansion as in DaylightOverrideSheet: once the sheet is shown, the peek height is
        // set to its measured height so it opens fully.
        Objects.requireNonNull(dialog).setOnShowListener(IGNORED -> {
            FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bottomSheet.getParent();
                BottomSheetBehavior<FrameLayout> shetBehavior = BottomSheetBehavior.from(bottomSheet);

                shetBehavior.setPeekHeight(bottomSheet.getHeight());
                coordinatorLayout.getParent().requestLayout();
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On denial or an empty result array, no result is sent, but dismiss() still runs for this
        // request code.
        if (requestCode == 12345) {
            // Only one permission is requested, so only the first grant result is checked.
            if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Fragment fragment = getTargetFragment();
                if (fragment != null) {
                    fragment.onActivityResult(getTargetRequestCode(), 114, null);
                }
            }
            dismiss();
        }
    }
}
