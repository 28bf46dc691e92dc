/*
 * Shows a loading dialog with an optional message that the user cannot cancel. newInstance puts
 * the text in the arguments, onCreate reads it back, and onCreateView inflates the layout, binds
 * it and applies the text. The dialog consumes every key press, including back, and ignores
 * touches outside it, so it closes only when code dismisses it. Key presses are forwarded to the
 * host activity if it implements KeyListener.
 */
package com.cyvilor.netconfig.common;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvilor.netconfig.R;

public class CommonLoadingDialog extends DialogFragment implements DialogInterface.OnKeyListener {
    @BindView(R.id.loading_text)
    TextView loadingTv;

    private String loadingText;
    private Unbinder unbinder;
    private KeyListener listener;

    private void updateLoadingText() {
        // An empty text keeps whatever the layout shows.
        if (!TextUtils.isEmpty(loadingText)) {
            loadingTv.setText(loadingText);
        }
    }

    public static CommonLoadingDialog newInstance(String loadingText) {
        CommonLoadingDialog dialog = new CommonLoadingDialog();

        Bundle args = new Bundle();
        args.putString("loading_text", loadingText);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);
        // Routes key events to onKey, which consumes them all.
        getDialog().setOnKeyListener(this);

        View view = inflater.inflate(R.layout.dialog_common_loading, container, false);
        unbinder = ButterKnife.bind(this, view);

        updateLoadingText();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof KeyListener) {
            listener = (KeyListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getString returns the default when the key is absent or maps to null, so
            // newInstance(null) still shows the text_loading string.
            loadingText = bundle.getString("loading_text", getString(R.string.text_loading));
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (listener != null) {
            listener.onKeyEvent(dialog, keyCode, event);
        }
        return true;
    }

    public interface KeyListener {
        void onKeyEvent(DialogInterface dialog, int keyCode, KeyEvent event);
    }
}
