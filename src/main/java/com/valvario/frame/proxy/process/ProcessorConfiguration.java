/*
 * Keeps the process-wide table from processor id to ProcessorInfo, read from the Processor
 * elements of an XML file. doConfig parses each element and its param children, resolves class
 * names to Class objects and then publishes the finished table in one assignment;
 * getProcessorConfig reads whichever table was last published.
 */
package com.valvario.frame.proxy.process;

import com.jalrino.rbc.util.xml.JXmlWapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessorConfiguration {
	
	/**
	 * volatile so request threads see a table swapped in by a reload; a table is not changed after
	 * it is published.
	 */
	private volatile ConcurrentHashMap<String,ProcessorInfo> _hash = new ConcurrentHashMap<String,ProcessorInfo>() ;
	
	private static ProcessorConfiguration _config ;
	
	private ProcessorConfiguration() {
	}
	
	public static ProcessorConfiguration getConfig(){
		if (_config == null){
			_config = new ProcessorConfiguration() ;
		}
		
		return _config ;
	}
	
	public boolean doConfig(String cfgFile){
		try{
			JXmlWapper xml = JXmlWapper.parse(new File(cfgFile)) ;
			
			int count = xml.countXmlNodes("Processor") ;
			// 全部读入后再替换, 读取失败时保留原有配置
			ConcurrentHashMap<String,ProcessorInfo> hash = new ConcurrentHashMap<String,ProcessorInfo>() ;
			
			for(int i = 0 ;i < count ;i++){
				JXmlWapper pnode = xml.getXmlNode("Processor[" + i + "]") ;

				String id = pnode.getStringValue("@id");
				String defclass = pnode.getStringValue("@class");
				String gid = pnode.getStringValue("@group") ;
				// Only method and ips default to empty strings; id, class and group are read
				// without a default.
				String method = pnode.getStringValue("@method","") ;
				String ips = pnode.getStringValue("@ips","") ;
				
				int pcount = pnode.countXmlNodes("param") ;
				Class<?>[] paramTypes = new Class<?>[pcount] ;
				
				List<String[]> params = new ArrayList<String[]>() ;
				for(int j = 0 ;j < pcount ;j++){
					String name = pnode.getStringValue("param[" + j + "]" + "." + "@name");
					String type = pnode.getStringValue("param[" + j + "]" + "." + "@type");
					// An unresolvable type or class name fails the whole file, not just this
					// processor.
					paramTypes[j] = Class.forName(type) ;
					
					String wname = pnode.getStringValue("param[" + j + "]" + "." + "@webname");
					String defValue = pnode.getStringValue("param[" + j + "]" + "." + "@value");
					
					String[] info = new String[]{name,type,wname,defValue} ;
					
					params.add(info) ;
				}
				
				ProcessorInfo pinfo = new ProcessorInfo() ;
				pinfo.setId(id) ;
				pinfo.setGroupID(gid) ;
				pinfo.setMethodName(method) ;
				pinfo.setDefClass(defclass) ;
				pinfo.setParams(params) ;
				pinfo.setParamType(paramTypes) ;
				pinfo.setRelClass(Class.forName(defclass)) ;
				pinfo.setAccessIps(ips) ;
				
				// ConcurrentHashMap rejects a null key, so a Processor whose id reads as null
				// fails the load; a repeated id keeps the later element.
				hash.put(id, pinfo) ;
			}
			_hash = hash ;
			
			return true ;
		}catch(Exception ex){
			ex.printStackTrace() ;
		}
		
		return false ;
	}
	
	public ProcessorInfo getProcessorConfig(String id){
		return _hash.get(id) ;
	}
}
