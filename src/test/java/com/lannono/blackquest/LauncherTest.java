package com.lannono.blackquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lannono.blackquest.ondevice.BuildActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Host host = new Host(line -> { });

    @After
    public void settle() {
        host.settle(Duration.ofMinutes(1));
    }

    @Test
    public void withoutAGameTheBuilderOpensAndTheLauncherFinishes() {
        host.launch(null);
        assertEquals(1, host.activities.size());
        assertTrue(host.top() instanceof BuildActivity);
    }
}
