<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://www.valvario.com/frame/html" prefix="html" %><%@ taglib uri="http://www.valvario.com/frame/sql" prefix="sql" %><%@ taglib uri="http://www.valvario.com/frame/ext" prefix="ext" %>
[text]<html:text property="text"/>
[password]<html:password property="secret" readonly="true"/>
[button]<html:button property="go" value="Go & see"/>
[reset]<html:reset/>
[prompt]<html:prompt message="notice"/>
[write]<html:write property="text"/>|<html:write property="ratio" formatType="0" formatKey="0.00"/>|<html:write property="born" formatType="1" formatKey="dd/MM/yyyy"/>|<html:write property="amount" formatType="2" formatKey="m"/>|<html:write property="amount" formatType="3" formatKey="m"/>
[path]<% request.setAttribute("path", "C:\\"); %><html:prompt message="path"/>
[reuse]<html:write property="ratio" formatKey="0.00"/>|<html:write property="ratio" formatKey="0.00"/>
[records]<sql:recordset id="p" name="persons" indexId="i"><%= pageContext.getAttribute("i") %>:<sql:recordwrite name="p" property="NAME"/>=<sql:recordwrite name="p" property="amount" format="2" formatKey="m"/>;</sql:recordset>
[pagebar]<sql:pagebar/>
[list]<ext:listrecordset id="row" name="rows" property="rows"><ext:listrecordwrite name="row" property="name"/>;</ext:listrecordset>
