/*
 * Answers an echo call with a success Resp document that copies the request's echodata value back
 * and stamps it with the server clock.
 */
package com.valvario.frame.http.system;

import com.jalrino.rbc.util.xml.JXmlWapper;
import com.valvario.frame.RbcFrameContext;
import com.valvario.frame.http.serv.IService;
import com.valvario.frame.util.SysCode;

import javax.servlet.http.HttpServletRequest;

public class EchoService implements IService {

	public JXmlWapper process(String cip, JXmlWapper invo,RbcFrameContext context, HttpServletRequest req ) {
		String echoString = invo.getStringValue("echodata") ;
		
		JXmlWapper outVO = new JXmlWapper("Resp") ;
		outVO.addStringValue("@errcode", SysCode.SUCC) ;
		outVO.addStringValue("@errdesc", SysCode.explain(SysCode.SUCC)) ;
		
		outVO.addStringValue("echodata", echoString) ;
		// The timestamp is attached as an attribute of the echodata element, in milliseconds since
		// the epoch.
		outVO.addValue("echodata.@timestamp", System.currentTimeMillis()) ;
		return outVO ;
	}

	
}
