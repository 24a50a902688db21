/*
 * Dumps the app's logcat to a timestamped text file on a background thread, then opens an email
 * chooser with that file attached through a FileProvider. The constructor picks the folder, and
 * doInBackground writes and sends. A weak context reference lets a destroyed caller be collected;
 * in that case no email is started.
 */
package obnobex.mactechinteractiv.obnobex.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LogcatAsyncTask extends AsyncTask {

    private static final String LOG_APP_NAME = "logcat_%s.txt";
    private final WeakReference<Context> mContext;

    private String mPath;

    public LogcatAsyncTask(Context context) {
        this.mContext = new WeakReference<>(context);

        // define path
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mPath = Environment.getExternalStorageDirectory().toString();

        } else {
            mPath = context.getApplicationContext().getFilesDir().toString() +  "/com.example.stazioneweb/";
        }
    }

    @Override
    protected Void doInBackground(Object[] objects) {
        // The name uses whole seconds, so 1234567 ms gives logcat_1234.txt, and two runs in the
        // same second share one name.
        File outputFile = new File(mPath, String.format(LOG_APP_NAME, System.currentTimeMillis() / 1000));

        try {
            // write app logs to text file
            Runtime.getRuntime().exec("logcat -v time -d -f " + outputFile.getAbsolutePath()).waitFor();

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        // send an email with app logs
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("vnd.android.cursor.dir/email");
        String[] to = {"dev1@mail.example", "dev2@mail.example"};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

        Context context = mContext.get();
        if (context == null) return null;

        // the attachment, shared through the app's FileProvider
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(FileProvider.getUriForFile(context, "com.inmystream.radiox.fileprovider", outputFile));
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Lets the chosen mail app read the content URI of the attachment.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // the mail subject
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback info");
        String message = "VERSION_CODE: 21";
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        context.startActivity(Intent.createChooser(emailIntent, "Send Email"));

        return null;
    }
}
