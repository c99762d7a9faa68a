package com.drabelix.aussiebargain.aussiebargain;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(ProviderInstallingTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void launchShowsItsLayout() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("Aussie Bargain", title.getText().toString());
        controller.destroy();
    }
}
