package com.garnelix.gaming.arxcontrolapp;

import static org.junit.Assert.*;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        ConnectionActivity a = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.textView_err_msg));
    }
}
