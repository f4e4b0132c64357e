/*
 * Contract between the session wrappers and the shared session store. Per-session calls take the
 * session ID plus its group key from RbcSessionFilter.groupOf; the filter configures domain name
 * and group count through the setters at startup.
 */
package com.valvario.frame.session;

/**
 * <pre>session管理接口</pre>
 *
 */
public interface SessionService {

  /**
   * 通知远程session管理服务查找或创建该SessionID对应的session
   * @param sessionID
   * @param remoteAddr 客户端地址
   */
  public void createNewSession(String sessionID,String remoteAddr);
  
  public void setDomainName(String domainName);
  
  public String getDomainName();
  
  /**
   * Number of session groups; the filter only sets values from 1 to 9.
   */
  public void setHashIndex(int hashIndex);
  
  public int getHashIndex();  
  
  
  public void setAttribute(String id,String key,Object value,String groupID);
  
  public void removeAttribute(String id,String key,String groupID);
  
  /**
   * Returns null when the key has no value in the shared session.
   */
  public Object getAttribute(String id,String key,String groupID);
  
  public void invalidate(String id,String groupID);
  
  public void setMaxInactiveInterval(String id,int value,String groupID);
  
}
