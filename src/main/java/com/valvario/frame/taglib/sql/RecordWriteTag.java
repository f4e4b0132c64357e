package com.valvario.frame.taglib.sql;

import com.jalrino.rbc.dbpool.JdbcRecordSet;
import com.jalrino.rbc.util.CommonUtil;
import com.jalrino.rbc.util.DateUtil;
import com.valvario.frame.Globals;
import com.valvario.frame.taglib.TagUtils;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * RecordWriteTag
 *
 * 标签的自定义类，用于在JSP文件中去得结果集中某项的值
 */
public class RecordWriteTag extends TagSupport
{
    private static final long serialVersionUID = -2758253383586191983L;
    /**
     * True if we should filter the output string.
     */
    protected boolean filter = true;

    /**
     * Returns the filter flag.
     */
    public boolean getFilter()
    {

        return (this.filter);

    }


    /**
     * Set the filter flag.
     *
     * @param filter The new filter flag
     */
    public void setFilter(boolean filter)
    {

        this.filter = filter;

    }

    protected boolean ignore = false; //是否忽略结果集不存在的错误
    /**
     * Returns the ignore flag.
     */
    public boolean getIgnore()
    {
        return (this.ignore);
    }

    /**
     * Set the ignore flag.
     *
     * @param ignore The new ignore flag
     */
    public void setIgnore(boolean ignore)
    {
        this.ignore = ignore;
    }

    /**
     * The name of the dictionary used for translating the value of the property.
     */
    protected String dictName = null;

    /**
     * Return the name.
     */
    public String getDictName()
    {

        return (this.dictName);

    }


    /**
     * Set the name.
     *
     * @param name The new name
     */
    public void setDictName(String name)
    {

        this.dictName = name;

    }
    /**
     * The name of the bean containing the JdbcRecordSet
     * to which we will be writing the property
     */
    protected String name = null;

    /**
     * Return the name.
     */
    public String getName()
    {

        return (this.name);

    }


    /**
     * Set the name.
     *
     * @param name The new name
     */
    public void setName(String name)
    {

        this.name = name;

    }


    /**
     * The name of the property to be output.
     */
    protected String property = null;

    /**
     * Return the property.
     */
    public String getProperty()
    {

        return (this.property);

    }


    /**
     * Set the property.
     *
     * @param property The new property
     */
    public void setProperty(String property)
    {

        this.property = property;

    }


    /**
     * The scope of the bean definition we will reference
     * (page, request, session, application).
     */
    protected String scope = null;

    /**
     * Return the scope.
     */
    public String getScope()
    {

        return (this.scope);

    }

    /**
     * Set the scope.
     *
     * @param scope The new scope
     */
    public void setScope(String scope)
    {

        this.scope = scope;

    }

    protected String formatType = null;
    public String getFormatType() {
      return formatType;
    }

    /**
     * The tag attribute "format" sets formatType, which selects the formatting mode below.
     */
    public void setFormat(String format) {
      formatType = format;
    }

    protected String formatKey = null;
    public String getFormatKey() {
      return formatKey;
    }

    public void setFormatKey(String format) {
      formatKey = format;
    }

    protected String localeKey = null;
    public String getLocale() {
      return localeKey;
    }

    public void setLocale(String locale) {
      localeKey = locale;
    }

    protected String bundle = null;
    public String getBundle() {
      return bundle;
    }

    public void setBundle(String bundle) {
      this.bundle = bundle;
    }

    public int doStartTag() throws JspException
    {
        // When ignore is set, a bean missing from the given scope writes nothing. The request
        // attribute is not tried in that case.
        if (ignore)
          if (TagUtils.getInstance().lookup(pageContext, name, scope) == null)
            return SKIP_BODY;

        JdbcRecordSet jrs = null;

        if (jrs == null)
        {
            // The record set is taken from the named scope first, then from a request attribute of
            // the same name.
            jrs = (JdbcRecordSet) TagUtils.getInstance().lookup(pageContext, name, scope);
            if (jrs == null)
                jrs = (JdbcRecordSet)pageContext.getRequest().getAttribute(name);
        }

        if (jrs == null)
            return SKIP_BODY;

        //输出jrs结果集中property对应的值
        String value = jrs.get(property);
        // The application-scope dictionary maps a dictionary name to a map of stored value to
        // label. The raw value is kept when the dictionary, or the entry for this value, is
        // absent.
        if (dictName != null && dictName.length()>0) //翻译结果字段
        {
            Map<?, ?> dm = (Map<?, ?>) pageContext.getServletContext().getAttribute(Globals.RBC_DICTIONARY_KEY);
            if (dm != null)
            {
                Map<?, ?> dict = (Map<?, ?>) dm.get(dictName);
                if (dict != null)
                {
                    String tmp = (String)dict.get(jrs.get(property));
                    if (tmp == null) value = jrs.get(property);
                    else value = tmp;
                }
            }
        }
        else
        {
            value = jrs.get(property);
        }
        String output = value;
        // Look up the requested Locale to be used
        try {
          Locale locale = TagUtils.getInstance().getUserLocale(pageContext, localeKey);

          // Formatting happens only with a non-empty formatKey and value. Type 0 applies a number
          // pattern, 1 formats a parsed date, and 2 to 4 convert via CommonUtil.
          if (formatKey != null && formatKey.length()>0 && value.length() > 0) 	{
            if (formatType.equalsIgnoreCase("0")) { //double型
              int pp = value.indexOf(".");
              Format format = NumberFormat.getNumberInstance(locale);
              // Numbers are reformatted only if a '.' appears after the first character. For
              // example, "1234.5" with "#,##0.00" gives "1,234.50", while "1234" is written as is.
              if (pp > 0) {
                ((DecimalFormat) format).applyPattern(formatKey);
                Double d = Double.valueOf(value);
                output = format.format(d);
              }
            }
            else if (formatType.equalsIgnoreCase("1")) {
              Format format = new SimpleDateFormat(formatKey,locale);
              output = format.format(DateUtil.parserDate(value));
            }
            else if (formatType.equalsIgnoreCase("2")) {
              output = CommonUtil.delimMoney(value);
            }
            else if (formatType.equalsIgnoreCase("3")) {
              output = CommonUtil.convertMoneyToLarge(value);
            }
            else if (formatType.equalsIgnoreCase("4")) {
              output = CommonUtil.convertNumToLarge(value);
            }
          }
        } catch (Exception e) {
          // Any parse or format failure falls back to writing the unformatted value.
          output = value;
          e.printStackTrace();
        }
        // Output goes through TagUtils.filter unless filter="false".
        if (filter)
            TagUtils.getInstance().write(pageContext, TagUtils.getInstance().filter(output));
        else
            TagUtils.getInstance().write(pageContext,output);

        // These are cleared after each use. A reused handler instance therefore skips translation
        // and formatting unless the next use sets these attributes again.
        dictName = "";
        formatKey = "";
        formatType = "";
        return SKIP_BODY;
    }

    /**
     * Release all allocated resources.
     */
    public void release()
    {

        super.release();
        filter = true;
        ignore = false;
        name = null;
        property = null;
        scope = null;
        formatType = null;
        formatKey = null;
        localeKey = null;
        bundle = null;
    }

}
