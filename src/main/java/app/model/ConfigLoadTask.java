/*
 * Parses the two downloaded files into the shared ProgramConfig instance on a background thread,
 * behind a progress dialog. The constructor starts the task at once. doInBackground parses the
 * program file first and reads the printer file only if that parse succeeds. onPostExecute then
 * shows an alert on failure, saves the configuration either way and deletes both files from app
 * storage.
 */
package app.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import util.Logger;
import util.ViewUtils;

import java.io.FileInputStream;
import java.io.IOException;

class ConfigLoadTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;

    private Dialog progressDialog;

    private String programFile;

    private String configFile;

    public ConfigLoadTask(Context context, String programFile, String configFile) {
        this.context = context;
        this.programFile = programFile;
        this.configFile = configFile;
        this.execute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Logger.log(this, "doInBackground");
        boolean status = true;
        ProgramConfig data = ProgramConfig.instance();
        FileInputStream inputStream;
        try {
            inputStream = this.context.openFileInput(this.programFile);
            status = data.parseXml(inputStream);
            inputStream.close();

            // The second file is opened only after the first parses, so a failed parse skips it
            // and keeps status false.
            if (status) {
                inputStream = this.context.openFileInput(this.configFile);
                status = data.readPrinters(inputStream);
                inputStream.close();
            }
        } catch (IOException ex) {
            // Any open or read failure, including a missing file, is reported the same way as a
            // failed parse.
            status = false;
        }

        return status;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        Logger.log(this, "onPostExecute");
        this.progressDialog.dismiss();

        if (!status) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Program decode error has occurred.");
            builder.setPositiveButton("OK", (dialog, which) -> dismissDialog(dialog, which));
            builder.create().show();
        }
        // Saving and deleting run after every attempt, so the downloaded files are removed even
        // when parsing failed.
        ProgramConfig.save(this.context);
        this.context.deleteFile(this.programFile);
        this.context.deleteFile(this.configFile);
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
}
