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
public final class ConnectionSpecSelector {

  /**
   * Specs are tried in list order. An empty list always throws from configureSecureSocket.
   */
  private final List<ConnectionSpec> connectionSpecs;
  /**
   * True when some spec after the one last chosen also fits the socket.
   */
  private boolean isFallbackPossible;
  /**
   * Set once a failure has been reported. It is passed on with the chosen spec and shown in the
   * error message.
   */
  private boolean isFallback;

  /** The index of the next connection spec to try. */
  private int nextModeIndex = 0;

  /**
   * The list is kept as given, not copied; its order is the order of trial.
   */
  public ConnectionSpecSelector(List<ConnectionSpec> connectionSpecs) {
    this.connectionSpecs = connectionSpecs;
  }

  /** Applies the first spec from the next index that the socket supports; throws if there is none. */
  public ConnectionSpec configureSecureSocket(SSLSocket sslSocket) throws UnknownServiceException {
    ConnectionSpec tlsConfiguration = null;
    // Starts at nextModeIndex, so a spec tried before is never tried again by this selector.
    for (int i = nextModeIndex, size = connectionSpecs.size(); i < size; i++) {
      ConnectionSpec connectionSpec = connectionSpecs.get(i);
      if (connectionSpec.isCompatible(sslSocket)) {
        tlsConfiguration = connectionSpec;
        // The index moves past the chosen spec, so the next attempt starts with a later one.
        nextModeIndex = i + 1;
        break;
      }
    }

    // No compatible spec is left from the index on; the message shows whether this was a retry.
    if (tlsConfiguration == null) {
      throw new UnknownServiceException(
              "Unable to find acceptable protocols. isFallback=" + isFallback
                      + ", modes=" + connectionSpecs
                      + ", supported protocols=" + Arrays.toString(sslSocket.getEnabledProtocols()));
    }

    // This is checked after the index has advanced, so it looks only at specs after the chosen
    // one.
    isFallbackPossible = isFallbackPossible(sslSocket);

    // The chosen spec is applied to the socket together with the fallback flag.
    Internal.instance.apply(tlsConfiguration, sslSocket, isFallback);

    return tlsConfiguration;
  }

  /**
   * E.g. specs [A, B, C] with A chosen: the index is 1, so only B and C are checked.
   */
  private boolean isFallbackPossible(SSLSocket socket) {
    for (int i = nextModeIndex, size = connectionSpecs.size(); i < size; i++) {
      if (connectionSpecs.get(i).isCompatible(socket)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns true if another attempt with a later connection spec may succeed after {@code e}.
   */
  public boolean connectionFailed(IOException e) {
    // Set before any check, so every later attempt counts as a fallback even when this returns
    // false.
    this.isFallback = true;

    // No later spec is supported, so there is nothing to fall back to.
    if (!isFallbackPossible) {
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

    // A handshake failure whose cause is not a CertificateException falls through and stays
    // retryable.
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
