/*
 * Serializable bean that carries a session id, a client address, one attribute key and that
 * attribute's value between a caller and the session service. Each field has a plain getter and
 * setter with no checks.
 */
package com.valvario.frame.session;

import java.io.Serializable;

/**
 * <pre>与session管理服务之间传递的消息bean</pre>
 *
 */
public class SessionMsgBean implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Fields start as null or 0 and travel that way until set.
   */
  private String sessionID;

  private String remoteAddr;

  private String attributeKey;

  // 序列化后的属性值
  private byte[] value;

  /**
   * Passed through unchecked; a bean left unset carries 0.
   */
  private int maxInterval;

  public String getSessionID() {
    return sessionID;
  }

  public void setSessionID(String sessionID) {
    this.sessionID = sessionID;
  }

  public String getRemoteAddr() {
    return remoteAddr;
  }

  public void setRemoteAddr(String remoteAddr) {
    this.remoteAddr = remoteAddr;
  }

  public String getAttributeKey() {
    return attributeKey;
  }

  public void setAttributeKey(String attributeKey) {
    this.attributeKey = attributeKey;
  }

  public byte[] getValue() {
    return value;
  }

  public void setValue(byte[] value) {
    this.value = value;
  }

  public int getMaxInterval() {
    return maxInterval;
  }

  public void setMaxInterval(int maxInterval) {
    this.maxInterval = maxInterval;
  }

}
