package app.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import util.Logger;
import util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Downloads a new apk version to the local storage using FTP
 */
public class ApkDownloadTask extends AsyncTask<String, Void, Boolean>
{
	private static final String	storageRoot = Environment.getExternalStorageDirectory().getPath();
	private Context				context;
	private Dialog				progressDialog;

	/**
	 * The task starts as soon as it is constructed. params must hold host, username and password
	 * in that order, because doInBackground reads indexes 0 to 2.
	 */
	public ApkDownloadTask(Context context, String ... params)
	{
		this.context = context;
		execute(params);
	}

	/**
	 * Downloads the apk on the external storage using FTP
	 * @param host The host, optionally followed by ":port"
	 * @param username The user name
	 * @param password The password
	 * @return TRUE if the downloaded file is large enough to be an apk
	 */
	private boolean downloadApk(String host, String username, String password)
	{
		FTPClient ftpClient = new FTPClient();
		boolean success = false;
		FileOutputStream outFile = null;
		try
		{
			ftpClient.setConnectTimeout(10000);
			// "host:port" gives two parts. Any other split keeps the default FTP port 21 and
			// connects to parts[0]; so does a port that fails to parse.
			String[] parts = host.split(":");
			int port = FTP.DEFAULT_PORT;
			if (parts.length == 2)
			{
				try
				{
					port = Integer.parseInt(parts[1]);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
			ftpClient.setDefaultTimeout(10000);
			ftpClient.connect(parts[0], port);
			int reply = ftpClient.getReplyCode();
			// After connection attempt, check the reply code to verify success
			if (!FTPReply.isPositiveCompletion(reply))
			{
				return false;
			}
			// Timeouts are set at each stage, so a stalled server ends the task within about 10
			// seconds per step instead of hanging.
			ftpClient.setSoTimeout(10000);
			if (!ftpClient.login(username, password))
				return false;
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			ftpClient.enterLocalPassiveMode();
			ftpClient.setDataTimeout(10000);
			// Create the local file that receives the download
			File outputFile = new File(storageRoot, "phoenix2.apk");
			outFile = new FileOutputStream(outputFile);
			ftpClient.retrieveFile("phoenix2.apk", outFile);
			// The stream is closed here so the file length below is final. The second close in the
			// finally block has no effect on a FileOutputStream.
			outFile.close();
			ftpClient.logout();
			Logger.log(this, "'" + outputFile.getPath() + "'  length = " + outputFile.length());
			// File size is the only success test: 100 * 1000 = 100,000 bytes or less counts as a
			// failed download.
			if (outputFile.length() > (100 * 1000)) {
				// smaller files aren't an apk file
				success = true;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (outFile != null)
					outFile.close();
				if (ftpClient.isConnected())
					ftpClient.disconnect();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// This is false after any IOException, a refused connection or a failed login.
		return success;
	}

	/**
	 * Executes in the background and does the download from the FTP server
	 * @param params The host and port, username and password
	 * @return Returns TRUE, if download was ok
	 */
	@Override
	protected Boolean doInBackground(String... params)
	{
		Logger.log(this, "doInBackground");
		return downloadApk(params[0], params[1], params[2]);
	}

	@Override
	protected void onPreExecute()
	{
		Logger.log(this, "onPreExecute");
		progressDialog = ViewUtils.createProgressDialog(context);
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		Logger.log(this, "onPostExecute");
		progressDialog.dismiss();
		if (result)
		{
			File outputFile = new File(storageRoot, "phoenix2.apk");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri apkURI = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(outputFile) : FileProvider.getUriForFile(context, context.getPackageName() + ".provider", outputFile);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
			context.startActivity(intent);
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("A network error has occurred. Please retry it again after the connection recovers.");
			builder.setPositiveButton("OK", (di, i) -> di.dismiss());
			builder.create().show();
		}
	}
}
