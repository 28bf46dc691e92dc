/*
 * Help dialog that stacks explanation lines under each other, with a close icon. newInstance puts
 * the string array in the arguments; onAttach reads it back and keeps the host Activity.
 * onCreateView inflates the layout, finds the container and the icon, and adds one TextView per
 * line. onStart sizes the window to 80% of screen width, centred and dimmed; a tap outside, back
 * or the icon dismisses it.
 */
package com.cyvilor.netconfig.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.wifi.ScreenUtils;

public class NetworkConfigDialog extends DialogFragment implements View.OnClickListener {

    private View rootView;
    private String[] explainLines;
    private Activity activity;

    /**
     * Emptied and refilled by fillExplainLines, so its children are exactly the current lines.
     */
    LinearLayout container; //说明容器
    ImageView closeButton;

    public static NetworkConfigDialog newInstance(String[] exLines) {
        NetworkConfigDialog dialog = new NetworkConfigDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArray("explain_data", exLines);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rootView = inflater.inflate(R.layout.dialog_network_config, container, false);
        bindViews();
        bindCloseListener();
        fillExplainLines();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity: it is used to create each TextView and to read screen
        // metrics in onStart.
        activity = (Activity) context;
        explainLines = getArguments().getStringArray("explain_data");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.BottomDialog);
    }

    private void bindViews() {
        container = rootView.findViewById(R.id.ll_container);
        closeButton = rootView.findViewById(R.id.iv_close);
    }

    private void bindCloseListener() {
        closeButton.setOnClickListener(this);
    }

    private void fillExplainLines() {
        // Removes any children the layout itself declares before the lines are added.
        container.removeAllViews();
        for (int i = 0; i < explainLines.length; i++) {
            TextView textView = new TextView(activity);
            // Each line is dark grey text at 12 sp, with 4 px extra spacing between wrapped rows.
            textView.setTextColor(Color.parseColor("#36383a"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setText(explainLines[i]);
            textView.setLineSpacing(4, 1);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Every line except the last gets a 20 dp bottom margin, so gaps sit only between
            // lines: three lines give two gaps and none below the third.
            if (i == explainLines.length - 1) {
                lp.setMargins(0, 0, 0, 0);
            } else {
                lp.setMargins(0, 0, 0, ScreenUtils.dp2px(20));
            }
            textView.setLayoutParams(lp);
            container.addView(textView);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable());
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.5f;
        lp.gravity = Gravity.CENTER;
        // For example, a 1080 px wide screen gives a dialog 864 px wide.
        lp.width = (int) (dm.widthPixels * 0.8);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        // Only the close icon is registered with this listener.
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
        }
    }


}
