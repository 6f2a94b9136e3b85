// Stand-in for the gateway host's API (the host can't be had here): called members only.
package com.ge.dspmicro.security.admin.api;

/** The host's protection of configuration secrets. */
public interface ISecurityUtils {

	/** Encrypts the plain-text value of the property in the stored configuration. */
	void encryptConfigProperty(String pid, String key);

	char[] getDecryptedConfigProperty(String pid, String key);

	void bindConfigurationToBundle(String pid, String location);
}
