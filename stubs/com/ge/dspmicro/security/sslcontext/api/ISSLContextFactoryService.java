// Stand-in for the gateway host's API (the host can't be had here): called members only.
package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

/** The host's SSL contexts. */
public interface ISSLContextFactoryService {

	SSLContext createClientSSLContext();
}
