// Stand-in for droid4me's WebServiceCaller (the library is not served): a plain HTTP client over HttpURLConnection.
package com.smartnsoft.droid4me.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import android.util.Log;

/**
 * The base of the application web-service clients: it builds URLs, runs the calls and turns failures into
 * {@link WebServiceClient.CallException}. Subclasses may add headers (e.g. authentication) through
 * {@link #onBeforeHttpRequestExecution(HttpURLConnection)}.
 */
public abstract class WebServiceCaller
    implements WebServiceClient
{

  private static final String TAG = "WebServiceCaller";

  public static boolean ARE_DEBUG_LOG_ENABLED = false;

  private boolean isConnected = true;

  public final boolean isConnected()
  {
    return isConnected;
  }

  /**
   * While not connected, every call fails at once with a {@link WebServiceClient.CallException}.
   */
  public final void setConnected(boolean isConnected)
  {
    this.isConnected = isConnected;
  }

  protected String getUrlEncoding()
  {
    return "UTF-8";
  }

  protected int getConnectTimeoutInMilliseconds()
  {
    return 10000;
  }

  protected int getReadTimeoutInMilliseconds()
  {
    return 20000;
  }

  /**
   * Builds {@code methodUriPrefix/methodUriSuffix?key=value&...}; parameters with a {@code null} value are skipped, and
   * keys and values are URL-encoded.
   *
   * @param methodUriSuffix may be {@code null} or empty
   * @param uriParameters   may be {@code null}
   */
  public final String computeUri(String methodUriPrefix, String methodUriSuffix, Map<String, String> uriParameters)
  {
    final StringBuilder builder = new StringBuilder(methodUriPrefix);
    if (methodUriSuffix != null && methodUriSuffix.length() > 0)
    {
      final boolean prefixSlash = builder.length() > 0 && builder.charAt(builder.length() - 1) == '/';
      final boolean suffixSlash = methodUriSuffix.charAt(0) == '/';
      if (prefixSlash && suffixSlash)
      {
        builder.append(methodUriSuffix, 1, methodUriSuffix.length());
      }
      else
      {
        builder.append(prefixSlash || suffixSlash ? "" : "/").append(methodUriSuffix);
      }
    }
    if (uriParameters != null)
    {
      boolean first = builder.indexOf("?") < 0;
      for (Map.Entry<String, String> entry : uriParameters.entrySet())
      {
        if (entry.getValue() == null)
        {
          continue;
        }
        builder.append(first ? '?' : '&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        first = false;
      }
    }
    return builder.toString();
  }

  /**
   * Runs a GET and returns the response body.
   */
  public final InputStream getInputStream(String uri)
      throws CallException
  {
    return runRequest(uri, Verb.Get, null, null, null).inputStream;
  }

  /**
   * Runs the call and returns the response body.
   */
  public final InputStream getInputStream(String uri, Verb verb, String contentType, byte[] body)
      throws CallException
  {
    return runRequest(uri, verb, null, contentType, body).inputStream;
  }

  /**
   * Runs the call and returns the response body as text (UTF-8).
   */
  public final String getString(String uri, Verb verb, String contentType, String body)
      throws CallException
  {
    final InputStream inputStream = getInputStream(uri, verb, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    try
    {
      return readString(inputStream);
    }
    catch (IOException exception)
    {
      throw new CallException("Cannot read the response of " + verb.method + " '" + uri + "'", exception);
    }
  }

  @Override
  public HttpResponse runRequest(String uri, Verb verb, Map<String, String> headers, String contentType, byte[] body)
      throws CallException
  {
    if (isConnected == false)
    {
      throw new CallException("No network connection: cannot run " + verb.method + " '" + uri + "'");
    }
    if (ARE_DEBUG_LOG_ENABLED == true)
    {
      Log.d(TAG, "Running " + verb.method + " '" + uri + "'" + (body == null ? "" : " with a body of " + body.length + " bytes"));
    }
    final long start = System.currentTimeMillis();
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      connection.setRequestMethod(verb.method);
      connection.setConnectTimeout(getConnectTimeoutInMilliseconds());
      connection.setReadTimeout(getReadTimeoutInMilliseconds());
      connection.setDoInput(true);
      if (headers != null)
      {
        for (Map.Entry<String, String> header : headers.entrySet())
        {
          connection.setRequestProperty(header.getKey(), header.getValue());
        }
      }
      if (contentType != null)
      {
        connection.setRequestProperty("Content-Type", contentType);
      }
      onBeforeHttpRequestExecution(connection);
      if (body != null)
      {
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream outputStream = connection.getOutputStream())
        {
          outputStream.write(body);
        }
      }
      final int statusCode = connection.getResponseCode();
      if (ARE_DEBUG_LOG_ENABLED == true)
      {
        Log.d(TAG, verb.method + " '" + uri + "' answered " + statusCode + " in " + (System.currentTimeMillis() - start) + " ms");
      }
      if (statusCode >= 400)
      {
        final InputStream errorStream = connection.getErrorStream();
        final String errorBody = errorStream == null ? "" : readString(errorStream);
        connection.disconnect();
        throw new CallException(verb.method + " '" + uri + "' failed with status " + statusCode + (errorBody.length() == 0 ? "" : ": " + errorBody), statusCode);
      }
      return new HttpResponse(statusCode, connection.getHeaderFields(), connection.getInputStream());
    }
    catch (IOException | RuntimeException exception)
    {
      if (connection != null)
      {
        connection.disconnect();
      }
      if (ARE_DEBUG_LOG_ENABLED == true)
      {
        Log.w(TAG, verb.method + " '" + uri + "' failed", exception);
      }
      throw new CallException(verb.method + " '" + uri + "' failed", exception);
    }
  }

  /**
   * Called on each connection just before the request is sent; does nothing by default.
   */
  protected void onBeforeHttpRequestExecution(HttpURLConnection connection)
      throws CallException
  {
  }

  public static String readString(InputStream inputStream)
      throws IOException
  {
    try
    {
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = inputStream.read(buffer)) != -1)
      {
        outputStream.write(buffer, 0, count);
      }
      return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
    }
    finally
    {
      inputStream.close();
    }
  }

  private String encode(String text)
  {
    try
    {
      return URLEncoder.encode(text, getUrlEncoding());
    }
    catch (UnsupportedEncodingException exception)
    {
      throw new IllegalStateException(exception);
    }
  }

}
