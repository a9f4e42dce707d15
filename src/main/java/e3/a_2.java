package e3;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.RealInterceptorChain;

import java.io.IOException;

public final class a_2 implements Interceptor {
  public final OkHttpClient a;

  public a_2(OkHttpClient cookieJar) {
    this.a = cookieJar;
  }

  @Override public Response intercept(Interceptor.Chain chain) throws IOException {
    RealInterceptorChain realInterceptorChain = (RealInterceptorChain) chain;
    Request userRequest = realInterceptorChain.request();
    StreamAllocation exchange = realInterceptorChain.streamAllocation();

    // Any method other than GET asks for extensive health checks when the exchange is set up.
    boolean doExtensiveHealthChecks = !userRequest.method().equals("GET");
    return realInterceptorChain.proceed(userRequest, exchange, exchange.newStream(a, chain, doExtensiveHealthChecks), exchange.connection());
  }
}
