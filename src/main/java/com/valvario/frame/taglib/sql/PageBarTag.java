/*
 * Renders a paging bar for a JSP page. doStartTag finds the form bean stored under
 * Globals.BEAN_KEY and reads its pageNo, recordCount and totalPage properties. It then writes
 * first/previous/next/last controls that call a client-side jump_page function, followed by a
 * summary of the current page, total pages and record count. When imagePath is set, controls that
 * don't apply are drawn as plain images with no link; in text mode they are left out. Any
 * exception while building or writing is swallowed, so the tag then writes nothing.
 */
package com.valvario.frame.taglib.sql;

import com.jalrino.rbc.util.MathUtil;
import com.valvario.frame.Globals;
import com.valvario.frame.taglib.TagUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.beanutils.BeanUtils;

/**
 * <p>Title: 自定义标签</p>
 * <p>Description: 绘制分页标签</p>
 */

public class PageBarTag extends TagSupport
{
    private static final long serialVersionUID = -7513158900478010474L;
    private String name;
    private String imagePath;

    /**
     * Process the start of this tag.
     *
     * @exception JspException if a JSP exception has occurred
     */
    public int doStartTag() throws JspException
    {
        try
        {
            // findAttribute already searches the page, request, session and application scopes in
            // that order; the scoped lookups below run only when it finds nothing.
            Object myForm = pageContext.findAttribute(Globals.BEAN_KEY);
            if(myForm == null)
            {
                myForm = pageContext.getAttribute(Globals.BEAN_KEY,PageContext.REQUEST_SCOPE);
                if (myForm == null)
                    myForm = pageContext.getAttribute(Globals.BEAN_KEY,PageContext.SESSION_SCOPE);
            }


            StringBuffer sb = new StringBuffer();

            // If no bean was found, BeanUtils.getProperty throws for the null bean, and the empty
            // catch at the end leaves the page without a paging bar.
            int pageNo = MathUtil.toInt(BeanUtils.getProperty(myForm, "pageNo"));
            int recordCount = MathUtil.toInt(BeanUtils.getProperty(myForm, "recordCount"));
            int totalPage = MathUtil.toInt(BeanUtils.getProperty(myForm, "totalPage"));
            // With no pages, pageNo is forced to 0, so the checks below treat it like the first
            // page and the summary reads 0/0; e.g. totalPage=0, pageNo=1 gives pageNo=0 and no
            // active links in either mode.
            if (totalPage == 0) pageNo = 0;

            sb.append("&nbsp;");
            if (imagePath != null && imagePath.length() != 0)
            {
                // On the first page, or when there are no pages, first/previous are shown without
                // links; otherwise they jump to page 1 and pageNo-1, e.g. pageNo=3 gives
                // jump_page(1) and jump_page(2).
                if (pageNo == 1 || pageNo == 0)
                {

                    //第一页，上一页不可用
                    sb.append("<img border=0 valign=bottom src=\"");
                    sb.append(imagePath);
                    sb.append("/bt_firstpage.gif\" alt=\"" + "第一页" + "\">&nbsp;");

                    sb.append("<img border=0 valign=bottom src=\"");
                    sb.append(imagePath);
                    sb.append("/bt_prvepage.gif\" alt=\"" + "上一页" + "\">&nbsp;");
                }
                else
                {
                    sb.append("<a href=\"#\" title=\"" + "第一页" + "\" onclick='jump_page(" + 1 + ");return false;'>");
                    sb.append("<img border=0 valign=bottom src=\"");
                    sb.append(imagePath);
                    sb.append("/bt_firstpage.gif\" alt=\"" + "第一页" + "\"></a>&nbsp;");

                    sb.append("<a href=\"#\" title=\"" + "上一页" + "\" onclick='jump_page(" + (pageNo - 1) + ");return false;'>");
                    sb.append("<img border=0 valign=bottom src=\"");
                    sb.append(imagePath);
                    sb.append("/bt_prvepage.gif\" alt=\"" + "上一页" + "\"></a>&nbsp;");
                }

                // On the last page, next/last are shown without links; otherwise, e.g. pageNo=3,
                // totalPage=5, they become jump_page(4) and jump_page(5).
                if (pageNo == totalPage)
                {
                    //最后一页，下一页不可用
                    sb.append("<img border=0 valign=bottom src=\"");
                    sb.append(imagePath);
                    sb.append("/bt_nextpage.gif\" alt=\"" + "下一页" + "\">&nbsp;");

                    sb.append("<img border=0 valign=bottom src=\"");
                    sb.append(imagePath);
                    sb.append("/bt_lastpage.gif\" alt=\"" + "最后页" + "\">&nbsp;");
                }
                else
                {
                    sb.append("<a href=\"#\" title=\"" + "下一页" + "\" onclick='jump_page(" + (pageNo + 1) + ");return false;'>");
                    sb.append("<img border=0 valign=bottom src=\"");
                    sb.append(imagePath);
                    sb.append("/bt_nextpage.gif\" alt=\"" + "下一页" + "\"></a>&nbsp;");

                    sb.append("<a href=\"#\" title=\"" + "最后页" + "\" onclick='jump_page(" + totalPage + ");return false;'>");
                    sb.append("<img border=0 valign=bottom src=\"");
                    sb.append(imagePath);
                    sb.append("/bt_lastpage.gif\" alt=\"" + "最后页" + "\"></a>&nbsp;");
                }
            }
            else
            {
                // Text mode emits a control only when it is usable, instead of drawing a disabled
                // one.
                if (pageNo != 1 && pageNo!= 0)
                {
                    sb.append("<a href=\"#\" title=\"" + "第一页" + "\" onclick='jump_page(" + 1 + ");return false;'>");
                    sb.append("第一页</a>&nbsp;");

                    sb.append("<a href=\"#\" title=\"" + "上一页" + "\" onclick='jump_page(" + (pageNo - 1) + ");return false;'>");
                    sb.append("上一页</a>&nbsp;");
                }

                // Next and last appear only before the final page; e.g. pageNo=5, totalPage=5
                // emits neither.
                if (pageNo != totalPage && totalPage != 0)
                {
                    sb.append("<a href=\"#\" title=\"" + "下一页" + "\" onclick='jump_page(" + (pageNo + 1) + ");return false;'>");
                    sb.append("下一页</a>&nbsp;");

                    sb.append("<a href=\"#\" title=\"" + "最后页" + "\" onclick='jump_page(" + totalPage + ");return false;'>");
                    sb.append("最后页</a>&nbsp;");
                }
            }
            // The summary shows the current page in red, the total pages in blue and then the
            // record count, e.g. （第3/5页&nbsp;共42条）.
            sb.append("（第");
            sb.append("<font color=red>");
            sb.append(pageNo);
            sb.append("</font>");
            sb.append("/");

            sb.append("<font color=blue>");
            sb.append(totalPage);
            sb.append("</font>");
            sb.append("页&nbsp;");

            sb.append("共");
            sb.append("<font color=red>");
            sb.append(recordCount);
            sb.append("</font>");
            sb.append("条）");
            sb.append("&nbsp;");

            // All markup is written in a single call, so a failure earlier in the method leaves no
            // partial bar on the page.
            TagUtils.getInstance().write(pageContext, sb.toString());

        }
        catch (Exception e)
        {
        }
        // The bar is produced entirely at the start tag; any body of the tag is never evaluated.
        return (SKIP_BODY);
    }

    /**
     * Process the end of this tag.
     *
     * @exception JspException if a JSP exception has occurred
     */
    public int doEndTag() throws JspException {

        return (EVAL_PAGE);

    }

    /**
     * Release all allocated resources.
     */
    public void release() {

        super.release();
        // Only name is reset here; imagePath keeps its value until the container sets the
        // attribute again.
        name = null;
    }

    public String getName() {
        return (this.name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImagePath()
    {
        return imagePath;
    }

    public void setImagePath(String imagePath)
    {
        this.imagePath = imagePath;
    }
}
