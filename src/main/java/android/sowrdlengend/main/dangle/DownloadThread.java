package android.sowrdlengend.main.dangle;

import android.os.Environment;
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

  DownloadThread(Midlet midlet, String paramString)
  {
    this.owner = midlet;
    this.url = paramString;
  }

  public final void run()
  {
    String str1 = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getPath())).append("/download_cache").toString();
    File localFile = new File(str1);
    if (!localFile.exists())
      localFile.mkdir();
    String str2 = this.url;
    HttpGet localHttpGet = new HttpGet(str2);
    try
    {
      HttpResponse localHttpResponse = new DefaultHttpClient().execute(localHttpGet);
      if (localHttpResponse.getStatusLine().getStatusCode() == 200)
      {
        HttpEntity localHttpEntity = localHttpResponse.getEntity();
        InputStream localInputStream = localHttpEntity.getContent();
        try
        {
        // total size in KB, at least 1 so the progress division is safe
        long l1 = localHttpEntity.getContentLength() / 1024L;
        if (l1 <= 0L)
          l1 = 1L;
        FileOutputStream localFileOutputStream = new FileOutputStream(new StringBuilder(String.valueOf(str1)).append("/sjcsupdate.apk").toString());
        try
        {
        byte[] arrayOfByte = new byte[8192];
        int i;
        long l2 = 0L;
        Midlet.downloadDialog.setMax(100);
        Midlet.downloadDialog.setProgress(0);
        while (true)
        {
          i = localInputStream.read(arrayOfByte);
          if (i == -1)
            break;
          localFileOutputStream.write(arrayOfByte, 0, i);
          l2 += i;
          int j = (int)(l2 / 1024L * 100L / l1);
          Midlet.downloadDialog.setProgress(j);
        }
        }
        finally
        {
          localFileOutputStream.close();
        }
        }
        finally
        {
          localInputStream.close();
        }
        Midlet.downloadDialog.cancel();
        Midlet.installApk(this.owner, new StringBuilder(String.valueOf(str1)).append("/sjcsupdate.apk").toString());
      }
      else
      {
        Midlet.downloadDialog.cancel();
        Log.e("DownloadThread", "update download failed with status " + localHttpResponse.getStatusLine().getStatusCode());
      }
    }
    catch (Exception localException)
    {
      Midlet.downloadDialog.cancel();
      Log.e("DownloadThread", "update download failed", localException);
    }
  }
}
