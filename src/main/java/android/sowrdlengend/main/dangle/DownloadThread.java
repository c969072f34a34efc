/*
 * Downloads an update package from the given URL on its own thread into the app's cache folder. As
 * bytes arrive it updates Midlet's shared download dialog, then hands the saved file to
 * Midlet.installApk. The dialog is cancelled on every outcome: success, a non-200 status, or an
 * exception, which is only logged.
 */
package android.sowrdlengend.main.dangle;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class DownloadThread extends Thread
{
  private final String url;
  final Midlet owner;

  DownloadThread(Midlet midlet, String url)
  {
    this.owner = midlet;
    this.url = url;
  }

  public final void run()
  {
    // the app's own cache, which no other app may write; the installer may enter the folder and
    // read the package
    String cacheDir = this.owner.getCacheDir().getPath() + "/download_cache";
    File cacheFolder = new File(cacheDir);
    // If mkdir fails, the FileOutputStream below throws and the catch cancels the dialog.
    if (!cacheFolder.exists())
      cacheFolder.mkdir();
    cacheFolder.setExecutable(true, false);
    String apkPath = cacheDir + "/sjcsupdate.apk";
    HttpGet request = new HttpGet(this.url);
    try
    {
      HttpResponse response = new DefaultHttpClient().execute(request);
      // Only status 200 writes anything; any other status skips the file and the install.
      if (response.getStatusLine().getStatusCode() == 200)
      {
        HttpEntity entity = response.getEntity();
        InputStream in = entity.getContent();
        try
        {
        // total size in KB, at least 1 so the progress division is safe
        long totalKb = entity.getContentLength() / 1024L;
        if (totalKb <= 0L)
          totalKb = 1L;
        FileOutputStream out = new FileOutputStream(apkPath);
        try
        {
        byte[] buffer = new byte[8192];
        int count;
        long received = 0L;
        // The bar always runs 0 to 100, so the loop reports a percentage rather than bytes.
        Midlet.downloadDialog.setMax(100);
        Midlet.downloadDialog.setProgress(0);
        while (true)
        {
          count = in.read(buffer);
          if (count == -1)
            break;
          out.write(buffer, 0, count);
          received += count;
          // The whole KB received times 100 is divided by the total KB. For example, 1,024,000 of
          // 2,048,000 bytes gives 1000*100/2000 = 50. Dividing by 1024 first keeps the bar at 0
          // until a full KB has arrived.
          int percent = (int)(received / 1024L * 100L / totalKb);
          Midlet.downloadDialog.setProgress(percent);
        }
        }
        finally
        {
          out.close();
        }
        // This runs only after the output stream is closed, so the file is complete before other
        // apps may read it.
        new File(apkPath).setReadable(true, false);
        }
        finally
        {
          in.close();
        }
        // The input stream is closed and the dialog dismissed before the installer starts, so the
        // installer gets the finished package.
        Midlet.downloadDialog.cancel();
        Midlet.installApk(this.owner, apkPath);
      }
      else
      {
        Midlet.downloadDialog.cancel();
        Log.e("DownloadThread", "update download failed with status " + response.getStatusLine().getStatusCode());
      }
    }
    catch (Exception e)
    {
      Midlet.downloadDialog.cancel();
      Log.e("DownloadThread", "update download failed", e);
    }
  }
}
