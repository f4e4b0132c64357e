/*
 * Turns a request into a filled processor bean: for each configured parameter it reads the named
 * request parameter, strips listed SQL keywords from it, falls back to the configured default when
 * it is missing or empty, converts the text to the declared type and sets it on a new instance
 * through BeanUtils. Any failure makes buildProcessor return null after log_error prints a
 * per-parameter dump that repeats the same lookups.
 */
package com.valvario.frame.proxy.process;

import com.jalrino.rbc.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;

public class ProcessorBuilder {

	public static Object buildProcessor( ProcessorInfo info,HttpServletRequest request, HttpServletResponse response) {
		try{
			// paramTypes[i] matches params.get(i), and each params entry is {name, type, webname,
			// default}, as ProcessorConfiguration builds them.
			Class<?>[] paramTypes = info.getParamType() ;
			
			// Needs a no-argument constructor; a fresh bean per request keeps calls from sharing
			// state.
			Object relObj = info.getRelClass().newInstance() ;

			List<String[]> params = info.getParams() ;
			
			for(int i = 0 ;i < params.size() ;i++){
				String[] pinfo = params.get(i) ;
				
				String name = pinfo[0] ;
				String webname = pinfo[2] ;
				String defValue = pinfo[3] ;
				
				Object value = getValueFromRequest(request,webname,paramTypes[i],defValue) ;
				
				BeanUtils.setProperty(relObj, name , value) ;
			}

			return relObj ;
		}catch(Exception ex){
			log_error(info,request) ;
			
			ex.printStackTrace() ;
		}
		
		return null ;
	}
	
	public static void log_error(ProcessorInfo info,HttpServletRequest request){
		StringBuffer sb = new StringBuffer() ;
		try{
			sb.append("methodName=" + info.getMethodName() + " groupID=" + info.getGroupID() + " class=" + info.getDefClass()) ;
			sb.append("\r\n") ;
			
			Class<?>[] paramTypes = info.getParamType() ;
			
			List<String[]> params = info.getParams() ;
			
			for(int i = 0 ;i < params.size() ;i++){
				String[] pinfo = params.get(i) ;
				
				String name = pinfo[0] ;
				String webname = pinfo[2] ;
				String defValue = pinfo[3] ;
				
				Object value = getValueFromRequest(request,webname,paramTypes[i],defValue);
			
				// Here "value" shows the declared type and "realValue" the converted value; an
				// exception ends the listing early, but what was gathered is still printed.
				sb.append("name=" + name + " webname=" + webname + " defValue=" + defValue + " value=" + paramTypes[i] + " realValue=" + value) ;
				sb.append("\r\n") ;
			}
		}catch(Exception e){}
		
		
		System.out.println(new String(sb)) ;
		sb = null ;
	}
	
	private static Object getValueFromRequest(HttpServletRequest request,String webname,Class<?> defClass,String defValue) throws Exception{
		String value = request.getParameter(webname);
		
		value = filterSqlInjection(value) ;
		
		// The default replaces only a missing or empty filtered value and is itself not filtered.
		return buildObject(defClass, value == null || value.length() == 0 ? defValue : value) ;
	}
	
	private static String filterSqlInjection(String value){
		if (value == null) return null ;
		
		// Each listed keyword is handed to StringUtil.replaceStringNoCase with a single space as
		// its replacement, and each single quote with two quotes.
		String s = StringUtil.replaceStringNoCase(value,"insert"," ");
		
		s = StringUtil.replaceStringNoCase(s,"insert"," ");
		s = StringUtil.replaceStringNoCase(s,"update"," ");
		s = StringUtil.replaceStringNoCase(s,"delete"," ");
		
		s = StringUtil.replaceStringNoCase(s,"create"," ");
		s = StringUtil.replaceStringNoCase(s,"drop"," ");
		
		s = StringUtil.replaceStringNoCase(s,"select"," ");
		s = StringUtil.replaceStringNoCase(s,"exec"," ");
		s = StringUtil.replaceStringNoCase(s,"join"," ");
		s = StringUtil.replaceStringNoCase(s,"union"," ");
		
		s = StringUtil.replaceStringNoCase(s,"modify"," ");
		s = StringUtil.replaceStringNoCase(s,"rename"," ");
		s = StringUtil.replaceStringNoCase(s,"alter"," ");
		s = StringUtil.replaceStringNoCase(s,"cast"," ");
		
		s = StringUtil.replaceStringNoCase(s,"'","''");
		s = StringUtil.replaceStringNoCase(s,"where"," ");
		
		return s ;
	}
	
	private static Object buildObject(Class<?> defClass,String value) throws Exception{
		if (defClass.equals(String.class)){
			return value ;
		}
		else if (defClass.equals(Integer.class)){
			// Text that does not parse, or a null value when no default is configured, throws
			// here; buildProcessor catches it and returns null.
			return Integer.valueOf(value) ;
		}
		else if (defClass.equals(Double.class)){
			return Double.valueOf(value) ;
		}
		else if (defClass.equals(Boolean.class)){
			// Only "true", in any letter case, gives true, so "1" or "yes" give false.
			return Boolean.valueOf(value.toString()) ; 
		}
		else if (defClass.equals(Long.class)){
			return Long.valueOf(value) ; 
		}
		else if (defClass.equals(Date.class)){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
			return sdf.parse(value) ; 
		}
		else if (defClass.equals(ArrayList.class)){
			// "a;;b" yields [a, b], since StringTokenizer skips empty tokens.
			StringTokenizer tokens = new StringTokenizer(value,";") ;
			ArrayList<String> list = new ArrayList<String>() ;
			
			while(tokens.hasMoreElements()){
				list.add(tokens.nextToken(";")) ;
			}
			
			return list ; 
		}else {
			// Other declared types get the raw string, leaving any conversion to
			// BeanUtils.setProperty.
			return value ;
		}
	}
}
