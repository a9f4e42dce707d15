package e3;

import app.net.a0_2;
import app.net.t_2;
import app.net.v_2;
import app.net.y_2;

import java.io.IOException;

public final class a_2 implements t_2 {
  public final v_2 a;

  public a_2(v_2 cookieJar) {
    this.a = cookieJar;
  }

  @Override public a0_2 a(t_2.a_2 chain) throws IOException {
    f3.g_2 realInterceptorChain = (f3.g_2) chain;
    y_2 userRequest = realInterceptorChain.c();
    g_2 exchange = realInterceptorChain.k();

    // Any method other than GET asks for extensive health checks when the exchange is set up.
    boolean doExtensiveHealthChecks = !userRequest.g().equals("GET");
    return realInterceptorChain.j(userRequest, exchange, exchange.h(a, chain, doExtensiveHealthChecks), exchange.c());
  }
}
