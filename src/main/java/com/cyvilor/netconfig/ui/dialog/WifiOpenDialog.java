/*
 * Two-button prompt showing a title and a tip. newInstance puts both strings in the arguments;
 * onAttach reads them back and keeps the host, whose WifiOpenListener, if implemented, hears which
 * button closed the dialog. onCreateView binds the views and fills the texts, and onStart sizes
 * the window to 80% of screen width, centred and dimmed.
 */
package com.cyvilor.netconfig.ui.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvilor.netconfig.R;

public class WifiOpenDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Cast unconditionally in onAttach, so any context that is not an AppCompatActivity throws
     * there.
     */
    private android.support.v7.app.AppCompatActivity hostActivity;
    private Unbinder unbinder;
    /**
     * Null when the host does not implement WifiOpenListener; the buttons then only dismiss.
     */
    private WifiOpenListener listener;

    private String titleText;
    private String tipText;

    @BindView(R.id.title_tv)
    TextView titleTv;
    @BindView(R.id.tip_tv)
    TextView tipTv;
    @BindView(R.id.cancel_tv)
    TextView cancelTv;
    @BindView(R.id.confirm_tv)
    TextView confirmTv;

    public static WifiOpenDialog newInstance(String titleText, String tipText) {
        WifiOpenDialog instance = new WifiOpenDialog();
        Bundle arg = new Bundle();
        arg.putString("extra_param_1", titleText);
        arg.putString("extra_param_2", tipText);
        instance.setArguments(arg);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_wifi_open, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        initViews();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WifiOpenListener) {
            listener = (WifiOpenListener) context;
        }
        hostActivity = (android.support.v7.app.AppCompatActivity) context;

        Bundle bundle = getArguments();
        // Read in onAttach, before onCreateView needs them in initViews.
        titleText = bundle.getString("extra_param_1");
        tipText = bundle.getString("extra_param_2");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.BottomDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics dm = new DisplayMetrics();
        hostActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable());
        setCancelable(true);
        // Dismissal by a tap outside or by back calls neither listener method, so the host hears
        // only button presses.
        getDialog().setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.5f;
        lp.gravity = Gravity.CENTER;
        lp.width = (int) (dm.widthPixels * 0.8);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cancel_tv:
                // The dialog is dismissed first and the listener told afterwards; confirm keeps
                // the same order.
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.confirm_tv:
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
                break;
        }
    }

    private void initViews() {
        // A null or empty value keeps whatever text the layout declares rather than clearing it.
        if (!TextUtils.isEmpty(titleText)) {
            titleTv.setText(titleText);
        }

        if (!TextUtils.isEmpty(tipText)) {
            tipTv.setText(tipText);
        }

        cancelTv.setOnClickListener(this);
        confirmTv.setOnClickListener(this);
    }


    /**
     * Implemented by the host activity; each method runs right after dismiss for its own button.
     */
    public interface WifiOpenListener {
        void onConfirm();

        void onCancel();
    }
}
