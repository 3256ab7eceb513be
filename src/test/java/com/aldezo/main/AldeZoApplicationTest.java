package com.aldezo.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.aldezo.main.dialogs.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: Robolectric creates the Application that the manifest names, and its onCreate runs. */
@RunWith(RobolectricTestRunner.class)
public class AldeZoApplicationTest {

    @Test
    public void manifestApplicationStarts() {
        // The instance check fails if Robolectric built any Application class other than the one
        // the manifest names.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AldeZoApplication);
        // The bus is read through the singleton right after start-up, before any activity has been
        // launched.
        assertNotNull(SessionManager.getInstance().getBus());
    }
}
