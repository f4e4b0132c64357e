/*
 * Request wrapper that hands out an RbcHttpSessionWapper instead of the container session, keyed
 * by the session ID the filter chose. The first successful getSession call registers the session
 * with the service and caches the wrapper for the rest of the request. setSessionService must be
 * called before any getSession call, since doGetSession uses the service.
 */
package com.valvario.frame.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * <pre>改写<code>HttpSession</code>逻辑的<code>HttpServletRequest</code>包装类</pre>
 *
 */
public class RbcServletRequestWapper extends HttpServletRequestWrapper {
  private SessionService sessionService;
  private HttpSession session;
  private String sessionID;

  public RbcServletRequestWapper(String sid, HttpServletRequest request) {
    super(request);
    this.sessionID = sid;
  }

  public SessionService getSessionService() {
    return sessionService;
  }

  public void setSessionService(SessionService sessionService) {
    this.sessionService = sessionService;
  }

  @Override
  public HttpSession getSession() {
    if (session != null) {
      return session;
    }
    return doGetSession(true);

  }

  @Override
  public HttpSession getSession(boolean create) {
    if (session != null) {
      return session;
    }

    return doGetSession(create);

  }

  protected HttpSession doGetSession(boolean create) {
    // When create is false and the container holds no session, null is returned and nothing is
    // registered or cached, so a later call can still create one.
    HttpSession old = super.getSession(create);
    if (old == null) {
      return null;
    }
    this.sessionService.createNewSession(sessionID, getRealIp());
    session = new RbcHttpSessionWapper(sessionID, sessionService, old);
    return session;
  }

  private String getRealIp() {
    String ip = "";
    try {
      ip = super.getRemoteAddr();
      String s = super.getHeader("X-Forwarded-For");
      if (s != null && s.length() > 0) {
        ip = s.split(",")[0];
      }

    } catch (Exception e) {
      ip = super.getRemoteAddr();
    }
    return ip;
  }

}
