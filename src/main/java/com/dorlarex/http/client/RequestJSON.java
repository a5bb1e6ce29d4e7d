/*
 * Builds request header JSON and matches a RequestHead against the DateHead lists loaded by the
 * client or server file loader. createRequestHeaderJSON checks the password, resolves the head
 * through findRequestHead, then nests the result under a "requesthead" key.
 */
package com.dorlarex.http.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorlarex.fileloading.FileLoadingClient;
import com.dorlarex.fileloading.FileLoadingServer;
import com.dorlarex.header.modle.DateHead;
import com.dorlarex.header.modle.RequestHead;

import java.util.List;

public class RequestJSON {
	
	/**
	 * 创建请求消息头
	 * @param requestHead
	 * @return
	 */
	public JSONObject createRequestHeaderJSON(RequestHead requestHead){
		StringBuffer err = new StringBuffer();
		if(null != requestHead){
			if(isNull(requestHead.getPassword())){
				err.append("Password不能为空,");
			}
			// Errors are gathered into one message, but only the password is checked, so a null or
			// empty password throws NullPointerException with text ending in a comma.
			if(!isNull(err.toString())){
				throw new NullPointerException(err.toString());
			}
		}
		// A null head, or a head that matches no DateHead, makes findRequestHead return null, and
		// requestToJSONObject then returns null.
		return requestToJSONObject(findRequestHead(requestHead));
	}
	
	private JSONObject requestToJSONObject(RequestHead requestHeader){
		if(null != requestHeader){
			// Serializing to a string and parsing it back turns the bean into a JSONObject of its
			// fastjson-visible properties.
			String strData = JSON.toJSONString(requestHeader);
			JSONObject requestHead = JSON.parseObject(strData);
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("requesthead", requestHead);
			return jsonObj;
		}
		return null;
	}
	
	private boolean isNull(String str){
		if(null == str || "".equals(str)){
			return true;
		}
		return false;
	}
	
	/**
	 * 检索对应密码的消息头
	 * @param requestHeader
	 * @return
	 */
	public static RequestHead findRequestHead(RequestHead requestHeader){
		List list = FileLoadingClient.getInstance().getHeadList();
		if(list != null && requestHeader != null){
			int count = list.size();
			for(int i=0;i<count;i++){
			   // Entries are tried in list order, and what setDateHead returns for the first entry
			   // that findRequestHead accepts is the result.
			   if(requestHeader.findRequestHead((DateHead)list.get(i)))
			   {
			      return requestHeader.setDateHead((DateHead)list.get(i));
			   }
	       }
		}
		return null;
		
	}
	
	/**
	 * 检索对应密码的消息头
	 * @param requestHeader
	 * @return
	 */
	public static RequestHead findRequestHeadServer(RequestHead requestHeader){
		// Same search as findRequestHead, but against the server loader's list.
		List list = FileLoadingServer.getInstance().getHeadList();
		if(list != null && requestHeader != null){
			int count = list.size();
			for(int i=0;i<count;i++){
			   if(requestHeader.findRequestHead((DateHead)list.get(i)))
			   {
			      return requestHeader.setDateHead((DateHead)list.get(i));
			   }
	       }
		}
		return null;
		
	}
}
