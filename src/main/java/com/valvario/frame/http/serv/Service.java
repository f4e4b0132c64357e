package com.valvario.frame.http.serv;

import com.jalrino.rbc.logger.Logger;
import com.jalrino.rbc.logger.LoggerFactory;
import com.jalrino.rbc.util.MD5Util;
import com.jalrino.rbc.util.StringUtil;
import com.jalrino.rbc.util.xml.JXmlUtil;
import com.jalrino.rbc.util.xml.JXmlWapper;
import com.valvario.frame.Globals;
import com.valvario.frame.RbcFrameContext;
import com.valvario.frame.util.Base64;
import com.valvario.frame.util.SysCode;
import com.valvario.frame.util.TrustedProxies;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Service extends HttpServlet
{
  private static final long serialVersionUID = -164193263155839681L;

  /**
   * Maps client IP to signing key and is shared by every instance of the servlet. Only non-empty
   * keys are stored.
   */
  private static ConcurrentHashMap<String, String> MAP_KEYS = new ConcurrentHashMap<String, String>();

  private Logger logger = null;
  private boolean isDev = false; // 是否开发模式
  private String keyDir = ""; // 密钥在服务器上的目录
  private File keyFile = null; // 密钥文件
  /**
   * Volatile because doservice reads it outside the synchronized getSignKeyByIp.
   */
  private volatile long keyLastTime = 0; // 密钥更新时间记录
  /**
   * Holds the whole key file as IP to key entries and is replaced as a whole on each reload.
   */
  private Properties key_props = null; // 密钥属性

  /**
   * Builds the reply envelope. errdesc comes from SysCode.explain, and a null message or checkor
   * becomes an empty string. For example, CW03 gives a MSG element with errcode CW03, its
   * description, an empty checkor and an empty body.
   */
  private static String buildAppElement(String errcode, String message,
      String checkor)
  {
    StringBuffer buffer = new StringBuffer();
    buffer
        .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    buffer.append("<MSG ");
    buffer.append("errcode=\"" + errcode + "\" ");
    buffer.append("errdesc=\"" + SysCode.explain(errcode) + "\" ");
    buffer.append("checkor=\"" + (checkor == null ? "" : checkor.trim())
        + "\"");
    buffer.append(">");
    buffer.append(message == null ? "" : message.trim());
    buffer.append("</MSG>");
    return buffer.toString();
  }

  @Override
  public void destroy()
  {
  }

  /**
   * GET and POST share doservice, so the parameters may arrive in the query string or the form
   * body.
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
  {
    doservice(req, resp);
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
  {
    doservice(req, resp);
  }

  private void doservice(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    // 使用Servlet容器的类加载器作为线程上下文类加载器
    Thread.currentThread().setContextClassLoader(
        (getServletContext().getClass().getClassLoader()));
    try
    {
      String incheckor = StringUtil.getNullString(request
          .getParameter("checkor"));
      String inmessage = StringUtil.getNullString(request
          .getParameter("message"));
      // This address is the lookup key for the signing key.
      String ip = getRealRemoteAddr(request);
      if (logger.isDebugEnabled())
      {
        logger.debug("接收到消息 IP=" + ip);
        logger.debug("\tincheckor=" + incheckor);
        logger.debug("\tinmessage=" + inmessage);
      }
      // 密钥文件有变化(修改或删除)时, 清除已缓存的密钥
      if (keyFile.lastModified() != keyLastTime)
        MAP_KEYS.clear();
      // 查找签名密钥
      String md5Key = MAP_KEYS.get(ip);
      if (md5Key == null)
      {
        try
        {// 从配置文件中获取密钥
          md5Key = getSignKeyByIp(ip);
          if (md5Key != null && md5Key.length() > 0)
            MAP_KEYS.put(ip, md5Key);
        }
        catch (Exception e)
        {
          // Any failure while reading the key file counts as no key.
          md5Key = null;
        }
        // 若密钥还不存在，尝试使用本机IP(127.0.0.1)的密钥
        if (md5Key == null || md5Key.length() == 0)
        {
          md5Key = MAP_KEYS.get("127.0.0.1");
          if (md5Key == null)
          {
            try
            {// 从配置文件中获取密钥
              md5Key = getSignKeyByIp("127.0.0.1");
              if (md5Key != null && md5Key.length() > 0)
                MAP_KEYS.put("127.0.0.1", md5Key);
            }
            catch (Exception e)
            {
              md5Key = null;
            }
          }
        }
      }
      // 密钥不存在,作非法访问处理
      if (md5Key == null || md5Key.length() == 0)
      {
        // 如果是开发模式，也接受访问
        if (false == isDev)
        {
          logger.error("IP地址非法访问 IP=" + ip);
          sendResult(request, response, SysCode.CW07, null);
          return;
        }
        else
        {
          // In dev mode the fixed key is cached under the caller's IP, so later calls from it skip
          // the lookup.
          md5Key = "helloworld";
          MAP_KEYS.put(ip, md5Key);
        }
      }
      // The checksum is the uppercase hex MD5 of the message text followed by the key. It is
      // compared without regard to case, so a lowercase checkor from the client is also accepted.
      String newCheckor = MD5Util.compute(inmessage + md5Key).toUpperCase();
      if (newCheckor.equalsIgnoreCase(incheckor))
      {// 校验码正确
        // Decoding runs in reverse of the reply encoding: Base64, then inflate, then a string in
        // the platform default charset, trimmed.
        byte[] src1 = Base64.decode(inmessage);
        byte[] zsrc1 = decompressBytes(src1);
        String inxmldata = new String(zsrc1).trim();
        logger.debug("[请求]请求地址:" + ip + "\r\n" + inxmldata);
        // 解xml
        JXmlWapper inparamVO = new JXmlWapper(JXmlUtil.string2Xml(inxmldata));
        // sid picks the service and defaults to "0000"; memo is only echoed back in the reply.
        String sid = inparamVO.getStringValue("@sid", "0000");
        String memo = inparamVO.getStringValue("@memo", "");
        // The caller's IP is added as an attribute, so the service can read it from its input.
        inparamVO.addValue("@ip", ip);
        // 查找服务
        RbcFrameContext context = (RbcFrameContext) getServletContext().getAttribute(
            Globals.RBC_SERVICE_CONTEXT);
        if (context == null)
          logger.error("ServiceContext is null");
        IService service = context.retriveService(sid);
        if (service != null)
        {
          // 调用服务
          JXmlWapper outparamVO = null;
          try
          {
            // An exception from the service is logged and leaves outparamVO null, which produces
            // CW04.
            outparamVO = service.process(getRealRemoteAddr(request),
                inparamVO, context, request);
          }
          catch (Exception e)
          {
            logger.error("业务编号:" + sid + " 请求地址:" + ip, e);
          }

          if (outparamVO != null)
          {
            // 将请求流水号等信息返回
            outparamVO.addStringValue("@sid", sid);
            outparamVO.addStringValue("@memo", memo);
            outparamVO.addValue("@timestamp",
                System.currentTimeMillis());
            String outxmldata = JXmlUtil.xml2String(
                outparamVO.getXmlRoot(), "UTF-8").trim();
            logger.debug("[响应]请求地址:" + ip + "\r\n" + outxmldata);
            // 处理返回包
            byte[] src = outxmldata.getBytes("GBK");
            byte[] zsrc = compressBytes(src);
            String outmessage = new String(Base64.encode(zsrc));
            String outcheckor = MD5Util.compute(
                outmessage + md5Key).toUpperCase();
            // 发送返回
            sendResult(request, response, SysCode.SUCC, new String[]
            { outmessage, outcheckor });
            return;
          }
          else
          {// 当前服务暂时不可用
            sendResult(request, response, SysCode.CW04, null);
            return;
          }
        }
        else
        {// 当前服务不存在
          sendResult(request, response, SysCode.CW03, null);
          return;
        }
      }
      else
      {// 校验码错误
        // A checksum mismatch is answered with CW01, and no decoding is done.
        sendResult(request, response, SysCode.CW01, null);
        return;
      }
    }
    catch (Exception e)
    {
      logger.error("服务发生异常", e);
      // Any other failure, including bad Base64 or a corrupt compressed stream, is answered with
      // CW0X.
      sendResult(request, response, SysCode.CW0X, null);
    }

    return;
  }

  public String getServletInfo()
  {
    return "应用服务主体";
  }

  public void init() throws ServletException
  {
    // This sets the logger and keyFile, which doservice then uses directly.
    logger = LoggerFactory.getLogger("http");
    // 是否开发模式
    String dev = getInitParameter("dev");
    // Dev mode is on only for the value "true", in any case.
    if ((dev != null) && dev.equalsIgnoreCase("true"))
      isDev = true;
    else
      isDev = false;
    // 密钥文件所在目录
    String key = getInitParameter("key_dir");
    if (key == null || key.length() == 0)
    {
      // With no key_dir parameter, keys are read from WEB-INF/config under the web application's
      // real path.
      keyDir = getServletConfig().getServletContext().getRealPath(
          "/WEB-INF/config");
    }
    else
    {
      keyDir = key;
    }
    keyFile = new File(keyDir + File.separator + "key.properties");
  }

  /**
   * Deflates with the default level and zlib header, draining output in 1 KB chunks until the
   * deflater is finished. end() releases the deflater's native memory, even on failure.
   */
  public static byte[] compressBytes(byte[] input)
  {
    int cachesize = 1024;
    Deflater compresser = new Deflater();
    compresser.reset();
    compresser.setInput(input);
    compresser.finish();
    byte[] output = new byte[0];
    ByteArrayOutputStream out = new ByteArrayOutputStream(input.length);
    try
    {
      byte[] buf = new byte[cachesize];
      while (!compresser.finished())
      {
        int got = compresser.deflate(buf);
        out.write(buf, 0, got);
      }
      output = out.toByteArray();
    }
    finally
    {
      compresser.end();
      try
      {
        out.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    return output;
  }

  /**
   * Inflates in 1 KB chunks until the stream ends. Every error is wrapped in
   * IllegalArgumentException, which doservice turns into CW0X.
   */
  public static byte[] decompressBytes(byte[] input)
  {
    int cachesize = 1024;
    Inflater decompresser = new Inflater();
    byte[] output = new byte[0];
    decompresser.reset();
    decompresser.setInput(input);
    ByteArrayOutputStream out = new ByteArrayOutputStream(input.length);
    try
    {
      byte[] buf = new byte[cachesize];
      while (!decompresser.finished())
      {
        // A truncated stream makes inflate return 0 over and over while needsInput stays true. The
        // check stops that endless loop; for example, the first 10 bytes of a longer stream end
        // here.
        int got = decompresser.inflate(buf);
        // 数据不完整时不会再有输出
        if (got == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
          throw new DataFormatException("压缩数据不完整");
        out.write(buf, 0, got);
      }
      output = out.toByteArray();
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("压缩数据错误", e);
    }
    finally
    {
      decompresser.end();
      try
      {
        out.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    return output;
  }

  /** 把请求返回给客户 */
  private void sendResult(HttpServletRequest request,
      HttpServletResponse response, String errcode, String[] contents)
  {
    String ip = getRealRemoteAddr(request);
    // SUCC is matched without regard to case. Only the success path reads contents, which must
    // hold the message and then the checkor.
    boolean success = errcode.equalsIgnoreCase(SysCode.SUCC);
    if (false == success)
    {
      logger.info("请求地址:" + ip + " 错误编码:" + errcode + " 错误描述:"
          + SysCode.explain(errcode));
    }
    String output = "";
    if (success)
      output = buildAppElement(errcode, contents[0], contents[1]);
    else
      output = buildAppElement(errcode, null, null);

    try
    {
      // These headers stop browsers and proxies from caching signed replies.
      response.setHeader("Cache-Control", "no-store");
      response.setHeader("Pragma", "no-cache");
      response.setHeader("Expires", "0");
      response.setContentType("text/xml; charset=UTF-8");
      response.setCharacterEncoding("UTF-8");
      DataOutputStream out = new DataOutputStream(response
          .getOutputStream());
      out.write(output.getBytes("UTF-8"));
      out.flush();
      out.close();
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * 获得请求的RealIp
   */
  private String getRealRemoteAddr(HttpServletRequest req)
  {
    String ip = req.getHeader("X-Real-IP");
    if (ip == null || ip.length() == 0 || !TrustedProxies.contains(getServletContext(), req.getRemoteAddr()))
      ip = req.getRemoteAddr();
    return ip.trim();
  }

  /** 得到密钥 */
  private synchronized String getSignKeyByIp(String ip) throws Exception
  {
    String key = null;
    if (key_props != null && keyLastTime == keyFile.lastModified())
    {
      key = key_props.getProperty(ip);
    }
    if (key == null)
    {
      // 读取文件
      if (keyFile.exists())
      {
        // The file is reloaded only when its timestamp differs from the one last recorded.
        if (keyLastTime != keyFile.lastModified())
        {
          // The new timestamp is recorded before loading, so the file is not reloaded again until
          // it changes.
          keyLastTime = keyFile.lastModified();
          key_props = new Properties();
          FileInputStream in = new FileInputStream(keyFile);
          key_props.load(in);
          in.close();
          in = null;
          // 得到有密钥
          key = key_props.getProperty(ip);
        }
      }
    }
    return key;
  }
}
