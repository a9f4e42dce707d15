/*
 * Fetches two files over FTP on a background thread and, when both arrive, hands them to
 * ConfigLoadTask for parsing. The constructor starts the task at once. onPreExecute shows a
 * progress dialog on the UI thread, and doInBackground runs the download. onPostExecute dismisses
 * that dialog, then either starts the load or shows a network error alert. The progressDialog
 * field is the state shared between the pre and post steps.
 */
package app.model;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import util.Logger;
import util.ViewUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public class ConfigDownloadTask extends AsyncTask<String, Void, Boolean> {

    private Context context;

    private Dialog progressDialog;

    public ConfigDownloadTask(Context context, String... param) {
        this.context = context;
        // Calling execute here means the task runs as soon as it is built; param must hold the
        // host, username and password in that order.
        this.execute(param);
    }

    @Override
    protected Boolean doInBackground(String... param) {
        Logger.log(this, "doInBackground");
        // The host may carry a port after a colon, and the result is true only when both files
        // were retrieved.
        return downloadConfig(param[0], param[1], param[2]);
    }

    @Override
    protected void onPostExecute(Boolean status) {
        Logger.log(this, "onPostExecute");
        // The dialog from onPreExecute is closed whether the download succeeded or not.
        this.progressDialog.dismiss();

        // On success the load task reads both files from app-private storage, where downloadConfig
        // wrote them under the same names.
        if (status) {
            // parse the downloaded files
            new ConfigLoadTask(this.context, "AX.prg", "AX.cfg");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("A network error has occurred. Please retry it again after the connection recovers.");
            builder.setPositiveButton("OK", (dialog, which) -> dismissDialog(dialog, which));
            builder.create().show();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        Logger.log(this, "onPreExecute");
        this.progressDialog = ViewUtils.createProgressDialog(this.context);
        this.progressDialog.show();
    }

    private boolean downloadConfig(String host, String username, String password) {
        FTPClient deviceLink = new FTPClient();
        FileOutputStream os = null;
        boolean status = false;

        try {
            deviceLink.setDefaultTimeout(10000);
            // For example, "host:2121" gives port 2121. Without a port, with an unparsable one or
            // with more than one colon, the default 21 is kept.
            String[] params = host.split(":");

            int port = 21;
            if (params.length == 2) {
                try {
                    port = Integer.parseInt(params[1]);
                } catch (NumberFormatException ex) {
                }
            }

            deviceLink.setConnectTimeout(10000);
            deviceLink.connect(params[0], port);

            int replyCode = deviceLink.getReplyCode();
            // Only a positive completion reply from the server leads on to login; otherwise status
            // stays false.
            if (FTPReply.isPositiveCompletion(replyCode)) {
                deviceLink.setSoTimeout(10000);

                if (deviceLink.login(username, password)) {
                    deviceLink.setFileType(FTP.BINARY_FILE_TYPE);

                    // Passive mode is set before the transfers, so the client opens each data
                    // connection itself.
                    deviceLink.enterLocalPassiveMode();
                    deviceLink.setDataTimeout(10000);
                    // Each file is written to app-private storage under its server name, replacing
                    // any earlier copy.
                    os = this.context.openFileOutput("AX.prg", Context.MODE_PRIVATE);
                    boolean program = deviceLink.retrieveFile("AX.prg", os);
                    os.close();
                    os = this.context.openFileOutput("AX.cfg", Context.MODE_PRIVATE);
                    boolean config = deviceLink.retrieveFile("AX.cfg", os);
                    os.close();
                    deviceLink.logout();

                    // Success needs both retrievals to report true; a refused reply or failed
                    // login leaves status false.
                    status = program && config;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Closes a stream left open by an exception and drops the connection, so a failure
            // midway does not leave the link connected.
            try {
                if (os != null) {
                    os.close();
                }
                if (deviceLink.isConnected()) {
                    deviceLink.disconnect();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return status;
    }
}
