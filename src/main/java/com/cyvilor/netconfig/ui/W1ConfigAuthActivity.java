/*
 * Signs the user in before device network setup. The account and password fields start from stored
 * values, and the login button (wired in the view binding) checks that neither is empty, then
 * posts both as a form on a background thread. The worker thread never touches views: it hands the
 * raw reply body to MessageHandler, or sends an empty message on failure. MessageHandler, running
 * on the main thread, dismisses the shared loading dialog and parses the JSON. A code of 0 saves
 * the credentials and opens SelectNetworkActivity, passing on the hardware type that
 * beforeOnCreate read from the launching intent.
 */
package com.cyvilor.netconfig.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.base.BaseActivity;
import com.cyvilor.netconfig.data.local.AccountStore;
import com.cyvilor.netconfig.ui.dialog.LoadingDialog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class W1ConfigAuthActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Built with the activity on the main thread, so its messages are handled there; it holds the
     * activity only weakly, so a pending reply does not pin a finished screen.
     */
    private MessageHandler handler = new MessageHandler(this);
    /**
     * One instance is reused for every login attempt: it is shown before each request and
     * dismissed by MessageHandler when any message arrives.
     */
    private LoadingDialog loadingDialog = LoadingDialog.newInstance("\u6b63\u5728\u767b\u5f55...");

    /**
     * Passed on unchanged to SelectNetworkActivity. It is 1 when the launching intent lacks the
     * extra, and stays 0 when there is no intent at all.
     */
    private int hardwareType;


    @BindView(R.id.et_account)
    EditText mAccountEditText;
    @BindView(R.id.et_password)
    EditText mPasswordEditText;

    /**
     * Shows at most one toast, checking the account first, so an empty account with an empty
     * password reports only the account. The check uses untrimmed text, while requestLogin trims,
     * so a value of only spaces passes here but is sent as an empty string.
     */
    private boolean checkInput() {

        String account = mAccountEditText.getText().toString();
        String pwd = mPasswordEditText.getText().toString();
        boolean isEmptyAccount = TextUtils.isEmpty(account);
        boolean isEmptyPwd = TextUtils.isEmpty(pwd);
        if (isEmptyAccount) {
            Toast.makeText(this, getString(R.string.toast_account_can_not_empty), Toast.LENGTH_SHORT).show();
        } else if (isEmptyPwd) {
            Toast.makeText(this, getString(R.string.toast_password_can_not_empty), Toast.LENGTH_SHORT).show();
        }
        return !isEmptyAccount && !isEmptyPwd;
    }

    /**
     * Both fields are read on the main thread and captured as finals, because the worker thread
     * must not touch views.
     */
    private void requestLogin() {
        final String account = mAccountEditText.getText().toString().trim();
        final String pwd = mPasswordEditText.getText().toString().trim();

        // Shown on the UI thread before the worker starts; only MessageHandler dismisses it.
        loadingDialog.show(getSupportFragmentManager(), "dialog");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(" https://netconfig.example/hardware/login");
                    HttpURLConnection hcon = (HttpURLConnection) url.openConnection();
                    hcon.setRequestMethod("POST");
                    hcon.setDoOutput(true);
                    hcon.setDoInput(true);
                    hcon.connect();
                    // Both values are URL-encoded so that characters such as & or = in a password
                    // cannot split the form; for example a&b is sent as a%26b.
                    String postData = String.format("phone=%s&password=%s",
                            URLEncoder.encode(account, "utf-8"), URLEncoder.encode(pwd, "utf-8"));
                    DataOutputStream out = new DataOutputStream(hcon.getOutputStream());
                    out.write(postData.getBytes("utf-8"));
                    out.flush();
                    out.close();

                    // Only status 200 reads a body. Any other status posts an empty message, whose
                    // null obj the handler reports as a failed login.
                    if (hcon.getResponseCode() == 200) {

                        StringBuilder sb = new StringBuilder();
                        InputStream is = hcon.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String line;
                        // readLine drops line breaks, so a reply spread over several lines reaches
                        // the parser as one string.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        is.close();
                        reader.close();

                        // obtainMessage takes a pooled Message already aimed at this handler; obj
                        // carries the whole body to the main thread.
                        Message message = handler.obtainMessage();
                        message.obj = sb.toString();
                        handler.sendMessage(message);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                    hcon.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    // An I/O error also posts an empty message, so the dialog is dismissed and the
                    // failure toast shown.
                    e.printStackTrace();
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_w1_config_auth;
    }

    @Override
    protected void initViews() {
        setupToolbar(toolbar);
        mAccountEditText.setText(AccountStore.getInstance(this).getAccount());
        mPasswordEditText.setText(AccountStore.getInstance(this).getPassword());
    }

    @OnClick
    public void login() {
        if (checkInput()) {
            requestLogin();
        }
    }

    /**
     * Static so that it holds no hidden reference to the activity and reaches it only through the
     * weak reference.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<W1ConfigAuthActivity> activityRef;

        public MessageHandler(W1ConfigAuthActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            W1ConfigAuthActivity activity = activityRef.get();
            if (msg != null) {
                activity.loadingDialog.dismiss();
                String jsonStr = (String) msg.obj;
                // A message without a body reports a failed request or a reply other than 200.
                if (jsonStr == null) {
                    Toast.makeText(activity, R.string.toast_login_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {

                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // optInt yields 0 when "code" is missing or not a number, so such a reply
                    // takes the success branch.
                    int code = jsonObject.optInt("code");
                    // optString yields an empty string when "msg" is absent, so the failure toast
                    // may be blank.
                    String message = jsonObject.optString("msg");

                    if (0 == code) {
                        // Stored trimmed, matching exactly what was sent in the request.
                        AccountStore.getInstance(activity).setAccount(activity.mAccountEditText.getText().toString().trim());
                        AccountStore.getInstance(activity).setPassword(activity.mPasswordEditText.getText().toString().trim());

                        Intent intent = new Intent(activity, SelectNetworkActivity.class);
                        intent.putExtra("extra_hardware_type", activity.hardwareType);
                        activity.startActivity(intent);
                        // Finishing removes this screen, so going back from network selection does
                        // not return to login.
                        activity.finish();
                    } else {
                        // A failing code whose msg equals this exact string is replaced by a fixed
                        // message before it is shown.
                        if (message.equals("\u6210\u529f")) {
                            message = "\u767b\u5f55\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
                        }
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not valid JSON shows the parser's own error text as the
                    // toast.
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                }


            }
        }
    }

    @Override
    protected void beforeOnCreate() {
        Intent intent = getIntent();
        if (intent != null) {
            hardwareType = intent.getIntExtra("extra_hardware_type", 1);
        }
    }

}
