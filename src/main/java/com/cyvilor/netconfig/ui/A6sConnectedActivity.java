/*
 * Shows a loading dialog and a list of names while a device-linking run started elsewhere is in
 * progress, fed by EventBus events. In the shown code those events are reposted by A6sdActivity.
 * Each com.d.b.d event adds its c() string once, and a BoolHolder event closes the dialog and
 * reveals the return button. The activity registers with EventBus in initViews and unregisters in
 * onDestroy.
 */
package com.cyvilor.netconfig.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.base.BaseActivity;
import com.cyvilor.netconfig.model.BoolHolder;
import com.cyvilor.netconfig.ui.dialog.LoadingDialog;
import com.cyvilor.netconfig.wifi.Logger;
import com.d.b.d;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class A6sConnectedActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Distinct c() strings from linked events, in arrival order; the adapter reads it directly.
     */
    private List<String> linkedDevices = new ArrayList<>();
    private ListView listView;
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return linkedDevices == null ? 0 : linkedDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the holder stored in its tag, so findViewById runs once per
            // inflated row.
            ConnectedItemHolder holder = null;
            if (convertView ==null){
                convertView = LayoutInflater.from(A6sConnectedActivity.this).inflate(R.layout.item_a6s_connected, parent, false);
                holder = new ConnectedItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ConnectedItemHolder) convertView.getTag();
            }
            holder.nameView.setText(linkedDevices.get(position));
            return convertView;
        }
    };
    private Button returnButton;
    private LoadingDialog loadingDialog = null;

    /**
     * Each true call creates and shows a new dialog and replaces the stored reference. A false
     * call dismisses the stored dialog and clears it, and does nothing when there is none.
     */
    private void showLoading(boolean show){
        if (show){
            loadingDialog = LoadingDialog.newInstance("loading....");
            loadingDialog.show(getSupportFragmentManager(), "loading...");
        } else if(loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_a6s_connected;
    }

    @Override
    protected void initViews() {
        // The dialog is shown before registering, so it is already up when the first event can
        // arrive.
        showLoading(true);
        EventBus.getDefault().register(this);
        setupToolbar(findViewById(R.id.toolbar));
        listView = findViewById(R.id.lv_connected);
        listView.setAdapter(adapter);
        returnButton = findViewById(R.id.btn_return);
        returnButton.setOnClickListener(this);
    }

    @Subscribe
    public void onCompleteEvent(BoolHolder holder){
        Logger.logWarning("onCompleteEvent ");
        holder.getValue();
        showLoading(false);
        returnButton.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onLinkedEvent(d linkedEvent){
        Logger.logWarning("onLinkedEvent " + linkedEvent.a() + "  " + linkedEvent.c() + "  " + linkedEvent.b());
        // Deduplicates by c() string, so repeated events for the same value leave the list
        // unchanged.
        if (!linkedDevices.contains(linkedEvent.c())) {
            linkedDevices.add(linkedEvent.c());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_return:
                // Returns to SelectHardwareActivity and finishes this screen.
                startActivity(new Intent(this, SelectHardwareActivity.class));
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    class ConnectedItemHolder{
        final TextView nameView;
        View itemView;

        ConnectedItemHolder(View root) {
            itemView = root;
            nameView = itemView.findViewById(R.id.tv_name);
            itemView.findViewById(R.id.v_line);
        }
    }
}
