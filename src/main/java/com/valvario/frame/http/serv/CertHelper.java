/*
 * Reads a binary file holding three length-prefixed blocks: an RSA exponent, a modulus and an
 * encrypted signing key. It keeps the first two and recovers the signing key by modular
 * exponentiation. The other fields are plain holders filled only through their setters. getRsaKey
 * and getModules return null until loadCert has run.
 */
package com.valvario.frame.http.serv;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;

public class CertHelper
{
  private byte[] keyBytes; // 缓存RSA公钥
  private byte[] modules; // 缓存RSA模数
  private String ipAddr; // IP地址
  private String signKey; // 缓存签名密钥
  private String agentCode; // 商户代码
  private String endTime; // 有效期

  public String getIpAddr()
  {
    return ipAddr;
  }

  public void setIpAddr(String ipAddr)
  {
    this.ipAddr = ipAddr;
  }

  public String getSignKey()
  {
    return signKey;
  }

  public void setSignKey(String signKey)
  {
    this.signKey = signKey;
  }

  public String getAgentCode()
  {
    return agentCode;
  }

  public void setAgentCode(String agentCode)
  {
    this.agentCode = agentCode;
  }

  public String getEndTime()
  {
    return endTime;
  }

  public void setEndTime(String endTime)
  {
    this.endTime = endTime;
  }

  // 加载证书和签名密钥
  public void loadCert(String fileName) throws Exception
  {
    File file = new File(fileName);
    // The length is cast to int and the whole file goes into one array, which is then parsed from
    // memory.
    byte[] bytes = new byte[(int) file.length()];
    FileInputStream fis = new FileInputStream(file);
    fis.read(bytes);
    fis.close();

    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
    DataInputStream din = new DataInputStream(bis);
    // Each block is a 4-byte big-endian length followed by that many bytes, in the order exponent,
    // modulus, signature. For example, lengths 3, 128 and 128 make a file of 3·4+259 = 271 bytes.
    int len = din.readInt(); // 公钥
    keyBytes = new byte[len];
    din.read(keyBytes);
    len = din.readInt(); // 模
    modules = new byte[len];
    din.read(modules);
    len = din.readInt(); // 签名
    byte[] signBytes = new byte[len];
    din.read(signBytes);

    // The signature bytes are read as a signed big-endian integer and raised to the stored
    // exponent modulo the stored modulus. The resulting bytes are turned into text with the
    // platform default charset.
    BigInteger message = new BigInteger(signBytes);
    signKey = new String(message.modPow(new BigInteger(keyBytes), new BigInteger(modules)).toByteArray());
  }

  // 获取RSA 公钥证书
  public byte[] getRsaKey()
  {
    return keyBytes;
  }

  // 获取RSA 模数
  public byte[] getModules()
  {
    return modules;
  }

}
