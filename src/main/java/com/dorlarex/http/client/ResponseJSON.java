/*
 * Serializes a ResponseHead to a JSON string with fastjson, either bare or nested under a root key
 * chosen by the caller, and builds an error response head.
 */
package com.dorlarex.http.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorlarex.constant.Constant;
import com.dorlarex.constant.ThreadLocalConstant;
import com.dorlarex.header.modle.ResponseHead;
import com.dorlarex.header.tools.HeaderTool;

public class ResponseJSON {
    /**
     * 创建响应结束JSON
     * @param responseHead
     * @return
     */
    public static String createResponseJSON(ResponseHead responseHead){
        return JSON.toJSONString(responseHead);
    }

    /**
     * 创建响应结束JSON
     * @param responseHead
     * @param root 要设置的根节点
     * @return
     */
    public static String createResponseJSON(ResponseHead responseHead,String root){
        // A null or empty root yields null rather than the bare serialization, and a null
        // responseHead also yields null.
        if(!isNull(root)){
            return requestToString(responseHead,root);
        }
        return null;
    }

    private static String requestToString(ResponseHead responseHeader,String root){
        if(null != responseHeader){
            JSONObject jsonObj = new JSONObject();
            // Round-tripping through a string nests the head as a JSON object rather than as a
            // quoted string value.
            jsonObj.put(root, JSON.parseObject(JSON.toJSONString(responseHeader)));
            return jsonObj.toJSONString();
        }
        return null;
    }

    private static boolean isNull(String str){
        if(null == str || "".equals(str)){
            return true;
        }
        return false;
    }

    public static ResponseHead getErrResHead(){
        ResponseHead rh = new ResponseHead();
        rh.setTimestamp(HeaderTool.getDate());
        rh.setSender(Constant.SENDER);
        // Error heads carry response code "0", the current timestamp, the constant sender and the
        // message from ThreadLocalConstant.getErrorMessage.
        rh.setResponse_code("0");
        rh.setError_message(ThreadLocalConstant.getErrorMessage());
        return rh;
    }

}
