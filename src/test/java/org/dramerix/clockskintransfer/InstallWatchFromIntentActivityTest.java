package org.dramerix.clockskintransfer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallWatchFromIntentActivityTest {
    @Test
    public void anyOtherFileIsAnInvalidWatchface() {
        assertEquals("Invalid watchface", WatchHost.status(WatchHost.handOver("notes.txt", "notes".getBytes())));
    }
}
