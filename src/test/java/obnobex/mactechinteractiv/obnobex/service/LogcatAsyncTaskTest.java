/*
 * Runs LogcatAsyncTask on a plain activity and checks the intent it starts. That intent is a
 * chooser wrapping a multi-attachment send, with fixed recipients and subject and a file-provider
 * URI to a logcat_ file. It carries a read grant and is started even though the log dump can't
 * run.
 */
package obnobex.mactechinteractiv.obnobex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogcatAsyncTaskTest {

    @Test
    public void opensAnEmailChooserWithTheLogAttachedEvenWhenTheDumpFails() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // this machine has no logcat to run: the dump fails and the e-mail goes all the same
        new LogcatAsyncTask(activity).execute().get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in its EXTRA_INTENT extra.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertArrayEquals(new String[] {"dev1@mail.example", "dev2@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback info", email.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri log = email.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The URI is passed as the failure message, so a mismatch shows what was produced.
        assertTrue(log.toString(), log.toString().matches("content://com.inmystream.radiox.fileprovider/.*/logcat_\\d+\\.txt"));
        // Without this grant, the mail app couldn't open the attached log through the file
        // provider.
        assertTrue((email.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
