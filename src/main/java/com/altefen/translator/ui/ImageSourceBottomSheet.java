package com.altefen.translator.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.R;

/**
 * Lets the user pick where an image comes from: the camera (1001) or the gallery (1002). The
 * choice goes to the host activity, which implements OnSourceSelectedListener.
 */
public class ImageSourceBottomSheet extends BottomSheetDialogFragment {

    public interface OnSourceSelectedListener {

        /**
         * requestCode is 1001 for the camera and 1002 for the gallery.
         */
        void onSourceSelected(int requestCode);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_image_source, container, false);
        view.findViewById(R.id.camera_option).setOnClickListener(v -> select(1001));
        view.findViewById(R.id.gallery_option).setOnClickListener(v -> select(1002));
        return view;
    }

    /**
     * The host activity must implement OnSourceSelectedListener, or the cast throws
     * ClassCastException. The sheet closes only after the listener returns.
     */
    private void select(int requestCode) {
        ((OnSourceSelectedListener) requireActivity()).onSourceSelected(requestCode);
        dismiss();
    }
}
