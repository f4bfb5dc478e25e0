/*
 * Sends one blocking HTTP request and returns the whole response body as a string. makeServiceCall
 * builds a query string or form body through getEncodedData, opens an HttpURLConnection, adds the
 * optional Token header and reads the reply line by line. Errors are logged and turned into a null
 * result instead of being thrown, so callers must check for null. Android forbids network calls on
 * the main thread, so this must be called from a background thread.
 */
package com.quadalix.impella.utility;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class ServiceHandler {
	
    /**
     * Only POST is tested for, so any method value other than POST is sent as GET.
     */
    public final static int GET = 1,POST = 2;
	private static final String DEBUG_TAG = "HttpResponse";
 
    /**
     * Parameters are URL-encoded and appended after "?", e.g. {q: "a b"} gives url?q=a+b; an empty
     * map still leaves a trailing "?". With POST they are sent as the form body instead. The Token
     * header is sent only when Token is non-null.
     */
    public String makeServiceCall(String url, int method,Map<String, String> params, String Token) {
            // A null params map makes getEncodedData throw NullPointerException, which is not
            // caught here.
            String encodedPair = getEncodedData(params);
            BufferedReader in = null;
            String response = null;
            try {
                    HttpURLConnection client = (HttpURLConnection) new URL(method == POST ? url : url+"?"+encodedPair).openConnection();

                                        // Timeouts are in milliseconds: 15 s to connect and 10 s
                                        // per read.
                                        client.setReadTimeout(10000);
                                        client.setConnectTimeout(15000);
                                        client.setRequestMethod(method == POST ? "POST" : "GET");
                                        if(Token!=null) client.setRequestProperty("Token", Token);
                                        client.setDoInput(true);
                                        client.setDoOutput(method == POST);
                                        // Starts the query
                                        client.connect();
                    // A POST sends the same encoded pairs as its form body.
                    if (method == POST) {
                            client.getOutputStream().write(encodedPair.getBytes("UTF-8"));
                    }
                    // The status is only logged; for a status of 400 or more getInputStream throws
                    // IOException, so an error status also gives a null result.
                    int status = client.getResponseCode();
                    Log.d(DEBUG_TAG, "The response is: " + status);

                    StringBuilder sb = new StringBuilder();
                     in = new BufferedReader( new InputStreamReader(client.getInputStream()));
                    // readLine strips line endings and each line gets "\n" re-added, so a
                    // non-empty result always ends with a newline even if the server's body did
                    // not.
                    while ((response = in.readLine()) != null) {
                            sb = sb.append(response + "\n");
                    }
                    response = sb.toString();
                    Log.i("custom_check", "The values received in the store part are as follows:");
                    Log.i("custom_check", response);
                    
            } catch (MalformedURLException e) {
                    // Thrown by the URL constructor before any reading, so response is still null
                    // here.
                    e.printStackTrace();
            } catch (IOException e) {
                    // A failed call returns null, never a partly read body.
                    response = null;
                    e.printStackTrace();
            } 
             finally 
             {
            	 if (in != null) {
                     try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
                 }
             }
            return response;
    }
       
    /**
     * Only values are URL-encoded; keys are used as given, and pairs follow the map's iteration
     * order. A null value makes URLEncoder.encode throw NullPointerException.
     */
    private String getEncodedData(Map<String, String> data) {
            StringBuilder sb = new StringBuilder();
            for(String key : data.keySet()) {
                    String value = null;
                    try {
                            value = URLEncoder.encode(data.get(key), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                            // UTF-8 is supported on every Java platform, so this branch is not
                            // expected to run.
                            e.printStackTrace();
                    }
                    // The separator goes only between pairs, e.g. {a: "1", b: "x y"} gives
                    // a=1&b=x+y, and an empty map gives an empty string.
                    if(sb.length()>0) sb.append("&");
                    sb.append(key + "=" + value);
            }
            return sb.toString();
    }
    
 
}
