/*
 * Checks that DebugLog writes nothing while disabled and logs to the default tag and to a given
 * tag once it is enabled.
 */
package com.zalrerex.logging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
    @Test
    public void logsOnlyWhenEnabled() {
        DebugLog.logDebug("off");
        DebugLog.logVerbose("T", "off");
        // The off calls must leave both tags empty.
        assertEquals(0, ShadowLog.getLogsForTag("ZalreRexManager").size() + ShadowLog.getLogsForTag("T").size());
        DebugLog.setEnabled(true);
        try {
            DebugLog.logDebug("on");
            DebugLog.logVerbose("T", "on");
        } finally {
            // Disabling in finally restores the off state for other tests even if a call throws.
            DebugLog.setEnabled(false);
        }
        // Index 0 holds the "on" message because the earlier off calls logged nothing.
        assertEquals("on", ShadowLog.getLogsForTag("ZalreRexManager").get(0).msg);
        assertEquals("on", ShadowLog.getLogsForTag("T").get(0).msg);
    }
}
