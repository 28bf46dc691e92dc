/*
 * Shows Wi-Fi credentials from the launching intent as a QR code for a device to scan, and offers
 * a second encoding on request. beforeOnCreate reads the WifiData and hardware type and finishes
 * when WifiData is missing. initViews depends on hardwareType already being set, because it uses
 * it to show or hide the special-symbol link before it draws the main code through showQrCode.
 * Tapping that link calls showSpecialSymbolQrCode, which encodes the same credentials differently
 * and shows the result in a QrCodeDialog. Both builders choose the payload format by hardwareType
 * and render at 220 dp.
 */
package com.cyvilor.netconfig.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.base.BaseActivity;
import com.cyvilor.netconfig.model.WifiData;
import com.cyvilor.netconfig.ui.dialog.QrCodeDialog;
import com.cyvilor.netconfig.wifi.QrCodeUtils;
import com.cyvilor.netconfig.wifi.ScreenUtils;

import java.io.UnsupportedEncodingException;

public class QRCodeConnectWifiActivity extends BaseActivity implements View.OnClickListener {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.qrcode_iv)
    ImageView qrcodeIv;
    @BindView(R.id.tv_special_symbol)
    TextView tvSpecialSymbol;
    @BindView(R.id.tv_title)
    TextView tvTitle;

    /**
     * Credentials from the "wifi_data" extra; both QR builders dereference its ssid and password.
     */
    private WifiData wifiData;
    /**
     * Comes from "extra_hardware_type" and defaults to 1 when that extra is absent; it stays 0 if
     * there is no intent. It selects the payload format and the visibility of the link.
     */
    private int hardwareType;

    // Renders the Wi-Fi credentials as a QR code on the page
    private void showQrCode() {
        try {
            // Every branch below assigns this payload before it is rendered.
            String contents = "";
            // Type 2 Base64-encodes the UTF-8 bytes with NO_WRAP so no line breaks enter the
            // payload. For example, ssid "ab" becomes "YWI=", giving
            // "configWIFIpassword:YWI=,<encoded password>".
            if (hardwareType == 2) {
                contents = "configWIFIpassword:" + Base64.encodeToString(wifiData.ssid.getBytes("utf-8"), Base64.NO_WRAP)
                        + "," + Base64.encodeToString(wifiData.password.getBytes("utf-8"), Base64.NO_WRAP);
            } else if (hardwareType == 7 || hardwareType == 9 || hardwareType == 10) {
                contents = "configWIFIpassword:" + wifiData.ssid + "," + wifiData.password;
                // For types 7, 9 and 10 the third field is always present: an empty extra still
                // adds a trailing comma, so ssid "home" with password "pw" gives
                // "configWIFIpassword:home,pw,".
                if (TextUtils.isEmpty(wifiData.extra)) {
                    contents += ",";
                } else {
                    contents += "," + wifiData.extra;
                }
            } else if (hardwareType == 11) {
                // Type 11 builds the same three-field plain-text payload as types 7, 9 and 10.
                contents = "configWIFIpassword:" + wifiData.ssid + "," + wifiData.password;
                if (TextUtils.isEmpty(wifiData.extra)) {
                    contents += ",";
                } else {
                    contents += "," + wifiData.extra;
                }
            } else if (hardwareType == 8) {
                // Type 8 uses a tagged form and writes an empty or null password as the literal
                // NULL, so ssid "home" gives "<WIFI>home:;NULL</WIFI>".
                if (!TextUtils.isEmpty(wifiData.password)) {
                    contents = "<WIFI>" + wifiData.ssid + ":;" + wifiData.password + "</WIFI>";
                } else {
                    contents = "<WIFI>" + wifiData.ssid + ":;NULL</WIFI>";
                }
            } else {
                // Every other type, including 1, 3 and the 0 default, gets two plain fields and no
                // extra.
                contents = "configWIFIpassword:" + wifiData.ssid + "," + wifiData.password;
            }
            // The size is 220 dp converted to pixels; a null bitmap leaves the image view as it
            // was.
            Bitmap bitmap = QrCodeUtils.createQrCode(contents, ScreenUtils.dp2px(220.0F));
            if (bitmap != null) {
                qrcodeIv.setImageBitmap(bitmap);
            }
        } catch (UnsupportedEncodingException e) {
            // getBytes("utf-8") declares this checked exception; when it occurs, no code is shown.
            e.printStackTrace();
        }
    }

    // Shows the alternative QR code for credentials with special characters in a dialog
    private void showSpecialSymbolQrCode() {
        try {
            String contents = "";
            // Compared with showQrCode, type 9 Base64-encodes ssid and password here but keeps
            // extra as plain text, types 7 and 11 get a BASE64 prefix, and type 10 falls to the
            // two-field default.
            if (hardwareType == 2) {
                contents = "configWIFIpassword:" + Base64.encodeToString(wifiData.ssid.getBytes("utf-8"), Base64.NO_WRAP)
                        + "," + Base64.encodeToString(wifiData.password.getBytes("utf-8"), Base64.NO_WRAP);
            } else if (hardwareType == 9) {
                contents = "configWIFIpassword:" + Base64.encodeToString(wifiData.ssid.getBytes("utf-8"), Base64.NO_WRAP)
                        + "," + Base64.encodeToString(wifiData.password.getBytes("utf-8"), Base64.NO_WRAP);
                if (TextUtils.isEmpty(wifiData.extra)) {
                    contents += ",";
                } else {
                    contents += "," + wifiData.extra;
                }
            } else if (hardwareType == 7 || hardwareType == 11) {
                // The "BASE64" marker comes before configWIFIpassword, and extra is appended
                // without encoding.
                contents = "BASE64configWIFIpassword:" + Base64.encodeToString(wifiData.ssid.getBytes("utf-8"), Base64.NO_WRAP)
                        + "," + Base64.encodeToString(wifiData.password.getBytes("utf-8"), Base64.NO_WRAP);
                if (TextUtils.isEmpty(wifiData.extra)) {
                    contents += ",";
                } else {
                    contents += "," + wifiData.extra;
                }
            } else if (hardwareType == 8) {
                if (!TextUtils.isEmpty(wifiData.password)) {
                    contents = "<WIFI>" + wifiData.ssid + ":;" + wifiData.password + "</WIFI>";
                } else {
                    contents = "<WIFI>" + wifiData.ssid + ":;NULL</WIFI>";
                }
            } else {
                contents = "configWIFIpassword:" + wifiData.ssid + "," + wifiData.password;
            }
            // The generated bitmap goes directly into the dialog, which is shown with an empty
            // tag.
            QrCodeDialog.newInstance(QrCodeUtils.createQrCode(contents, ScreenUtils.dp2px(220.0F)))
                    .show(getSupportFragmentManager(), "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qrcode_connect_wifi;
    }

    @Override
    protected void initViews() {
        setupToolbar(toolbar);
        tvTitle.setText(R.string.text_scan_connect);
        // The link appears only for types 7, 3, 2, 9 and 11, so its alternative code can be
        // reached only from those types.
        if (hardwareType == 7
                || hardwareType == 3
                || hardwareType == 2
                || hardwareType == 9
                || hardwareType == 11) {
            tvSpecialSymbol.setVisibility(View.VISIBLE);
        } else {
            tvSpecialSymbol.setVisibility(View.GONE);
        }
        // The whole prompt is underlined, from index 0 to its length, so it reads as a link.
        SpannableString spannableString = new SpannableString("账号/密码有特殊符号,点我试试?");
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tvSpecialSymbol.setText(spannableString);
        tvSpecialSymbol.setOnClickListener(this);
        showQrCode();
    }

    @Override
    protected void beforeOnCreate() {
        Intent intent = getIntent();
        if (intent != null) {
            wifiData = intent.getParcelableExtra("wifi_data");
            hardwareType = intent.getIntExtra("extra_hardware_type", 1);
        }
        // This also covers a missing intent: finish() is called so the screen closes instead of
        // rendering without credentials.
        if (wifiData == null) {
            Toast.makeText(getApplicationContext(), R.string.text_illegal_wifi_data, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the special-symbol view is handled; clicks on other ids do nothing.
        switch (v.getId()) {
            case R.id.tv_special_symbol:
                showSpecialSymbolQrCode();
                break;
        }
    }
}
