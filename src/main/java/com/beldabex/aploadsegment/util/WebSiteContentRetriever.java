/*
 * Fetches a page body over HTTP and merges text into HTML templates stored as raw resources, all
 * through one lazily created shared instance. retrieve runs a GET on a client the caller supplies
 * and returns the body or null. The two template methods each read a bundled page fully into
 * memory and put the given content in place of a marker string. No state is kept between calls, so
 * the methods can be called in any order.
 */
package com.beldabex.aploadsegment.util;

import android.content.Context;
import android.util.Log;

import com.beldabex.aploadsegment.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebSiteContentRetriever {
    private static final String TAG = "WebSiteContentRetriever";

    /***************************************************************************************
     Singleton Pattern
     ***************************************************************************************/
    private static WebSiteContentRetriever INSTANCE = null;

    private WebSiteContentRetriever() {}

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static WebSiteContentRetriever getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new WebSiteContentRetriever();
        }
        return INSTANCE;
    }

    /***************************************************************************************
     Methods
     ***************************************************************************************/
    public String retrieve(final Context context, DefaultHttpClient httpClient, String url) {
        // Returns the body only when the server answers 200 with an entity; any other status, a
        // missing entity or an IOException gives null, so callers must treat null as failure.
        HttpGet httpGet = new HttpGet(url);
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity httpEntity = httpResponse.getEntity();
                if(httpEntity != null) {
                    // EntityUtils takes the charset from the response's Content-Type and falls
                    // back to ISO-8859-1 when none is given.
                    return EntityUtils.toString(httpEntity);
                }
            }
        } catch (IOException e) {
            // Aborting releases the connection held by the failed request.
            httpGet.abort();
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Replaces every literal occurrence of divReplaceString in the article template with content.
     * For example, template "<div>@</div>" with marker "@" and content "Hi" gives "<div>Hi</div>".
     * A read failure returns an empty string, a null marker or content throws
     * NullPointerException, and an empty marker inserts content between every character.
     */
    public String parseHtmlOutputString(final Context context, String content, String divReplaceString) {
        InputStream inputStream = context.getResources().openRawResource(R.raw.article);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] byteArray = new byte[4096];
        int count;
        String outputString = "";
        try {
            // A read can return fewer bytes than the buffer holds, so only the first count bytes
            // of each pass are copied.
            while ((count = inputStream.read(byteArray)) != -1) {
                byteArrayOutputStream.write(byteArray, 0, count);
            }
            // Decodes with the platform default charset, so non-ASCII text comes through intact
            // only if the template uses that encoding.
            outputString = byteArrayOutputStream.toString();
            outputString = outputString.replace(divReplaceString, content);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    Log.e(TAG, e1.getMessage(), e1);
                }
            }
        }
        return outputString;
    }

    /**
     * Same steps and edge cases as parseHtmlOutputString, but the template is the
     * no_intenet_connection raw resource.
     */
    public String parseHtmlOutputStringForNoInternet(final Context context, String content, String divReplaceString) {
        InputStream inputStream = context.getResources().openRawResource(R.raw.no_intenet_connection);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] byteArray = new byte[4096];
        int count;
        String outputString = "";
        try {
            while ((count = inputStream.read(byteArray)) != -1) {
                byteArrayOutputStream.write(byteArray, 0, count);
            }
            outputString = byteArrayOutputStream.toString();
            outputString = outputString.replace(divReplaceString, content);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    Log.e(TAG, e1.getMessage(), e1);
                }
            }
        }
        return outputString;
    }
}
