/*
 * Shows a configurable two-button message dialog built from a parcelable DialogConfig.
 * DialogConfig.build() stores the config in the fragment arguments under "dialog_config". onCreate
 * reads it back, onCreateView inflates and binds the layout and fills the views from it, and
 * onActivityCreated sets the window width. Button taps go to the hosting activity when it
 * implements ButtonListener, tagged with the config's request code, and then close the dialog. The
 * config must be in place before onCreateView, and the fragment lifecycle order onAttach,
 * onCreate, onCreateView ensures this.
 */
package com.cyvilor.netconfig.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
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
import com.cyvilor.netconfig.wifi.ScreenUtils;

import java.lang.ref.WeakReference;

public class CommonDialog extends DialogFragment {
    @BindView(R.id.title_tv)
    TextView titleTv;
    @BindView(R.id.message_tv)
    TextView messageTv;
    @BindView(R.id.negative_tv)
    TextView negativeTv;
    @BindView(R.id.positive_tv)
    TextView positiveTv;

    /**
     * Set in onCreateView and released in onDestroyView; stays null if no view was ever created.
     */
    private Unbinder unbinder;
    private ButtonListener listener;
    private DialogConfig config;
    /**
     * Copied from config.requestCode so the click handlers can report which request the dialog
     * answers; stays 0 when there is no config.
     */
    private int dialogId;

