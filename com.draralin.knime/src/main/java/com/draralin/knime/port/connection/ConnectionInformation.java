package com.draralin.knime.port.connection;

/**
 * Host and login of a LiveDesign connection: either user name and password ("credentials" mode)
 * or a single sign-on token ("sso" mode).
 */
public class ConnectionInformation {

	private String m_host;

	private String m_loginMode;

	private String m_user;

	private String m_password;

	private String m_ssoToken;

	public String getHost() {
		return m_host;
	}

	public void setHost(String host) {
		m_host = host;
	}

	/**
	 * The host with its protocol; "https://" is put in front of a host given without one.
	 */
	public String getHostWithProtocol() {
		if (m_host == null || m_host.contains("://")) {
			return m_host;
		}
		return "https://" + m_host;
	}

	public String getLoginMode() {
		return m_loginMode;
	}

	public void setLoginMode(String loginMode) {
		m_loginMode = loginMode;
	}

	public boolean ssoMode() {
		return "sso".equals(m_loginMode);
	}

	public boolean credentialsMode() {
		return "credentials".equals(m_loginMode);
	}

	public String getUser() {
		return m_user;
	}

	public void setUser(String user) {
		m_user = user;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String password) {
		m_password = password;
	}

	public String getSSOToken() {
		return m_ssoToken;
	}

	public void setSSOToken(String ssoToken) {
		m_ssoToken = ssoToken;
	}
}
