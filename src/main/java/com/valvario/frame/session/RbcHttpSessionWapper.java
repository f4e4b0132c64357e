/*
 * Wraps a container HttpSession so that attribute and timeout changes go both to the local session
 * and to the shared SessionService, keeping servers in a cluster consistent. Reads look in the
 * local session first and fall back to the service, copying any value found into the local session
 * so later reads stay local. The cookie-based session ID and its group, computed once in the
 * constructor, are passed with every service call. Creation time, access time, attribute names and
 * similar metadata come from the container session only.
 */
package com.valvario.frame.session;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * HttpSession包装类。在分布式系统中，不同服务器之间取出的session可能不一致，如在a服务器使用session
 * 写入值但是下个请求到b服务器上就造成取值失败。因此，在这里重写httpsession方法，session中变量和超时时间的
 * 读写同时调用session管理服务来实现，本地取不到的变量从session管理服务中取出。
 * <pre>getId()返回Filter中生成并保存在cookie中的SessionID，而不是容器中HttpSession的ID。</pre>
 *
 */
public class RbcHttpSessionWapper implements HttpSession
{
  private SessionService service;
  
  /**
   * Group key routed with every service call; it is recomputed from the session ID in the
   * constructor, so the initial value is always replaced.
   */
  private String groupID="0";
  private String sessionID="";

  private HttpSession session;

  public  RbcHttpSessionWapper(String sessionID,SessionService service,HttpSession session)
  {
    this.session=session;
    this.service=service;
    this.sessionID=sessionID;
    // Uses the same grouping as the filter, so this wrapper reads and writes the group in which
    // the filter recorded the ID as issued.
    this.groupID=RbcSessionFilter.groupOf(sessionID,service.getHashIndex());
  }


  public String getId() {

    return this.sessionID;
  }

  public ServletContext getServletContext() {

    return session.getServletContext();
  }

  public HttpSessionContext getSessionContext() {

    return session.getSessionContext();
  }

  public Object getAttribute(String name) {
    Object old=session.getAttribute(name);
    if(old==null)
    {
      // A null local value triggers a remote lookup, so a key missing on both sides costs one
      // service call per read.
      old=service.getAttribute(sessionID, name,groupID);
     if(old!=null)
     {
      session.setAttribute(name, old);
     }
    }
    return old;
  }

  public Enumeration<?> getAttributeNames() {

    // Lists only locally held names; attributes stored on other servers appear here only after a
    // getAttribute has copied them in.
    return session.getAttributeNames();
  }

  public long getCreationTime() {
    return session.getCreationTime();
  }

  public long getLastAccessedTime() {
    return session.getLastAccessedTime();
  }

  public int getMaxInactiveInterval() {
    return session.getMaxInactiveInterval();
  }

  public Object getValue(String name) {

    return getAttribute(name);
  }

  public String[] getValueNames() {

    return session.getValueNames();
  }

  public void invalidate() {
    // The shared session is invalidated before the container session, so the cluster copy is
    // dropped even though this object stops being usable.
    this.service.invalidate(this.sessionID, this.groupID);
    this.session.invalidate();
  }

  public boolean isNew() {
    return session.isNew();
  }

  public void putValue(String key, Object value) {
    setAttribute(key,value);
  }

  public void removeAttribute(String key) {
    session.removeAttribute(key);
    service.removeAttribute(sessionID,key,groupID);
  }

  public void removeValue(String key) {
    removeAttribute(key);
  }

  public void setAttribute(String key, Object value) {
    // The local write happens first, so if the service rejects a non-serializable value with
    // IllegalArgumentException, the value stays in the local session only.
    session.setAttribute(key, value);
    service.setAttribute(sessionID, key, value,groupID);
  }

  public void setMaxInactiveInterval(int value) {
    session.setMaxInactiveInterval(value);
    service.setMaxInactiveInterval(sessionID, value,groupID);
  }


  
}
