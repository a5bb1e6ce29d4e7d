/*
 * Header variant with a random UUID and two arrival timestamps, each stored as a formatted string
 * and not a Date. It is filled the same way as RequestHead, from defaults or by copying another
 * DateHead. Its checks also compare the user and never write the thread-local error message.
 */
package com.dorlarex.header.modle;

import com.dorlarex.constant.Constant;
import com.dorlarex.header.tools.HeaderTool;

public class RequestHead4Follow extends DateHead{

	private String uuid= HeaderTool.getUuid();
	/**
	 * Each call to getDateFormat reads the clock on its own, so flowintime and followintime can
	 * differ by a few milliseconds. Both use the yyyy-MM-dd HH:mm:ss.SSS pattern.
	 */
	private String flowintime = HeaderTool.getDateFormat();
	private String followintime = HeaderTool.getDateFormat();
	
	public RequestHead4Follow() {
		setUser(Constant.USER);
		setSender(Constant.SENDER);
	}
	
	public RequestHead4Follow(DateHead datehead) {
		setUser(datehead.getUser());
		setPassword(datehead.getPassword());
		setServer_version(datehead.getServer_version());
		setRequest_type(datehead.getRequest_type());
		setSender(datehead.getUser());
	}
	
	/**
	 * 设置登录的公用部分
	 * @param datehead
	 * @return
	 */
	public RequestHead4Follow setDateHead(DateHead datehead){
		setUser(datehead.getUser());
		setPassword(datehead.getPassword());
		setServer_version(datehead.getServer_version());
		setRequest_type(datehead.getRequest_type());
		setSender(datehead.getUser());
		return this;
		
	}

	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getFlowintime() {
		return flowintime;
	}
	public void setFlowintime(String flowintime) {
		this.flowintime = flowintime;
	}
	
	public String getFollowintime() {
		return followintime;
	}

	public void setFollowintime(String followintime) {
		this.followintime = followintime;
	}

	@Override
	public boolean equals(Object obj) {
		DateHead rh = (DateHead) obj;
		// All four fields must match exactly once the other side is trimmed. Any exception, for
		// example from a null field, returns false, and no mismatch message is recorded.
		try{
			if(!getUser().equals(rh.getUser().trim())){
				return false;
			}
			if(!getPassword().equals(rh.getPassword().trim())){
				return false;
			}
			if(!getRequest_type().equals(rh.getRequest_type().trim())){
				return false;
			}
			if(!getServer_version().equals(rh.getServer_version().trim())){
				return false;
			}
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Checks the user and password only, and the exceptions here are not caught, unlike in equals.
	 */
	public boolean findRequestHead(DateHead rh) {
		if(!getUser().equals(rh.getUser().trim())){
			return false;
		}
		if(!getPassword().equals(rh.getPassword().trim())){
			return false;
		}
		return true;
		
	}
	
}
