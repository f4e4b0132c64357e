/*
 * Servlet filter that picks the cluster session ID for each request and passes a wrapped request
 * down the chain. It reads the ID from a cookie, accepts it only if the shared service has the
 * issued marker for it, and otherwise generates a fresh ID, registers it, marks it issued and
 * sends it back as a cookie. init builds the SessionService from session.xml and sets its cookie
 * domain and group count; doFilter depends on that service. groupOf maps an ID to one of hashIndex
 * groups and is shared by every class that talks to the service.
 */
package com.valvario.frame.session;

import com.jalrino.rbc.util.MathUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>从cookie中取出SessionID（没有时生成一个并写入cookie），并将请求包装为使用集群session的<code>RbcServletRequestWapper</code></pre>
 * 
 * 请求结束时不再保存session至集群中：
 * <pre>HttpSession每次写值时，都会发布至集群中，因此不需要在请求结束时主动保存其内容。</pre>
 *
 */
public class  RbcSessionFilter implements Filter
{
  
  
  //计算session所属分组时，与SessionID拼接后再取hashCode的前缀
  public static final String PAD_KEY = "www.session-pad.example.";
  
  public static final String SESSION_COOKIE_NAME = "JSESSIONID-CLUSTER-RBC";
  
  //生成SessionID时写入集群session的标记，只接受带有该标记的SessionID
  public static final String ISSUED_KEY = "com.valvario.frame.session.ISSUED";
  
  private SessionService service;

  public void destroy() {
    
  }
  
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,FilterChain chain) throws IOException, ServletException {
    HttpServletRequest request=(HttpServletRequest)servletRequest;
    HttpServletResponse response=(HttpServletResponse)servletResponse;
    
    String sessionId=null;
    
    Cookie[] cc=request.getCookies();
    if(cc!=null)
    {
      for(int i=0;i<cc.length;i++)
      {
        // Cookie names match case-insensitively, and only the first matching cookie is used.
        if(SESSION_COOKIE_NAME.equalsIgnoreCase(cc[i].getName()))
        {
          sessionId=cc[i].getValue();
          break;
        }
      }
    }
    //不接受集群中没有生成过的SessionID（防止会话固定），重新生成一个
    if(sessionId!=null&&sessionId.length()>0&&service.getAttribute(sessionId,ISSUED_KEY,groupOf(sessionId,service.getHashIndex()))==null)
    {
      // Checking the marker needs a remote lookup on every request that carries a cookie, whether
      // or not the application uses the session.
      sessionId=null;
    }
    if(sessionId==null||sessionId.length()==0)
    {
      sessionId=generateSessionId();
      service.createNewSession(sessionId,request.getRemoteAddr());
      // The marker is written in the same group that the check above and RbcHttpSessionWapper
      // compute for this ID.
      service.setAttribute(sessionId,ISSUED_KEY,Boolean.TRUE,groupOf(sessionId,service.getHashIndex()));
      //在写入cookie时一定要注意路径问题，否则无法从cookie中取出正确的值。
      
      Cookie cookie=new Cookie(SESSION_COOKIE_NAME,sessionId);
      String ddomain=service.getDomainName();
  
      String domain="";
      URL aURL = new URL(new String(request.getRequestURL()));
      String hosts=aURL.getHost();
 
      //只有当url的所在域名与过滤器参数中设置的域名后缀相符合的情况，才会设置cookie的domain
      if(hosts!=null&&hosts.length()>0)
      {
        if(ddomain!=null&&ddomain.length()>0)
        {
          hosts=hosts.toLowerCase();
          
          // Case-insensitive suffix test: host "App.Example.com" with configured ".example.com"
          // matches, so the cookie domain becomes ".example.com"; on no match the cookie stays
          // host-only.
          if(hosts.endsWith(ddomain.toLowerCase()))
          {
            domain=ddomain;
          }
        }
      }
      
      if(domain!=null&&domain.length()>0)
      {
        cookie.setDomain(domain);
      }
      // A negative max age keeps the cookie only until the browser closes.
      cookie.setMaxAge(-1);
      
      //当context路径正常时，写到context路径下。否则，写到根路径下
      String contextPath=request.getContextPath();
      if(contextPath!=null&&contextPath.length()>0)
      {
        // The path must cover every URL of this application, otherwise the browser will not send
        // the cookie back and a new ID would be issued.
        cookie.setPath(contextPath);
      }else
      {
        cookie.setPath("/");
      }

      if(request.isSecure())
      {
        cookie.setSecure(true);
      }
      response.addCookie(cookie);
    }
    RbcServletRequestWapper req=new RbcServletRequestWapper(sessionId,request);
    req.setSessionService(service);
    chain.doFilter(req, response);
  }

  public void init(FilterConfig config) throws ServletException {
    String confDir=config.getInitParameter("conf.dir");
    if(confDir==null||confDir.length()==0)
    {
      // Defaults to the WEB-INF/config directory of the deployed application when the init
      // parameter is absent or empty.
      confDir=config.getServletContext().getRealPath("/WEB-INF/config");
    }
    
    //只有当全局属性中未设置过时，才会将其进行设置。并且不会进行覆盖
    if(System.getProperty("conf.dir")==null)
    {
      System.out.println("设置属性变量 conf.dir===================="+confDir);
      System.setProperty("conf.dir", confDir);
    }
    this.service=new SessionServiceImpl(confDir+File.separator+"session.xml");
    String domainName=config.getInitParameter("domain.name");
    if(domainName==null)
    {
      domainName="";
    }
    service.setDomainName(domainName);
    // Missing or invalid values default to 1; together with the check below, the group count
    // always ends up between 1 and 9.
    int hashIdx=MathUtil.toInt(config.getInitParameter("hash.index"),1);
    //为了不造成session广播过多的情况，仅允许配置1到9个分组，否则使用1个
    if(hashIdx<=0||hashIdx>=10)
    {
      hashIdx=1;
    }
    service.setHashIndex(hashIdx);
  }

  
  //SessionID所属的分组
  static String groupOf(String sessionId,int hashIndex)
  {
    // Result is in 0..hashIndex-1; a negative remainder is negated, e.g. hashCode -7 with
    // hashIndex 3 gives -1, returned as "1". hashIndex must not be zero, and with 1 every ID maps
    // to "0".
    int n=(PAD_KEY+sessionId).hashCode()%hashIndex;
    return String.valueOf(n<0?0-n:n);
  }
  
  private String generateSessionId()
  {
    // A random UUID without its four hyphens gives a 32-character uppercase hex ID.
    String s = UUID.randomUUID().toString().toUpperCase();
    return s.replaceAll("-", "");
  }
}
