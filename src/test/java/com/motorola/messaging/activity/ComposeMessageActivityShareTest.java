package com.motorola.messaging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.motorola.messaging.composer.WorkingMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Job 8: what other apps share opens the composer holding it. */
@RunWith(RobolectricTestRunner.class)
public class ComposeMessageActivityShareTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The platform reports free storage on the data partition.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    @Test
    public void sharedTextOpensTheComposerHoldingIt() throws Exception {
        ComposeMessageActivity composer = open(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));

        assertEquals("look at this",
                ((EditText) composer.findViewById(2131296289)).getText().toString());
        assertFalse(workingMessage(composer).hasMMSAttachment());
    }

    private ComposeMessageActivity open(Intent share) {
        share.setClass(mContext, ComposeMessageActivity.class);
        return Robolectric.buildActivity(ComposeMessageActivity.class, share).setup().get();
    }

    private static WorkingMessage workingMessage(ComposeMessageActivity activity) {
        return ReflectionHelpers.getField(activity, "mWorkingMessage");
    }

}
