/*
 * Runs a remote bean call for one group, with the RbcContext stored as a servlet-context
 * attribute, and returns its int result.
 */
package com.valvario.frame.util;

import com.jalrino.rbc.RbcContext;
import com.jalrino.rbc.RemoteBeanCall;
import com.valvario.frame.Globals;
import com.valvario.frame.RbcFrameContext;

public class RemoteBeanCallUtil {
	
	public static int RemoteBeanCall(Object bean,RbcFrameContext context, String groupId, String methodName)
	{
		RemoteBeanCall<Object> rbc = new RemoteBeanCall<Object>();
		RbcContext rbc_context=(RbcContext)context.getRbcServletContext().getAttribute(Globals.RBC_CONTEXT_KEY);
		rbc.setRbcContext(rbc_context);
		rbc.setGroupID(groupId);
		
		// A null or empty method name selects the single-argument RemoteCall.
		return (methodName==null || methodName.length() == 0 )
			? rbc.RemoteCall(bean) : rbc.RemoteCall(bean, methodName);
	}

}