    /**
     * Hides the title and message when their text is null or empty. Colors are resource ids
     * resolved through ContextCompat, and sizes are in sp; a value of 0 keeps what the layout
     * sets. Without a config it returns at once, leaving the layout as inflated.
     */
    private void updateViews() {
        if (config == null) return;

        dialogId = config.requestCode;

        String title = config.title;
        if (TextUtils.isEmpty(title)) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setText(title);
            titleTv.setVisibility(View.VISIBLE);
            if (config.titleColor != 0) {
                titleTv.setTextColor(ContextCompat.getColor(getContext(), config.titleColor));
            }
            if (config.titleSize != 0) {
                titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.titleSize);
            }
        }

        if (TextUtils.isEmpty(config.message)) {
            messageTv.setVisibility(View.GONE);
        } else {
            messageTv.setVisibility(View.VISIBLE);
            messageTv.setText(config.message);
            if (config.messageColor != 0) {
                messageTv.setTextColor(ContextCompat.getColor(getContext(), config.messageColor));
            }
            if (config.messageSize != 0) {
                messageTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.messageSize);
            }
        }

        // The buttons are only ever hidden here and never made visible, so when text is present
        // their visibility comes from the layout.
        String positive = config.positiveText;
        if (!TextUtils.isEmpty(positive)) {
            positiveTv.setText(positive);
            if (config.positiveColor != 0) {
                positiveTv.setTextColor(ContextCompat.getColor(getContext(), config.positiveColor));
            }
        } else {
            positiveTv.setVisibility(View.GONE);
        }

        String negative = config.negativeText;
        if (!TextUtils.isEmpty(negative)) {
            negativeTv.setText(negative);
            if (config.negativeColor != 0) {
                negativeTv.setTextColor(ContextCompat.getColor(getContext(), config.negativeColor));
            }
        } else {
            negativeTv.setVisibility(View.GONE);
        }

        // The listener is told first, and dismiss() runs after it whether or not a listener exists.
        positiveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPositive(CommonDialog.this, dialogId);
                }
                dismiss();
            }
        });
        negativeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNegative(CommonDialog.this, dialogId);
                }
                dismiss();
            }
        });
    }

    private void refresh() {
        updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog's content is added, so this runs
        // before the view is returned; the transparent drawable removes the window's default
        // background.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (config != null) {
            // Without a config the dialog keeps its default outside-touch behaviour.
            getDialog().setCanceledOnTouchOutside(config.cancelOnTouchOutside);
        }
        View view = inflater.inflate(R.layout.dialog_common, container, false);
        // Binding has to come before refresh(), which writes to the bound TextViews.
        unbinder = ButterKnife.bind(this, view);

        refresh();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements ButtonListener receives button callbacks. With any other
        // host, clicks just run dismiss().
        if (context instanceof ButtonListener) {
            listener = (ButtonListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the config stored by DialogConfig.build(), so the key must match that method. With
        // no arguments, config stays null and the views keep their layout defaults.
        Bundle bundle = getArguments();
        if (bundle != null) {
            config = bundle.getParcelable("dialog_config");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window dialogWindow = getDialog().getWindow();
        // 设置宽度
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Leaves dp2px(30) on each side: with a screen width of 1080 and dp2px(30) returning 90,
        // the width is 1080 - 180 = 900.
        lp.width = ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(30.0F) * 2; // 设置宽度
        dialogWindow.getAttributes().width = lp.width;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment does not keep hold of an activity it has left.
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbind() clears the bound view fields; the null check covers a fragment whose view was
        // never created.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adds the fragment with a plain commit. An IllegalStateException, for example from
        // committing after the host saved its state, is printed, and the dialog does not appear.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the host activity to receive button taps; requestCode is the config's
     * requestCode, so one host can tell several dialogs apart.
     */
    public interface ButtonListener {
        void onNegative(DialogFragment dialog, int requestCode);

        void onPositive(DialogFragment dialog, int requestCode);
    }

    /**
     * Holds the dialog's texts, styles and request code, and builds the fragment. Only the title,
     * message and button texts have chained setters; the other fields are set directly.
     */
    public static class DialogConfig implements Parcelable {
        public String title;
        public int titleSize;
        public int titleColor;
        public String message;
        public int messageSize;
        public int messageColor;
        public String positiveText;
        public String negativeText;
        public int positiveColor;
        public int negativeColor;
        /**
         * Weak, so a pending config does not keep the activity alive. It is not written to the
         * parcel, so a config read back from a parcel has it null.
         */
        public WeakReference<AppCompatActivity> activityRef;
        public int requestCode;
        public boolean cancelOnTouchOutside;

        public DialogConfig(AppCompatActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public DialogConfig setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogConfig setMessage(String message) {
            this.message = message;
            return this;
        }

        public DialogConfig setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public DialogConfig setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        /**
         * Each call makes a new fragment with this config stored in its arguments for onCreate to
         * read.
         */
        public CommonDialog build() {
            CommonDialog dialog = new CommonDialog();
            Bundle bundle = new Bundle();
            bundle.putParcelable("dialog_config", this);
            dialog.setArguments(bundle);
            return dialog;
        }

        /**
         * Does nothing once the activity has been collected; otherwise the dialog is added with an
         * empty tag through the activity's support fragment manager.
         */
        public void show() {
            AppCompatActivity activity = this.activityRef.get();
            if (activity != null) {
                CommonDialog dialog = build();
                if (!dialog.isAdded()) {
                    dialog.show(activity.getSupportFragmentManager(), "");
                }
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written in a fixed order that the Parcel constructor below reads back in
            // the same order; changing one side alone would shift every later value.
            dest.writeString(this.title);
            dest.writeString(this.message);
            dest.writeString(this.positiveText);
            dest.writeString(this.negativeText);
            dest.writeInt(this.titleSize);
            dest.writeInt(this.messageSize);
            dest.writeInt(this.titleColor);
            dest.writeInt(this.messageColor);
            dest.writeInt(this.positiveColor);
            dest.writeInt(this.negativeColor);
            dest.writeInt(this.requestCode);
            // The boolean travels as a byte, 1 for true and 0 for false.
            dest.writeByte(this.cancelOnTouchOutside ? (byte) 1 : (byte) 0);
        }

        protected DialogConfig(Parcel in) {
            this.title = in.readString();
            this.message = in.readString();
            this.positiveText = in.readString();
            this.negativeText = in.readString();
            this.titleSize = in.readInt();
            this.messageSize = in.readInt();
            this.titleColor = in.readInt();
            this.messageColor = in.readInt();
            this.positiveColor = in.readInt();
            this.negativeColor = in.readInt();
            this.requestCode = in.readInt();
            this.cancelOnTouchOutside = in.readByte() != 0;
        }

        /**
         * Used to rebuild the config when the arguments bundle has been read from a parcel, such
         * as when the fragment is restored.
         */
        public static final Creator<DialogConfig> CREATOR = new Creator<DialogConfig>() {
            @Override
            public DialogConfig createFromParcel(Parcel source) {
                return new DialogConfig(source);
            }

            @Override
            public DialogConfig[] newArray(int size) {
                return new DialogConfig[size];
            }
        };
    }
}
