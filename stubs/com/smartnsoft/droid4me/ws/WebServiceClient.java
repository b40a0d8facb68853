// Stand-in for droid4me's WebServiceClient (the library is not served): the HTTP call contract, its verbs and CallException.
package com.smartnsoft.droid4me.ws;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface WebServiceClient
{

  enum Verb
  {
    Get("GET"), Post("POST"), Put("PUT"), Delete("DELETE");

    public final String method;

    Verb(String method)
    {
      this.method = method;
    }

  }

  /**
   * Raised when a web-service call fails: no network, an I/O error, or an HTTP status of 400 or more.
   */
  class CallException
      extends Exception
  {

    private final int statusCode;

    public CallException(String message)
    {
      this(message, null, 0);
    }

    public CallException(Throwable cause)
    {
      this(cause == null ? null : cause.getMessage(), cause, 0);
    }

    public CallException(String message, Throwable cause)
    {
      this(message, cause, 0);
    }

    public CallException(String message, int statusCode)
    {
      this(message, null, statusCode);
    }

    public CallException(String message, Throwable cause, int statusCode)
    {
      super(message, cause);
      this.statusCode = statusCode;
    }

    /**
     * @return the HTTP status of the failed call, or 0 when the failure did not come from an HTTP response
     */
    public int getStatusCode()
    {
      return statusCode;
    }

  }

  /**
   * The outcome of a successful call; the caller must read or close {@link #inputStream}.
   */
  final class HttpResponse
  {

    public final int statusCode;

    public final Map<String, List<String>> headers;

    public final InputStream inputStream;

    public HttpResponse(int statusCode, Map<String, List<String>> headers, InputStream inputStream)
    {
      this.statusCode = statusCode;
      this.headers = headers;
      this.inputStream = inputStream;
    }

  }

  /**
   * Performs the call.
   *
   * @param uri         the full URL
   * @param headers     extra request headers, may be {@code null}
   * @param contentType the type of the body, may be {@code null}
   * @param body        the body sent with the request, {@code null} for none
   */
  HttpResponse runRequest(String uri, Verb verb, Map<String, String> headers, String contentType, byte[] body)
      throws CallException;

}
