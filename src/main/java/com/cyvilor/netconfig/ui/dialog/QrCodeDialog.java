/*
 * DialogFragment that shows a QR code bitmap. newInstance stores the bitmap in the fragment
 * arguments, and onCreateView puts it into qrcode_iv. Create the dialog only through newInstance,
 * because onCreateView reads the arguments that newInstance sets.
 */
package com.cyvilor.netconfig.ui.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvilor.netconfig.R;

/**
 * Shows one QR code.
 */
public class QrCodeDialog extends DialogFragment {

    public static QrCodeDialog newInstance(Bitmap qrCode) {
        QrCodeDialog dialog = new QrCodeDialog();
        Bundle args = new Bundle();
        // Arguments are restored when the fragment is recreated, so the dialog can show the code
        // again without its caller.
        args.putParcelable("qr_code", qrCode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is built, so it is set here in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.BottomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_qrcode, container, false);
        ((ImageView) rootView.findViewById(R.id.qrcode_iv)).setImageBitmap(getArguments().getParcelable("qr_code"));
        return rootView;
    }
}
