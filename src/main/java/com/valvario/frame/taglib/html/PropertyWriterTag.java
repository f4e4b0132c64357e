/*
 * Writes one property of a bean, formatted by its formatType code and optionally filtered by
 * TagUtils.filter. The bean is the scoped attribute named by name or, when that is unset or
 * missing, the request attribute under Globals.BEAN_KEY. A missing bean or an unreadable property
 * writes nothing at all. After a write, dictName, formatKey and formatType are reset so the next
 * use of the instance starts from the defaults.
 */
package com.valvario.frame.taglib.html;

import com.jalrino.rbc.util.CommonUtil;
import com.jalrino.rbc.util.DateUtil;
import com.valvario.frame.Globals;
import com.valvario.frame.taglib.TagUtils;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.beanutils.BeanUtils;

public class PropertyWriterTag extends BodyTagSupport
{

	private static final long serialVersionUID = 1554730830345392508L;
	protected boolean filter = true;

	public boolean getFilter()
	{
		return this.filter;
	}

	public void setFilter(boolean filter)
	{
		this.filter = filter;
	}

	protected boolean ignore = false;

	public boolean getIgnore()
	{
		return this.ignore;
	}

	public void setIgnore(boolean ignore)
	{
		this.ignore = ignore;
	}

	protected String dictName = null;

	public String getDictName()
	{
		return dictName;
	}

	public void setDictName(String dictName)
	{
		this.dictName = dictName;
	}

	protected String name = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	protected String property = null;

	public String getProperty()
	{
		return property;
	}

	public void setProperty(String property)
	{
		this.property = property;
	}

	protected String scope = null;

	public String getScope()
	{
		return scope;
	}

	public void setScope(String scope)
	{
		this.scope = scope;
	}

	/**
	 * Code choosing the formatting: 0 number pattern, 1 date pattern, 2 CommonUtil.delimMoney, 3
	 * CommonUtil.convertMoneyToLarge, 4 CommonUtil.convertNumToLarge; any other code writes the
	 * value unchanged.
	 */
	protected String formatType = "0";

	public String getFormatType()
	{
		return formatType;
	}

	public void setFormatType(String formatType)
	{
		this.formatType = formatType;
	}

	protected String formatKey = null;

	public String getFormatKey()
	{
		return formatKey;
	}

	public void setFormatKey(String formatKey)
	{
		this.formatKey = formatKey;
	}

	protected String localeKey = null;

	public String getLocale()
	{
		return localeKey;
	}

	public void setLocale(String localeKey)
	{
		this.localeKey = localeKey;
	}

	protected String bundle = null;

	public String getBundle()
	{
		return bundle;
	}

	public void setBundle(String bundle)
	{
		this.bundle = bundle;
	}

	@Override
	public int doStartTag() throws JspException
	{
		Object propertyValue = null;
		Object bean = null;
		if (this.name != null)
			bean = TagUtils.getInstance().lookup(this.pageContext, this.name, scope);
		if (bean == null)
			bean = this.pageContext.getRequest().getAttribute(Globals.BEAN_KEY);

		if (bean != null)
		{
			try
			{
				// BeanUtils.getProperty returns the property already converted to a String and
				// throws when the property can't be read, which here means nothing is written.
				propertyValue = BeanUtils.getProperty(bean, this.property);
			}
			catch (Exception e)
			{
				propertyValue = null;
			}
		}
		String value = "";
		if (propertyValue != null)
		{
			value = propertyValue.toString();
			if (this.dictName != null)
			{
				if (this.dictName.length() > 0)
				{
				}
			}
			String output = value;
			try
			{
				Locale locale = TagUtils.getInstance().getUserLocale(this.pageContext, localeKey);
				// Formatting needs a non-empty formatKey and value; codes 2 to 4 ignore the key
				// yet still need it present.
				if (this.formatKey != null && this.formatKey.length() > 0 && value.length() > 0)
				{
					if (this.formatType.equalsIgnoreCase("0"))
					{
						int pp = value.indexOf(".");
						Format format = NumberFormat.getNumberInstance(locale);
						// Only values with a dot past the first character get the pattern. With
						// #,##0.00 in an English locale, 1234.5 gives 1,234.50, but 1234 and .5
						// pass through unchanged.
						if (pp > 0)
						{
							((DecimalFormat) format).applyPattern(this.formatKey);
							Double d = Double.valueOf(value);
							output = format.format(d);
						}
					}
					else if (this.formatType.equalsIgnoreCase("1"))
					{
						// The string is parsed by DateUtil.parserDate and re-rendered with
						// formatKey as a SimpleDateFormat pattern in the user's locale.
						Format format = new SimpleDateFormat(this.formatKey, locale);
						output = format.format(DateUtil.parserDate(value));
					}
					else if (this.formatType.equalsIgnoreCase("2"))
					{
						output = CommonUtil.delimMoney(value);
					}
					else if (this.formatType.equalsIgnoreCase("3"))
					{
						output = CommonUtil.convertMoneyToLarge(value);
					}
					else if (this.formatType.equalsIgnoreCase("4"))
					{
						output = CommonUtil.convertNumToLarge(value);
					}

				}
			}
			catch (Exception e)
			{
				// Any parse or format failure writes the raw value instead.
				output = value;
				e.printStackTrace();
			}
			if (this.filter)
				TagUtils.getInstance().write(this.pageContext, TagUtils.getInstance().filter(output));
			else
				TagUtils.getInstance().write(this.pageContext, output);

			this.dictName = "";
			this.formatKey = "";
			// formatType returns to its default 0, not to empty, so a later use without the
			// attribute still takes the number branch.
			this.formatType = "0";
			return SKIP_BODY;
		}
		return SKIP_BODY;
	}

	@Override
	public void release()
	{
		super.release();
		this.filter = true;
		this.ignore = false;
		this.name = null;
		this.property = null;
		this.scope = null;
		this.formatType = null;
		this.formatKey = null;
		this.localeKey = null;
		this.bundle = null;
	}
}
