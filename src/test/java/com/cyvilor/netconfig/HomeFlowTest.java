package com.cyvilor.netconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cyvilor.netconfig.ui.HomeActivity;
import com.cyvilor.netconfig.ui.SelectHardwareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeFlowTest {

    @Test
    public void homeShowsVersionAndOpensHardwareSelection() {
        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        assertEquals("版本 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        activity.findViewById(R.id.config_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectHardwareActivity.class.getName(), next.getComponent().getClassName());
    }
}
