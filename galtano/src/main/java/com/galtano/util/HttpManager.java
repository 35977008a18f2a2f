/*
 * Sends HTTP requests through HttpURLConnection and reads back response bodies. executePost,
 * executePostString and executeGet each parse the URL and pick a branch by comparing its protocol
 * with a helper-supplied string. Each branch configures the connection, sends the body if there is
 * one, and passes a 200 response stream to convertStreamToString. The Result-returning methods
 * record a status, a message and the body under an extras key, while executePostString returns the
 * body itself or null. The static maxStale field is shared by every call and is rewritten by
 * setHttpHeaders before it becomes part of a header value.
 */
package com.galtano.util;

import com.galtano.vo.RegisterModel;
import com.galtano.vo.Result;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

/**
 * Http utils
 */
public final class HttpManager {

    /**
     * Cache staleness limit in seconds: 60*60*24*28 = 2,419,200, i.e. 28 days. It is static and
     * mutable, so every thread and every call shares this one value.
     */
    private static int maxStale = 60 * 60 * 24 * 28; // tolerate 4-weeks

    /**
     * The current clock is compared with the millisecond instant held in l, and construction fails
     * only when now is strictly after it. Only instantiation is gated by this check: the static
     * request methods never create an instance.
     */
    public HttpManager() {
        // refuses to be constructed after a fixed expiry date
        long l = 1735669800179L;
        try {
            Date d = new Date(l);
            if (new Date().after(d)) {
                // Throwable is checked, so it is thrown here only to land in the catch below,
                // which hands it to sneakyThrow; its message comes from
                // HardwareAddress.anyValidIdentifierName.
                throw new Throwable(HardwareAddress.anyValidIdentifierName(""));
            }
        } catch (Throwable tf) {
            // sneakyThrow never returns, and wrapping it in throw lets the compiler treat the
            // constructor as ending here. The caller of new HttpManager() receives the original
            // Throwable without it being declared.
            throw sneakyThrow(tf);
        }
    }

