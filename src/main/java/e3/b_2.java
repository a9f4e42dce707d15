package e3;

import okhttp3.ConnectionSpec;
import okhttp3.internal.Internal;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

/**
 * Tries a list of connection specs in order, remembering where the next attempt starts.
 */
public final class b_2 {

  /**
   * Specs are tried in list order. An empty list always throws from a.
   */
  private final List<ConnectionSpec> a;
  /**
   * True when some spec after the one last chosen also fits the socket.
   */
  private boolean c;
  /**
   * Set once a failure has been reported. It is passed on with the chosen spec and shown in the
   * error message.
   */
  private boolean d;

  /** The index of the next connection spec to try. */
  private int b = 0;

  public b_2(List<ConnectionSpec> connectionSpecs) {
    this.a = connectionSpecs;
  }

  /** Applies the first spec from the next index that the socket supports; throws if there is none. */
  public ConnectionSpec a(SSLSocket sslSocket) throws UnknownServiceException {
    ConnectionSpec tlsConfiguration = null;
    for (int i = b, size = a.size(); i < size; i++) {
      ConnectionSpec connectionSpec = a.get(i);
      if (connectionSpec.isCompatible(sslSocket)) {
        tlsConfiguration = connectionSpec;
        // The index moves past the chosen spec, so the next attempt starts with a later one.
        b = i + 1;
        break;
      }
    }

    if (tlsConfiguration == null) {
      throw new UnknownServiceException(
              "Unable to find acceptable protocols. isFallback=" + d
                      + ", modes=" + a
                      + ", supported protocols=" + Arrays.toString(sslSocket.getEnabledProtocols()));
    }

    // This is checked after the index has advanced, so it looks only at specs after the chosen
    // one.
    c = c(sslSocket);

    Internal.instance.apply(tlsConfiguration, sslSocket, d);

    return tlsConfiguration;
  }

  private boolean c(SSLSocket socket) {
    for (int i = b, size = a.size(); i < size; i++) {
      if (a.get(i).isCompatible(socket)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns true if another attempt with a later connection spec may succeed after {@code e}.
   */
  public boolean b(IOException e) {
    this.d = true;

    // No later spec is supported, so there is nothing to fall back to.
    if (!c) {
      return false;
    }

    // If there was a protocol problem, don't recover.
    if (e instanceof ProtocolException) {
      return false;
    }

    // If there was an interruption or timeout, don't recover.
    if (e instanceof InterruptedIOException) {
      return false;
    }

    if (e instanceof SSLHandshakeException) {
      // A certificate problem is not retried.
      if (e.getCause() instanceof CertificateException) {
        return false;
      }
    }
    if (e instanceof SSLPeerUnverifiedException) {
      return false;
    }
    // Only these two SSL failures remain retryable. Every other exception ends the fallback.
    return (e instanceof SSLHandshakeException || e instanceof SSLProtocolException);
  }
}
