/*
 * Uncaught-exception handler that logs the error, sends the stack trace to DorrevikSdk.serverUrl
 * inside a GET request header, and then kills the process. The request uses 5-second connect and
 * read timeouts, so an unreachable server delays the kill only briefly. The finally block kills
 * the process whether the request succeeds, fails with an I/O error or throws anything else.
 */
package android.sowrdlengend.main.dangle;

import android.os.Process;
import engine.GeneralUtils;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

final class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    final Midlet midlet;

    CrashReportHandler(Midlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        System.out.println("发送异常报告");
        GeneralUtils.logToSecondFile(ex.getLocalizedMessage());
        HttpGet getRequest = new HttpGet(DorrevikSdk.serverUrl);
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 5000);
        HttpClient httpClient = new DefaultHttpClient(params);
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            // The report joins the localized message, toString and full stack trace with commas.
            // Encoding it as UTF-8 URL form keeps newlines and non-ASCII text out of the raw
            // header value.
            String exceptionInfo = ex.getLocalizedMessage() + "," + ex.toString() + "," + sw.toString();
            System.out.println(exceptionInfo);
            String encodedException = URLEncoder.encode(exceptionInfo, "UTF-8");
            getRequest.setHeader("exception:[CSP:" + DorrevikSdk.maxRetries + "]", encodedException);
            // The response is stored on the midlet, but the process is killed right after, so
            // nothing in this handler reads it.
            this.midlet.httpResponse = httpClient.execute(getRequest);
            Process.killProcess(Process.myPid());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Process.killProcess(Process.myPid());
            return;
        } catch (IOException e) {
            e.printStackTrace();
            Process.killProcess(Process.myPid());
            return;
        } finally {
            Process.killProcess(Process.myPid());
        }
    }
}
