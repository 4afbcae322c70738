/*
 * Checks that the launcher activity's Cordova host routes a call to the CDVBarcode service. A
 * delay of 10 ms, after the main looper has run that long, must answer the call's id with an OK
 * string message.
 */
package com.garrevik.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsHostThatReachesThePluginByItsServiceName() throws Exception {
        CordovaHost host = new CordovaHost();
        String id = host.exec("delay", "[{\"ms\":10}]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(host.received(), host.received().contains("S01 " + id + " sOK"));
    }
}
