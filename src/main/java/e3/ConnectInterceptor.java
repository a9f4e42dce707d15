/*
 * Opens or reuses a connection for each request in the interceptor chain, then passes the request
 * on together with the new stream. It needs a RealInterceptorChain because it reads that chain's
 * stream allocation. Requests other than GET ask for the more thorough connection health check.
 */
package e3;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.RealInterceptorChain;

import java.io.IOException;

public final class ConnectInterceptor implements Interceptor {
  public final OkHttpClient client;

  public ConnectInterceptor(OkHttpClient client) {
    this.client = client;
  }

  @Override public Response intercept(Interceptor.Chain chain) throws IOException {
    RealInterceptorChain realInterceptorChain = (RealInterceptorChain) chain;
    Request userRequest = realInterceptorChain.request();
    StreamAllocation streamAllocation = realInterceptorChain.streamAllocation();

    boolean doExtensiveHealthChecks = !userRequest.method().equals("GET");
    return realInterceptorChain.proceed(userRequest, streamAllocation, streamAllocation.newStream(client, chain, doExtensiveHealthChecks), streamAllocation.connection());
  }
}
