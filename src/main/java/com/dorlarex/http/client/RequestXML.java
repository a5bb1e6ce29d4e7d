/*
 * Turns a RequestHead into the XML header of an outgoing request. Each public builder rejects a
 * non-null head whose password is null or empty. It then looks the head up in a cached list of
 * DateHead entries, on the client or the server side. The result is serialized with a shared
 * XStream that names the root element requesthead. Double underscores that XStream writes in tag
 * names are folded back to single ones, and a null or unmatched head yields null rather than XML.
 */
package com.dorlarex.http.client;

import com.dorlarex.fileloading.FileLoadingClient;
import com.dorlarex.fileloading.FileLoadingServer;
import com.dorlarex.header.modle.DateHead;
import com.dorlarex.header.modle.RequestHead;
import com.thoughtworks.xstream.XStream;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** <p> 业务请求交易报文类
 *  </p>
 * 本类实现了进行业务请求交易而产生的报文头数据结构。</p>
 * @see com.dorlarex.header.modle.RequestHead
 */
public class RequestXML {
	/**
	 * Shared by all instances and threads; the static block registers the alias once, at class
	 * load.
	 */
	private static final XStream xStream = new XStream();
	static {
		xStream.alias("requesthead", RequestHead.class);
	}
    /**
     *  根据输入的RequestHead对象，转换成符合业务请求交易的XML字符串格式。</p>
     * 可用于将RequestHead对象转换成业务请求交易的请求报文中报文头部分xml格式。</p>
     * </p>用法 <br>
     * &nbsp;&nbsp;&nbsp;&nbsp; <code> RequestXML  requestXML = new RequestXML();<br>
     *                       String string = requestXML.createRequestHeaderXML(RequestHead)；</code>
     * </p><p> 当Password为空时，会抛出异常NullPointerException</p>
     *
     * @param requestHead 是一个业务请求交易报文头对象 RequestHead
     * @return 返回一个转换后的符合自定义规则的xml格式的字符串，未找到报文头时返回null。
     */
    public String createRequestHeaderXML(RequestHead requestHead) {
        StringBuffer err = new StringBuffer();
        
        // A null head skips the password check and ends as null, because the lookup returns null
        // for it.
        if (requestHead != null) {
            if (isNull(requestHead.getPassword())) {
                err.append("Password不能为空,");
            }
            if (!isNull(err.toString())) {
                // The message lists each failed field followed by a comma, so a missing password
                // gives a single entry ending in a comma.
                throw new NullPointerException(err.toString());
            }
    	}
        return requestToString(findRequestHead(requestHead));
    }
    
    /**
     * Same as createRequestHeaderXML(RequestHead), but matches against the FileLoadingServer list
     * instead of the client list.
     */
    public String createRequestHeaderXMLServer(RequestHead requestHead) {
    	StringBuffer err = new StringBuffer();
    	
    	if (requestHead != null) {
    		if (isNull(requestHead.getPassword())) {
    			err.append("Password不能为空,");
    		}
    		if (!isNull(err.toString())) {
    			throw new NullPointerException(err.toString());
    		}
    	}
    	return requestToString(findRequestHeadServer(requestHead));
    }

    /**
     * 根据RequestHead重载方法， 转换xml，返回字符串格式</br>
     * 使用方法：</p>
     * <code>
     *  RequestXML  requestXML = new RequestXML();</br>
     * 	String string = requestXML.createRequestHeaderXML(RequestHead,String rootName);
     * 	</code>
     * </p>
     * </p>当Password为空时，会抛出异常NullPointerException</p>
     *
     * @param requestHead 是要转换的RequestHead的实例
     * @param rootName 是要转换的节点名称
     * @return 返回以rootName为根节点的xml字符串
     */
    public String createRequestHeaderXML(RequestHead requestHead, String rootName) {
        StringBuffer err = new StringBuffer();
        if (requestHead != null) {
            if (isNull(requestHead.getPassword())) {
                err.append("Password不能为空,");
            }
            if (!isNull(err.toString())) {
                throw new NullPointerException(err.toString());
            }
        }
        return requestToString(findRequestHead(requestHead), rootName);
    }
    
    private String requestToString(RequestHead requestHead, String rootName) {
        String result = null;
        if (requestHead != null) {
            try {
                String headerContent = xStream.toXML(requestHead);  
                Document doc = DocumentHelper.createDocument();
                // The XStream output is parsed into its own document and its root is attached
                // under the caller's element, giving rootName, then requesthead, then the fields.
                Element root = doc.addElement(rootName);
                Document docHead = DocumentHelper.parseText(headerContent);
                root.add(docHead.getRootElement());
                // 将XStream转义的标签名中的双下划线还原为单下划线，值不变
                result = doc.asXML().replaceAll("__(?=[^<>]*>)", "_");
            } catch (Exception e) {
                // Any failure, including a parse or naming error from dom4j, is printed and
                // becomes a null result.
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }
    /**
     *  转换方法
     *
     * @param  RequestHead
     * @return  String
     */
    private String requestToString(RequestHead requestHeader) {
        if (requestHeader != null) {
            // Repeats the static alias before each serialization so the root element is always
            // named requesthead.
            xStream.alias("requesthead", RequestHead.class);
            String headerContent = xStream.toXML(requestHeader);
            // The lookahead matches "__" only when a '>' follows with no '<' in between, which
            // means inside a tag. For example, "<server__version>1__0</server__version>" becomes
            // "<server_version>1__0</server_version>" and the value is left alone.
            return headerContent.replaceAll("__(?=[^<>]*>)", "_");
        } else {
            return null;
        }
    }
    /**
     * 判断是否为空
     *
     * @param str String
     * @return boolean
     */
    private boolean isNull(String str) {
        // Whitespace-only strings count as present.
        if (str == null || "".equals(str)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * 查找缓存列表，获取报文头实例
     *
     * @param requestHeader RequestHead
     * @return RequestHead
     */
    public static RequestHead findRequestHead(RequestHead requestHeader) {
        // Reads the client-side cache, so the result depends on FileLoadingClient having loaded
        // its list.
        List list = FileLoadingClient.getInstance().getHeadList();
        if (list != null && requestHeader != null) {
            int count = list.size();
            for (int i = 0; i < count; i++) {
                // Takes the first entry that passes the head's findRequestHead test and returns
                // whatever setDateHead gives back for it; if nothing matches, the loop falls
                // through to null.
                if (requestHeader.findRequestHead((DateHead) list.get(i))) {
                    return requestHeader.setDateHead((DateHead) list.get(i));
                }
            }
        } else {
            return null;   
        }
        return null;
    }
    
    /**
     * 查找缓存列表，获取报文头实例
     * @param requestHeader RequestHead
     * @return 报文头
     */
    public static RequestHead findRequestHeadServer(RequestHead requestHeader) {
    	List list = FileLoadingServer.getInstance().getHeadList();
    	if (list != null && requestHeader != null) {
    		int count = list.size();
    		for (int i = 0; i < count; i++) {
    			if (requestHeader.findRequestHead((DateHead) list.get(i))) {
    				return requestHeader.setDateHead((DateHead) list.get(i));
    			}
    		}
    	} else {
    		return null;   
    	}
    	return null;
    }    
    
}
