/*
 * Checks how ValidateRecipientsActivity handles SENDTO intents against the recipient limit stored
 * in MsgSettings. start resolves the intent through the package manager, so the manifest's filter
 * must route it to this activity, and then builds it. The activity's reply is read either from
 * what it started on the application or from its own result code and intent. The activity's alert
 * is fetched and confirmed through pressOk. The preferences are written in the middle of the first
 * test, so its steps depend on that order. The second test confirms the cut list survives the
 * activity being recreated.
 */
package com.motorola.messaging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.motorola.messaging.ShadowPlatformActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformActivity.class)
public class ValidateRecipientsActivityTest {

    private Context mContext;

    @Before
    public void setUp() {
        // The application context supplies both the shared preferences and the package manager
        // that the tests use.
        mContext = RuntimeEnvironment.getApplication();
    }

    /** SENDTO as another app sends it, resolved through the manifest. */
    private Activity start(String uri, boolean cutAndProceed) {
        // The recipients are comma-separated in the sms: URI, and the composer receives them
        // joined with semicolons.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
        if (cutAndProceed) {
            intent.putExtra("KEY_CUT_RECIPIENTS_AND_PROCEED", true);
        }
        // Limiting the resolution to this package keeps other apps' handlers out; the assertion
        // then proves the manifest sends SENDTO here.
        intent.setPackage(mContext.getPackageName());
        String target = mContext.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(ValidateRecipientsActivity.class.getName(), target);
        intent.setClassName(mContext, target);
        return Robolectric.buildActivity(ValidateRecipientsActivity.class, intent).setup().get();
    }

    /** The next activity that the app started (the host records them on the application). */
    private Intent nextStarted() {
        // Each call consumes one recorded start, so a null means nothing new was started since the
        // last call.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static AlertDialog pressOk() {
        // Idles first so the dialog the activity posted exists, then idles again after OK so its
        // follow-up work has run.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /**
     * Job: with the carrier's limit off (the default), any count goes on to the composer.
     * With it on (3 here): over the limit, the alert names the limit and OK returns result 100
     * with it; with KEY_CUT_RECIPIENTS_AND_PROCEED the alert lists the removed ones and OK opens
     * the composer with the first three; within the limit the composer opens at once.
     */
    @Test
    public void checksTheRecipientCountBeforeTheComposer() {
        // Five recipients with no limit configured go straight on to the composer, with no dialog.
        Activity unlimited = start("sms:111,222,333,444,555", false);
        Intent composer = nextStarted();
        assertEquals(ComposeMessageActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals("111;222;333;444;555", composer.getStringExtra("address"));
        assertTrue(unlimited.isFinishing());

        // Sets the limit to 3 for the rest of this test; commit writes synchronously, before the
        // next activity is built.
        mContext.getSharedPreferences("MsgSettings", 0).edit()
                .putBoolean("MaxNumRecipientsEnable", true).putInt("MaxNumRecipients", 3).commit();
        // Five is over the limit of 3, and no cut flag is set.
        Activity over = start("sms:111,222,333,444,555", false);
        AlertDialog dialog = pressOk();
        assertEquals("A message can have at most 3 recipients.",
                shadowOf(dialog).getMessage().toString());
        // Result 100 carries the limit back under KEY_MAX_RECIPIENTS, and no composer is started.
        assertEquals(100, shadowOf(over).getResultCode());
        assertEquals(3, shadowOf(over).getResultIntent().getIntExtra("KEY_MAX_RECIPIENTS", 0));
        assertNull(nextStarted());
        assertTrue(over.isFinishing());

        // With the cut flag, the first three recipients are kept, the two over the limit are named
        // in the alert, and the body parameter travels on as EXTRA_TEXT.
        Activity cut = start("sms:111,222,333,444,555?body=hi", true);
        dialog = pressOk();
        assertEquals("A message can have at most 3 recipients. These recipients were removed: "
                + "444, 555", shadowOf(dialog).getMessage().toString());
        composer = nextStarted();
        assertEquals(ComposeMessageActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals("111;222;333", composer.getStringExtra("address"));
        assertEquals("hi", composer.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(composer.getBooleanExtra("multiple_recipients", false));
        assertTrue(cut.isFinishing());

        // Exactly three recipients meet the limit of 3, so the composer opens with no alert, still
        // marked as having multiple recipients.
        Activity within = start("sms:111,222,333", false);
        composer = nextStarted();
        assertEquals(ComposeMessageActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals("111;222;333", composer.getStringExtra("address"));
        assertTrue(composer.getBooleanExtra("multiple_recipients", false));
        assertTrue(within.isFinishing());
    }

    /** Recreated (a rotation) before OK, the cut recipients still open the composer. */
    @Test
    public void cutRecipientsOpenTheComposerAfterRecreation() {
        mContext.getSharedPreferences("MsgSettings", 0).edit()
                .putBoolean("MaxNumRecipientsEnable", true).putInt("MaxNumRecipients", 3).commit();
        // The class is set directly here because the manifest routing is already covered by the
        // first test.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:111,222,333,444"))
                .putExtra("KEY_CUT_RECIPIENTS_AND_PROCEED", true)
                .setClass(mContext, ValidateRecipientsActivity.class);
        // Recreating before OK means the dialog and the cut list must come from the new instance.
        Robolectric.buildActivity(ValidateRecipientsActivity.class, intent).setup().recreate();
        pressOk();
        Intent composer = nextStarted();
        assertEquals(ComposeMessageActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals("111;222;333", composer.getStringExtra("address"));
    }
}
