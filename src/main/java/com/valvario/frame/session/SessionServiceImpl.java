/*
 * Implements SessionService by sending a SessionMsgBean, named by an operation string, through
 * RemoteBeanCall for the session's group. Attribute values travel as Java-serialized byte arrays:
 * setAttribute serializes before sending, and getAttribute deserializes the returned bytes.
 * Construction loads the RbcContext from the given configuration path, and setHashIndex must run
 * before createNewSession, which computes the group itself.
 */
package com.valvario.frame.session;

import com.jalrino.rbc.RbcContext;
import com.jalrino.rbc.RemoteBeanCall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SessionServiceImpl implements SessionService {
  private RbcContext rbcContext;
  private String domainName = "";
  /**
   * Stays zero until setHashIndex is called; groupOf divides by it, so a createNewSession call
   * before then fails with ArithmeticException.
   */
  private int hashIndex;


  public int getHashIndex() {
    return hashIndex;
  }

  public void setHashIndex(int hashIndex) {
    this.hashIndex = hashIndex;
  }


  public String getDomainName() {
    return domainName;
  }

  public void setDomainName(String domainName) {
    this.domainName = domainName;
  }

  public SessionServiceImpl(String conf) {
    rbcContext = new RbcContext(conf);
  }

  public RbcContext getRbcContext() {
    return rbcContext;
  }

  public void createNewSession(String sessionID, String remoteAddr) {
    SessionMsgBean bean = new SessionMsgBean();
    bean.setSessionID(sessionID);
    bean.setRemoteAddr(remoteAddr);
    RemoteBeanCall<SessionMsgBean> rbc = new RemoteBeanCall<SessionMsgBean>();
    rbc.setRbcContext(rbcContext);
    // Unlike the other calls, the group is derived here from the ID and hashIndex rather than
    // passed in; it equals the caller's group only while hashIndex is unchanged.
    rbc.setGroupID(RbcSessionFilter.groupOf(sessionID, this.hashIndex));
    rbc.RemoteCall(bean, "findSession");
    bean = null;
    rbc = null;
  }

  public void setAttribute(String id, String key, Object value, String groupID) {
    SessionMsgBean bean = new SessionMsgBean();
    bean.setSessionID(id);
    bean.setAttributeKey(key);
    ByteArrayOutputStream o = null;
    ObjectOutputStream out = null;
    byte[] data_ = null;
    try {
      o = new ByteArrayOutputStream();
      out = new ObjectOutputStream(o);
      // Values must be Serializable; a NotSerializableException is an IOException and is rethrown
      // below as IllegalArgumentException, so no remote call is made.
      out.writeObject(value);
      out.flush();
      out.close();
      out = null;
      data_ = o.toByteArray();
      bean.setValue(data_);
      RemoteBeanCall<SessionMsgBean> rbc = new RemoteBeanCall<SessionMsgBean>();
      rbc.setRbcContext(rbcContext);
      rbc.setGroupID(groupID);
      rbc.RemoteCall(bean, "setAttribute");
      rbc = null;

    } catch (IOException e) {
      //不能序列化的值无法写入集群session
      throw new IllegalArgumentException("session attribute " + key + " is not serializable", e);
    } finally {

      try {
        if (o != null) {
          o.close();
          o = null;
        }
        if (out != null) {
          out.close();
          out = null;
        }
      } catch (Exception e) {

      }
    }
    bean = null;
  }


  public void removeAttribute(String id, String key, String groupID) {
    SessionMsgBean bean = new SessionMsgBean();
    bean.setSessionID(id);
    bean.setAttributeKey(key);
    RemoteBeanCall<SessionMsgBean> rbc = new RemoteBeanCall<SessionMsgBean>();
    rbc.setRbcContext(rbcContext);
    rbc.setGroupID(groupID);
    rbc.RemoteCall(bean, "removeAttribute");
    bean = null;
    rbc = null;
  }

  public Object getAttribute(String id, String key, String groupID) {
    SessionMsgBean bean = new SessionMsgBean();
    bean.setSessionID(id);
    bean.setAttributeKey(key);
    RemoteBeanCall<SessionMsgBean> rbc = new RemoteBeanCall<SessionMsgBean>();
    rbc.setRbcContext(rbcContext);
    rbc.setGroupID(groupID);
    // The code treats a return code of 0 as success; for any other code, null is returned without
    // reading the bean.
    int rc = rbc.RemoteCall(bean, "getAttribute");
    Object object_ = null;
    if (rc == 0) {
      // After a successful call the bean carries the serialized value in its value field; null
      // there means no stored value and yields null.
      byte[] data_ = bean.getValue();
      if (data_ != null) {
        ByteArrayInputStream bin = null;
        ObjectInputStream in = null;
        try {
          bin = new ByteArrayInputStream(data_);
          in = new ObjectInputStream(bin);
          object_ = in.readObject();
          bin.close();
          bin = null;
          in.close();
          in = null;
        } catch (Exception e) {
          // Deserialization errors, such as a class missing on this server, are only printed, and
          // the method then returns null as if the attribute did not exist.
          e.printStackTrace();
        } finally {

          // 确保流被关闭
          try {
            if (bin != null) {
              bin.close();
              bin = null;
            }
            if (in != null) {
              in.close();
              in = null;
            }
          } catch (Exception e) {

          }
        }


      }
    }
    bean = null;
    rbc = null;
    return object_;
  }

  public void invalidate(String id, String groupID) {
    SessionMsgBean bean = new SessionMsgBean();
    bean.setSessionID(id);
    RemoteBeanCall<SessionMsgBean> rbc = new RemoteBeanCall<SessionMsgBean>();
    rbc.setRbcContext(rbcContext);
    rbc.setGroupID(groupID);
    rbc.RemoteCall(bean, "invalidate");
    bean = null;
    rbc = null;
  }

  public void setMaxInactiveInterval(String id, int value, String groupID) {
    SessionMsgBean bean = new SessionMsgBean();
    bean.setSessionID(id);
    // Only the session ID and the new interval go into the bean; no attribute key is set for this
    // operation.
    bean.setMaxInterval(value);
    RemoteBeanCall<SessionMsgBean> rbc = new RemoteBeanCall<SessionMsgBean>();
    rbc.setRbcContext(rbcContext);
    rbc.setGroupID(groupID);
    rbc.RemoteCall(bean, "setMaxInactiveInterval");
    bean = null;
    rbc = null;
  }

}
