package com.valvario.frame.http.serv;

import com.jalrino.rbc.util.xml.JXmlWapper;
import com.valvario.frame.RbcFrameContext;

import javax.servlet.http.HttpServletRequest;

/**
 * 服务调用接口
 */
public interface IService
{
  /**
   * 通信框架调用服务入口
   * 
   * @param cip
   *            客户机IP(实际IP)
   * @param inputVO
   *            XML输入参数
   * @param context
   *            框架上下文
   * @param request
   *            http请求
   * @return XML输出参数
   */
  public JXmlWapper process(String cip, JXmlWapper inputVO, RbcFrameContext context, HttpServletRequest request);
}
