/*
 * Response header bean whose getErrResHead turns it into an error reply by stamping the current
 * time and the sender. The error code and the thread-local message are filled in only when no
 * response code has been set yet.
 */
package com.dorlarex.header.modle;

import com.dorlarex.constant.Constant;
import com.dorlarex.constant.ThreadLocalConstant;
import com.dorlarex.header.tools.HeaderTool;

import java.util.Date;

public class ResponseHead {

	private String uuid;
	private Date timestamp;
	private String sender;
	private String response_code;
	private String error_message;
	private String server_version;
	private String request_type;
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public String getRequest_type() {
		return request_type;
	}
	public void setRequest_type(String requestType) {
		request_type = requestType;
	}
	public String getServer_version() {
		return server_version;
	}
	public void setServer_version(String serverVersion) {
		server_version = serverVersion;
	}
	public String getError_message() {
		return error_message;
	}
	public void setError_message(String errorMessage) {
		error_message = errorMessage;
	}
	public String getResponse_code() {
		return response_code;
	}
	public void setResponse_code(String responseCode) {
		response_code = responseCode;
	}
	
	public ResponseHead getErrResHead(){
			this.setTimestamp(HeaderTool.getDate());
			this.setSender(Constant.SENDER);
			// A code already set, for example "1", keeps its own message, though the timestamp and
			// sender are still overwritten. When the code is null it becomes "0", and the message
			// comes from the thread-local slot, which may itself be null.
			if(this.getResponse_code()==null){
			this.setResponse_code("0");
			this.setError_message(ThreadLocalConstant.getErrorMessage());
			}
			return this;
			}
	
}
