/*
 * Models an incoming request header: a DateHead plus a random UUID and an arrival Date, both set
 * once when the object is built. The constructors and setDateHead either use the defaults from
 * Constant or copy the credential fields from another DateHead. equals checks each field against
 * another header and writes a mismatch message to the thread-local error slot.
 */
package com.dorlarex.header.modle;

import com.dorlarex.constant.Constant;
import com.dorlarex.constant.ThreadLocalConstant;
import com.dorlarex.header.tools.HeaderTool;

import java.util.Date;

public class RequestHead extends DateHead{

	/**
	 * Both field initialisers run before every constructor body, so a copy made from another
	 * DateHead still gets a new UUID and the current time, not the source's values.
	 */
	private String uuid= HeaderTool.getUuid();
	private Date flowintime = HeaderTool.getDate();
	public RequestHead() {
		setUser(Constant.USER);
		setSender(Constant.SENDER);
	}
	
	public RequestHead(DateHead datehead) {
		setUser(datehead.getUser());
		setPassword(datehead.getPassword());
		setServer_version(datehead.getServer_version());
		setRequest_type(datehead.getRequest_type());
		// The sender is taken from the source's user, not from its sender.
		setSender(datehead.getUser());
	}
	
	/**
	 * 设置登录的公用部分
	 * @param datehead
	 * @return
	 */
	public RequestHead setDateHead(DateHead datehead){
		setUser(datehead.getUser());
		setPassword(datehead.getPassword());
		setServer_version(datehead.getServer_version());
		setRequest_type(datehead.getRequest_type());
		setSender(datehead.getUser());
		return this;
		
	}

	public Date getFlowintime() {
		return flowintime;
	}
	public void setFlowintime(Date flowintime) {
		this.flowintime = flowintime;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	@Override
	public boolean equals(Object obj) {
		DateHead rh = (DateHead) obj;
		try{
			// Only the other side is trimmed, so this head's values must already be trimmed: "
			// 0104" here never matches "0104" there. A password mismatch returns false and leaves
			// the error message unchanged. A null field on either side throws inside the try and
			// gives false.
			if(!getPassword().equals(rh.getPassword().trim())){
				return false;
			}
			if(!getUser().equals(rh.getUser().trim())){
				ThreadLocalConstant.setErrorMessage("用户名与申请码不匹配");
				return false;
			}
			if(!getRequest_type().equals(rh.getRequest_type().trim())){
				ThreadLocalConstant.setErrorMessage("接口编码与申请码不匹配");
				return false;
			}
			if(!getServer_version().equals(rh.getServer_version().trim())){
				ThreadLocalConstant.setErrorMessage("版本号与申请码不匹配");
				return false;
			}
			return true;
		}catch(Exception e){
			return false;
		}
		
	}
	
	/**
	 * Compares the password only, and the exceptions here are not caught.
	 */
	public boolean findRequestHead(DateHead rh) {
		
		if(!getPassword().equals(rh.getPassword().trim())){
			return false;
		}
		
		return true;
		
	}

	
}
