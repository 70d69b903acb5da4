/*
 * Builds and parses service target strings of the form ip:port?key=value&key=value, with
 * method-special entries after the properties. getTarget assembles one from the local IPv4
 * address, a port and service metadata, and the get methods take such a string apart again.
 * formatTargetURL rewrites old-style names in a target into the newer ones. It caches each result
 * under its input string in a map shared by all threads.
 */
package com.raltetec.scf.util;

import com.raltetec.scf.domain.MethodSpecial;
import com.raltetec.scf.domain.SCFServiceMetaData;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SCFServiceTargetUtil {
	/**
	 * URL参数兼容新老配置通道的key 映射
	 */
	private static Map<String,String> urlKeyOld2New;
	
	private static Map<String,String> urlKeyNew2Old;
	
	/**
	 * Maps each raw target passed to formatTargetURL to its rewritten form; nothing removes
	 * entries, so it grows with the number of distinct targets.
	 */
	private static ConcurrentHashMap<String,String> localCached;
	static{
		urlKeyOld2New = new HashMap<String,String>();
		urlKeyNew2Old = new HashMap<String,String>();
		//old->new
		urlKeyOld2New.put("CLIENTTIMEOUT","_TIMEOUT");
		urlKeyOld2New.put("CLIENTIDLETIMEOUT","_IDLETIMEOUT");
		urlKeyOld2New.put("SERIALZETYPE","_SERIALIZETYPE");

		//new->old
		urlKeyNew2Old.put("_TIMEOUT","CLIENTTIMEOUT");
		urlKeyNew2Old.put("_IDLETIMEOUT","CLIENTIDLETIMEOUT");
		urlKeyNew2Old.put("_SERIALIZETYPE","SERIALZETYPE");
		
		localCached = new ConcurrentHashMap<String,String>();
	}
	
	public static String getTarget(String port,SCFServiceMetaData serviceMetadata){
		//add   ip:port
		StringBuilder targetBuilder = new StringBuilder(getNetworkAddress());
		targetBuilder.append(":");
		targetBuilder.append(port);
		//add  key1=value1&key2=value2...
		Properties props = serviceMetadata.getServiceProperties();
		targetBuilder.append("?");
		for(Map.Entry entry:props.entrySet()){
			targetBuilder.append(entry.getKey()).append("=");
			targetBuilder.append(entry.getValue()).append("&");
		}
		
		//add method special
		MethodSpecial[] specials = serviceMetadata.getMethodSpecials(); 
		if(null != specials){
			for(MethodSpecial special:specials){
				targetBuilder.append(special.toString()).append("&");
			}	
		}
		targetBuilder.deleteCharAt(targetBuilder.length()-1);
		return targetBuilder.toString();
	}
	/*
	 * 兼容新老版本通道的target, 结果按原始target缓存
	 */
	public static String formatTargetURL(String targetURL){
		// Double-checked lookup: a hit skips the lock, and the second get inside the lock keeps
		// racing threads from rewriting the same target twice.
		String result = localCached.get(targetURL);
		if(null == result){
			synchronized(localCached){
				result = localCached.get(targetURL);
				if(null == result){
					String urlCopy = targetURL;	
					// This is plain substring replacement over the whole string, so these words
					// are rewritten wherever they appear, in keys or values, e.g.
					// serializer=hessian becomes serializer=1.
					urlCopy = urlCopy.replace("hessian","1");
					urlCopy = urlCopy.replace("java","2");
					
					for(Map.Entry<String, String> entry:urlKeyOld2New.entrySet()){
						urlCopy = urlCopy.replace(entry.getKey(),entry.getValue());
					}
					
					// Collapses the double underscore left when an already prefixed
					// "_SERIALZETYPE" meets the old-to-new mapping: _SERIALZETYPE becomes
					// __SERIALIZETYPE, then _SERIALIZETYPE.
					result = urlCopy.replace("__SERIALIZETYPE","_SERIALIZETYPE");
					localCached.put(targetURL, result);
				}
			}
		}
		return result;
	}
	/**
	 * 解析对应TargetURL上的IP部分
	 * @param serviceTarget 格式为ip:port?key1=value1&key2=value2
	 * @return
	 */
	public static String getTargetIP(String serviceTarget){
	    if(serviceTarget == null || "".equals(serviceTarget.trim()) || serviceTarget.indexOf(":") == -1){
	        return null;
	    }
	    return serviceTarget.substring(0, serviceTarget.indexOf(":"));
	}
	/**
	 * 解析Target上的PORT信息
	 * @param serviceTarget
	 * @return
	 */
	public static String getTargetPort(String serviceTarget){
	    if(serviceTarget == null || "".equals(serviceTarget.trim()) || serviceTarget.indexOf(":") == -1){
	        return null;
	    }
	    int index = serviceTarget.indexOf("?");
        int sepIndex = serviceTarget.indexOf(":");
        if(index != -1){
            return serviceTarget.substring(sepIndex + 1,index);
        }
        return serviceTarget.substring(sepIndex + 1);
	}
	
    /**
	 * 解析对应Target中的参数信息
	 * @param serviceTarget
	 * @return
	 */
	public static Properties getTargetProperties(String serviceTarget){
	    Properties props = new Properties();
        if(serviceTarget == null || "".equals(serviceTarget.trim()) || serviceTarget.indexOf("?") == -1){
            return props;
        }
        String propsString = serviceTarget.substring(serviceTarget.indexOf("?") + 1);
        String [] propPairs = propsString.split("&");
        for(int i = 0 ; i < propPairs.length;i++){
            String propPair = propPairs[i];
            // Each pair splits at its first '=', so "a=b=c" gives key a and value b=c; every pair
            // must contain '=' for the substring calls to succeed.
            int index = propPair.indexOf("=");
            props.put(propPair.substring(0,index), propPair.substring(index + 1));
        }
        return props;
	}
    
    //将target中的方法特殊配置提取出来
	public static List<MethodSpecial> getMethodSpecials(String target){
	    List<MethodSpecial> specials = new ArrayList<MethodSpecial>();
	    // '#' marks a method special. Every '&'-separated segment, including the leading ip:port
	    // part, is offered to parseMethodSpecial, and only non-null results are kept.
	    if(target.contains("#")){
	        String [] specialStrings = target.split("&");
            for(String specString:specialStrings){
                MethodSpecial special = MethodSpecial.parseMethodSpecial(specString);
                if(special != null)
                    specials.add(special);
            }
	    }
	    return specials;
	}
	
    private static String getNetworkAddress(){
        try {
            // Returns the first address, in interface enumeration order, that is IPv4 and not
            // loopback; an exception also yields an empty string.
            Enumeration<NetworkInterface> netInterfaces=NetworkInterface.getNetworkInterfaces();
            InetAddress ip=null;
            while(netInterfaces.hasMoreElements()){
               NetworkInterface ni=netInterfaces.nextElement();
               Enumeration<InetAddress> addresses=ni.getInetAddresses();
               while(addresses.hasMoreElements()){
            	ip=addresses.nextElement();
                if(!ip.isLoopbackAddress() && ip instanceof Inet4Address 
                 	&& ip.getHostAddress().indexOf(":") == -1)
            			return ip.getHostAddress();
               }
            }
         } catch (Exception e) {
        	 return "";
         }
      return "";
  	}
}
