/*
 * Plain bean holding the login fields shared by a header and an account-list row. Its field names
 * appear as the element names, such as request_type and server_version, in the header XML and JSON
 * that the tests check.
 */
package com.dorlarex.header.modle;

/**
 * 报文头的公用部分（登录信息），账户列表中的每一行也是一个DateHead
 */
public class DateHead {

	private String user;
	private String password;
	private String server_version;
	private String request_type;
	/**
	 * The account CSV has no sender column; the load test expects it to equal user.
	 */
	private String sender;
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getServer_version() {
		return server_version;
	}
	public void setServer_version(String serverVersion) {
		server_version = serverVersion;
	}
	public String getRequest_type() {
		return request_type;
	}
	public void setRequest_type(String requestType) {
		request_type = requestType;
	}
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
}
