/*
 * Modal spinner dialog. onCreateView inflates the layout, makes the window background transparent
 * and starts an endless rotation on the loading image; dismiss stops it. The text given to
 * newInstance travels in the arguments and is read back in onAttach. The host must be an Activity,
 * which onStart uses to fit a centred, dimmed, wrap-content window that a tap outside does not
 * close.
 */
package com.cyvilor.netconfig.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.cyvilor.netconfig.R;

public class LoadingDialog extends DialogFragment {

    private View rootView;
    /**
     * Created anew in each onCreateView; it stays null until a view has been built, which dismiss
     * checks.
     */
    private RotateAnimation spinAnimation;
    private Activity activity;
    private String explainText;

    ImageView loadingImage;

    public static LoadingDialog newInstance(String exText) {
        LoadingDialog dialog = new LoadingDialog();
        Bundle bundle = new Bundle();
        bundle.putString("explain_data", exText);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rootView = inflater.inflate(R.layout.dialog_loading, container, false);
        bindViews();
        setupListeners();
        startRotation();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is unconditional, so the host must be an Activity.
        activity = (Activity) context;
        explainText = getArguments().getString("explain_data");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.BottomDialog);
    }

    @Override
    public void dismiss() {
        // The animation is cancelled after dismissal; the null check covers a dialog whose view
        // was never created.
        super.dismiss();
        if (spinAnimation != null) {
            spinAnimation.cancel();
        }
    }

    private void bindViews() {
        loadingImage = rootView.findViewById(R.id.iv_loading);
    }

    private void setupListeners() {

    }

    private void startRotation() {
        // The pivot is at half of the image's own width and height, so it spins about its centre.
        spinAnimation = new RotateAnimation(
                0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // Linear interpolation keeps the speed constant; each turn takes 1000 ms and restarts from
        // 0 degrees, and fillAfter holds the last angle if it is cancelled.
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setFillAfter(true);
        spinAnimation.setDuration(1000);
        spinAnimation.setRepeatMode(RotateAnimation.RESTART);
        spinAnimation.setRepeatCount(Animation.INFINITE);//设置动画重复次数Animation.INFINITE为循环执行
        // setAnimation only attaches the animation; it begins when the image is next drawn.
        loadingImage.setAnimation(spinAnimation);
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable());
        setCancelable(true);
        // A tap outside does not close it, but because it is cancelable the back key still does.
        getDialog().setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.5f;
        lp.gravity = Gravity.CENTER;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

}
