/*
 * Performs HTTP GET or POST requests and returns the body as text or bytes. openConnection builds
 * the request with gzip and User-Agent headers and runs it on a new client each time. It returns
 * the body stream, unwrapped from gzip when the server says so, and fetchText and fetchBytes read
 * that stream fully and close it. Many failures come back as null rather than as exceptions, so
 * callers must check the result.
 */
package gr.quavevan.android.geoads;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public  class HttpHelper {
    private static Context appContext = null;
    
    private static HttpHelper instance = null;
    
    /**
     * The first context given is kept in a static field and later ones are ignored; every caller
     * shares the one instance.
     */
    public static HttpHelper getInstance(Context context) {
    	if (appContext == null) {
    		appContext = context;
    	}
    	if (instance == null) {
    		instance = new HttpHelper();
    	}
    	return instance;
    }
    
    // Fetch and return text content from the specified URL
    public String fetchText(String url, List<NameValuePair> data, boolean usePost, boolean requestApi) throws IOException {
        // Reads the body with the platform default charset. A null stream or a read error yields
        // null, while connection errors from openConnection are thrown.
        InputStream in = openConnection(url, data, usePost, requestApi);
        String serverResult = null;
        
        if (in != null) {
            StringWriter writer = new StringWriter();
            try {
				IOUtils.copy(in, writer);
				in.close();
				serverResult = writer.toString();
            } catch (IOException e) {
            }
        }
        return serverResult;
    }
    
    // Fetch and return content from the specified URL in byte array
    public byte[] fetchBytes(String url, List<NameValuePair> data, boolean usePost, boolean requestApi) throws IOException {
        InputStream in = openConnection(url, data, usePost, requestApi);
        byte[] buffer = null;
        
        if (in != null) {
            try {
				// Loads the whole body into memory; a read error yields null.
				buffer = IOUtils.toByteArray(in);
				in.close();
            } catch (IOException e) {
            }
        }
        return buffer;
    }
    
    /**
     * Returns the response stream still open, or null for a malformed GET URL, a reply without a
     * readable body, or a protocol error; other IOExceptions propagate. The status code is not
     * examined, so an error page comes back like any other body.
     */
    private InputStream openConnection(String url, List<NameValuePair> data, boolean usePost, boolean requestApi) throws IOException {
        InputStream in = null;
        
        // The app's versionName goes into the User-Agent, with NA if it cannot be read.
        String appVersionName = "NA";
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            appVersionName = pInfo.versionName;
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String userAgent = "CityGuide/" + appVersionName + " Android";
        
        HttpRequestBase request;
        if (usePost) {
            // POST request
            request = new HttpPost(url);
            request.setHeader("Accept-Encoding", "gzip");
            request.setHeader("User-Agent", userAgent);

            try {
                ((HttpPost)request).setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {
            	// GET request
                request = new HttpGet(url);
                request.setHeader("Accept-Encoding", "gzip");
                request.setHeader("User-Agent", userAgent);
                
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        // A new client is built for each call and set to HTTP/1.1, so nothing carries over between
        // requests.
        HttpClient httpclient = new DefaultHttpClient(params);
        HttpResponse httpResp;
        
        try {
            httpResp = httpclient.execute(request);
            
            if (httpResp.getEntity() == null) {
                return null;
            }
            try {
                in = httpResp.getEntity().getContent();
            } catch (IllegalStateException e) {
                return null;
            } catch (IOException e) {
                return null;
            }
            
            Header contentEncoding = httpResp.getFirstHeader("Content-Encoding");
            
            // Only an explicit gzip Content-Encoding triggers decompression; if the gzip header
            // cannot be read, the stream becomes null.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                try {
                    in = new GZIPInputStream(in);
                } catch (IOException e) {
                    in = null;
                }
            }
            
        } catch (ClientProtocolException e) {
        	return null;
        }
        
        return in;
    }
}