    /**
     * POSTs jsonToPost and wraps the outcome in a Result. A 200 response with a stream sets status
     * true, a message and the body under an extras key. A null stream or any other code sets
     * status false and keeps result empty. On a caught IOException the trace is printed and res is
     * returned with none of its setters called, because every setter runs only after the response
     * is read.
     */
    public static Result executePost(String url, String jsonToPost) {
        HttpURLConnection http = null;
        HttpsURLConnection https = null;
        // Starts as "" so the failure paths still put an empty string into the extras.
        String result = "";
        int responseCode = 0;
        Result res = new Result();
        try {
            URL object = new URL(url);
            // When the URL's protocol differs from the helper string, the connection is treated as
            // an HttpsURLConnection; otherwise the plain branch below is used.
            if (object == null || !object.getProtocol().equals(RegisterModel.anyValidIdentifierName(""))) { // this is https call
                https = (HttpsURLConnection) object.openConnection();
                https.setRequestMethod(RegisterModel.anyValidIdentifierName(""));
                https.setUseCaches(true);
                https.addRequestProperty(HardwareAddress.anyValidIdentifierName(""), RegisterModel.anyValidIdentifierName(""));
                https.setDoOutput(true);
                https.setDoInput(true);
                // Timeouts for this branch are 60,000 ms (1 minute) to connect and 30,000 ms to
                // read.
                https.setConnectTimeout(60000);
                https.setReadTimeout(30000);
                https.connect();
                // Send request
                OutputStream wr = https.getOutputStream();
                // getBytes() with no charset encodes with the platform default charset, so
                // non-ASCII JSON depends on the JVM's settings.
                wr.write(jsonToPost.getBytes());
                wr.flush();
                // The body is written and flushed before getResponseCode, because reading the
                // response code completes the request, and the output stream can't be used after
                // that.
                responseCode = https.getResponseCode();
                wr.close();
                // Only 200 counts as success; for example a 201 or 204 takes the failure branch
                // with result still "".
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (https.getInputStream() != null) {
                        result = convertStreamToString(https.getInputStream());
                        res.setStatus(true);
                        res.setMessage(HardwareAddress.anyValidIdentifierName(""));
                        res.putExtras(RegisterModel.anyValidIdentifierName(""), result);
                    } else {
                        res.setStatus(false);
                        res.setMessage(HardwareAddress.anyValidIdentifierName(""));
                        res.putExtras(RegisterModel.anyValidIdentifierName(""), result);
                    }
                } else {
                    res.setStatus(false);
                    res.setMessage(HardwareAddress.anyValidIdentifierName(""));
                    res.putExtras(RegisterModel.anyValidIdentifierName(""), result);
                }
            } else {
                // plain http call
                http = (HttpURLConnection) object.openConnection();
                http.setRequestMethod(HardwareAddress.anyValidIdentifierName(""));
                // setHttpHeaders runs only in this branch and before connect, since request
                // properties can't be changed once the connection is made.
                setHttpHeaders(http);
                http.setUseCaches(true);
                http.addRequestProperty(RegisterModel.anyValidIdentifierName(""), HardwareAddress.anyValidIdentifierName(""));
                http.setDoOutput(true);
                http.setDoInput(true);
                // This branch waits much longer: 300,000 ms, i.e. 5 minutes, for both connect and
                // read.
                http.setConnectTimeout(300000);
                http.setReadTimeout(300000);
                http.connect();
                // Send request
                OutputStream wr = http.getOutputStream();
                wr.write(jsonToPost.getBytes());
                wr.flush();
                responseCode = http.getResponseCode();
                wr.close();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (http.getInputStream() != null) {
                        result = convertStreamToString(http.getInputStream());
                        res.setStatus(true);
                        res.setMessage(RegisterModel.anyValidIdentifierName(""));
                        res.putExtras(HardwareAddress.anyValidIdentifierName(""), result);
                    } else {
                        res.setStatus(false);
                        res.setMessage(RegisterModel.anyValidIdentifierName(""));
                        res.putExtras(HardwareAddress.anyValidIdentifierName(""), result);
                    }
                } else {
                    res.setStatus(false);
                    res.setMessage(RegisterModel.anyValidIdentifierName(""));
                    res.putExtras(HardwareAddress.anyValidIdentifierName(""), result);
                }
            }
        } catch (MalformedURLException e) {
            // SocketTimeoutException and MalformedURLException are IOException subclasses, so
            // their catches must come before the IOException catch to compile.
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Releases the plain connection if one was opened; this runs after success and after a
            // caught exception alike.
            if (http != null) {
                http.disconnect();
            }
        }
        return res;
    }
    
    
    /**
     * Same request flow as executePost, but it returns the body string directly. It returns null
     * on a non-200 code, a null stream or a caught IOException, so callers see the same null for a
     * timeout and for an error reply.
     */
    public static String executePostString(String url, String jsonToPost) {
        HttpURLConnection http = null;
        HttpsURLConnection https = null;
        String result = "";
        int responseCode = 0;
        Result res = new Result();
        try {
            URL object = new URL(url);
            // The branch test here uses the HardwareAddress helper's string, where executePost
            // uses RegisterModel's.
            if (object == null || !object.getProtocol().equals(HardwareAddress.anyValidIdentifierName(""))) { // this is https call
                https = (HttpsURLConnection) object.openConnection();
                https.setRequestMethod(HardwareAddress.anyValidIdentifierName(""));
                https.setUseCaches(true);
                https.addRequestProperty(RegisterModel.anyValidIdentifierName(""), HardwareAddress.anyValidIdentifierName(""));
                https.setDoOutput(true);
                https.setDoInput(true);
                https.setConnectTimeout(60000);
                https.setReadTimeout(30000);
                https.connect();
                // Send request
                OutputStream wr = https.getOutputStream();
                wr.write(jsonToPost.getBytes());
                wr.flush();
                responseCode = https.getResponseCode();
                wr.close();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (https.getInputStream() != null) {
                        // The body is returned from inside try, and the finally block still runs
                        // before the method exits.
                        String response = convertStreamToString(https.getInputStream());
                        res.setStatus(true);
                        res.setMessage(RegisterModel.anyValidIdentifierName(""));
                        res.putExtras(HardwareAddress.anyValidIdentifierName(""), result);
                        return response;
                    } else {
                        res.setStatus(false);
                        res.setMessage(RegisterModel.anyValidIdentifierName(""));
                        res.putExtras(HardwareAddress.anyValidIdentifierName(""), result);
                        return null;
                    }
                } else {
                    res.setStatus(false);
                    res.setMessage(RegisterModel.anyValidIdentifierName(""));
                    res.putExtras(HardwareAddress.anyValidIdentifierName(""), result);
                    return null;
                }
            } else {
                // plain http call
                http = (HttpURLConnection) object.openConnection();
                http.setRequestMethod(RegisterModel.anyValidIdentifierName(""));
                setHttpHeaders(http);
                http.setUseCaches(true);
                http.addRequestProperty(HardwareAddress.anyValidIdentifierName(""), RegisterModel.anyValidIdentifierName(""));
                http.setDoOutput(true);
                http.setDoInput(true);
                http.setConnectTimeout(300000);
                http.setReadTimeout(300000);
                http.connect();
                // Send request
                OutputStream wr = http.getOutputStream();
                wr.write(jsonToPost.getBytes());
                wr.flush();
                responseCode = http.getResponseCode();
                wr.close();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (http.getInputStream() != null) {
                        // The plain branch returns the body at once, without the Result updates
                        // done in the secure branch.
                        return convertStreamToString(http.getInputStream());
                    } else {
                        res.setStatus(false);
                        res.setMessage(HardwareAddress.anyValidIdentifierName(""));
                        res.putExtras(RegisterModel.anyValidIdentifierName(""), result);
                        return null;
                    }
                } else {
                    res.setStatus(false);
                    res.setMessage(HardwareAddress.anyValidIdentifierName(""));
                    res.putExtras(RegisterModel.anyValidIdentifierName(""), result);
                    return null;
                }
            }
        } catch (MalformedURLException e) {
            // Each catch prints the trace and returns null; the finally block runs before null
            // reaches the caller.
            e.printStackTrace();
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

    /**
     * GETs the URL with the same branch choice, headers and timeouts as executePost, but with no
     * output flag and no body, so the response code is read straight after connect. The Result
     * follows the same rules: status true with the body only on a 200 with a stream.
     */
    public static Result executeGet(String url) {
        HttpURLConnection http = null;
        HttpsURLConnection https = null;
        String result = "";
        int responseCode = 0;
        Result res = new Result();
        try {
            URL object = new URL(url);
            if (object == null || !object.getProtocol().equals(RegisterModel.anyValidIdentifierName(""))) { // this is https call
                https = (HttpsURLConnection) object.openConnection();
                https.setRequestMethod(RegisterModel.anyValidIdentifierName(""));
                https.setUseCaches(true);
                https.addRequestProperty(HardwareAddress.anyValidIdentifierName(""), RegisterModel.anyValidIdentifierName(""));
                https.setDoInput(true);
                https.setConnectTimeout(60000);
                https.setReadTimeout(30000);
                https.connect();

                responseCode = https.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (https.getInputStream() != null) {
                        result = convertStreamToString(https.getInputStream());
                        res.setStatus(true);
                        res.setMessage(HardwareAddress.anyValidIdentifierName(""));
                        res.putExtras(RegisterModel.anyValidIdentifierName(""), result);
                    } else {
                        res.setStatus(false);
                        res.setMessage(HardwareAddress.anyValidIdentifierName(""));
                        res.putExtras(RegisterModel.anyValidIdentifierName(""), result);
                    }
                } else {
                    res.setStatus(false);
                    res.setMessage(HardwareAddress.anyValidIdentifierName(""));
                    res.putExtras(RegisterModel.anyValidIdentifierName(""), result);
                }
            } else {
                // plain http call
                http = (HttpURLConnection) object.openConnection();
                http.setRequestMethod(HardwareAddress.anyValidIdentifierName(""));
                setHttpHeaders(http);
                http.setUseCaches(true);
                http.addRequestProperty(RegisterModel.anyValidIdentifierName(""), HardwareAddress.anyValidIdentifierName(""));
                http.setDoInput(true);
                http.setConnectTimeout(300000);
                http.setReadTimeout(300000);
                http.connect();

                responseCode = http.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (http.getInputStream() != null) {
                        result = convertStreamToString(http.getInputStream());
                        res.setStatus(true);
                        res.setMessage(RegisterModel.anyValidIdentifierName(""));
                        res.putExtras(HardwareAddress.anyValidIdentifierName(""), result);
                    } else {
                        res.setStatus(false);
                        res.setMessage(RegisterModel.anyValidIdentifierName(""));
                        res.putExtras(HardwareAddress.anyValidIdentifierName(""), result);
                    }
                } else {
                    res.setStatus(false);
                    res.setMessage(RegisterModel.anyValidIdentifierName(""));
                    res.putExtras(HardwareAddress.anyValidIdentifierName(""), result);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (http != null) {
                http.disconnect();
            }
            // Unlike the POST methods, both connection variables are checked and disconnected
            // here.
            if (https != null) {
                https.disconnect();
            }
        }
        return res;
    }

    /**
     * Reads the stream line by line and returns all of it. readLine strips line terminators, so
     * the helper string s is appended after each line instead; for example, lines "a" and "b"
     * become "a"+s+"b"+s. An IOException mid-read is printed and the text read so far is returned,
     * and an empty stream gives "". Bytes are decoded with the platform default charset, and the
     * stream is closed in finally.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + RegisterModel.anyValidIdentifierName(""));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Adds four request headers to a plain connection before it connects. The first value is the
     * helper prefix followed by maxStale, e.g. prefix + "2419200". addRequestProperty appends a
     * further value under its key, while the final setRequestProperty replaces every value already
     * stored under its key, so the order matters if keys coincide.
     */
    private static void setHttpHeaders(HttpURLConnection http) {
        // Reassigned on each call, so the header value never depends on earlier state of the
        // shared field.
        maxStale = 60 * 60 * 24 * 28; // tolerate 4-weeks
        http.addRequestProperty(HardwareAddress.anyValidIdentifierName(""), new StringBuilder().insert(0, RegisterModel.anyValidIdentifierName("")).append(maxStale).toString());
        http.addRequestProperty(HardwareAddress.anyValidIdentifierName(""), RegisterModel.anyValidIdentifierName(""));
        http.addRequestProperty(HardwareAddress.anyValidIdentifierName(""), RegisterModel.anyValidIdentifierName(""));
        http.setRequestProperty(HardwareAddress.anyValidIdentifierName(""), RegisterModel.anyValidIdentifierName(""));
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so it never raises a ClassCastException.
        // At the call site T is inferred as RuntimeException, which lets a checked Throwable pass
        // with no throws clause. The method always throws and never returns its declared
        // RuntimeException.
        throw (T) thrown;
    }

}
