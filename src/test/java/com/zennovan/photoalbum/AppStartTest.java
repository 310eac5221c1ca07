/*
 * Checks under Robolectric that the application object is the MyApplication singleton, that
 * AppConstants holds distinct derived key names and an image directory ending in /Image/, and that
 * ActivityTracker reports foreground only after an activity has been set up.
 */
package com.zennovan.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.dapplication.MyApplication;
import com.zennovan.photoalbum.dutil.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.zennovan.photoalbum.activity.StartForDiskActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsReady() {
        assertTrue(TestSupport.app() instanceof MyApplication);
        assertEquals(TestSupport.app(), MyApplication.getInstance());
        // key names are derived, distinct and not the plain names
        assertNotEquals("local_pwd", AppConstants.keyLocalPwd);
        assertNotEquals(AppConstants.keyUserIdTrue, AppConstants.keyUserIdFake);
        assertTrue(AppConstants.imageDir.endsWith("/Image/"));
        // A directory built by string concatenation from a null base would begin with the text
        // null, which this rules out.
        assertFalse(AppConstants.imageDir.startsWith("null"));
        // the tracker was registered: a started activity counts as foreground
        assertFalse(ActivityTracker.getInstance().isInForeground());
        // setup() drives the activity through create, start and resume.
        Robolectric.buildActivity(StartForDiskActivity.class).setup();
        assertTrue(ActivityTracker.getInstance().isInForeground());
    }
}
