/*
 * Writes one field of a row held as a String[] in the page, picking the field by matching
 * property, case-insensitively, against the fieldName vector in the same scope. The dictName,
 * formatType and formatKey vectors are read at that same position to fill any of those settings
 * not given as attributes. The value is then formatted by its formatType code, optionally passed
 * through TagUtils.filter, and written; the settings are blanked afterwards.
 */
package com.valvario.frame.taglib.ext;

import com.jalrino.rbc.util.CommonUtil;
import com.jalrino.rbc.util.DateUtil;
import com.valvario.frame.taglib.TagUtils;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ListRecordWriteTag extends TagSupport
{

	private static final long serialVersionUID = -9206406859421332942L;
	/**
	 * When true, output goes through TagUtils.filter before it is written.
	 */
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
	 * The setter is setFormat, so pages supply this as the format attribute, while the getter is
	 * getFormatType.
	 */
	protected String formatType = null;

	public String getFormatType()
	{
		return formatType;
	}

	public void setFormat(String formatType)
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

	/**
	 * Key handed to TagUtils.getUserLocale to choose the locale for number and date patterns.
	 */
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
		if (this.ignore && TagUtils.getInstance().lookup(this.pageContext, name, scope) == null)
			return SKIP_BODY;
		String[] sss = (String[]) TagUtils.getInstance().lookup(this.pageContext, name, scope);
		if (sss == null)
			return SKIP_BODY;

		// Column metadata vectors parallel to fieldName: the entry at a field's index describes
		// that field.
		Vector<?> vName = (Vector<?>) TagUtils.getInstance().lookup(this.pageContext, "fieldName", scope);
		Vector<?> vDictName = (Vector<?>) TagUtils.getInstance().lookup(this.pageContext, "dictName", scope);
		Vector<?> vFormatType = (Vector<?>) TagUtils.getInstance().lookup(this.pageContext, "formatType", scope);
		Vector<?> vFormatKey = (Vector<?>) TagUtils.getInstance().lookup(this.pageContext, "formatKey", scope);
		String value = "";
		int pos = -1;
		// Any failure in this block, such as a missing vector, is swallowed; pos and the three
		// settings keep whatever they had reached. An unmatched property leaves pos at -1, so an
		// empty string is written.
		try
		{
			for (int i = 0; i < vName.size(); i++)
			{
				String ss = (String) vName.elementAt(i);
				if (ss.equalsIgnoreCase(this.property))
				{
					pos = i;
					break;
				}
			}
			// Attribute values win: a vector entry is copied only when the setting is null or
			// empty.
			if (pos >= 0 && pos < vDictName.size())
				if (this.dictName == null || this.dictName.length() == 0)
					this.dictName = (String) vDictName.elementAt(pos);
			if (pos >= 0 && pos < vFormatType.size())
				if (this.formatType == null || this.formatType.length() == 0)
					this.formatType = (String) vFormatType.elementAt(pos);
			if (pos >= 0 && pos < vFormatKey.size())
				if (this.formatKey == null || this.formatKey.length() == 0)
					this.formatKey = (String) vFormatKey.elementAt(pos);
		}
		catch (Exception e)
		{
		}
		// the record's field value sits at the same index as its field name
		if (pos >= 0 && pos < sss.length && sss[pos] != null)
			value = sss[pos];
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
			// No formatting runs without a non-empty formatKey and value, even for codes 2 to 4,
			// which don't use the key.
			if (this.formatKey != null && this.formatKey.length() > 0 && value.length() > 0)
			{
				if (this.formatType.equalsIgnoreCase("0"))
				{
					int pp = value.indexOf(".");
					Format format = NumberFormat.getNumberInstance(locale);
					// Only values with a dot after the first character are reformatted. With
					// pattern #,##0.00 in an English locale, 1234.5 becomes 1,234.50, while 1234
					// is written unchanged.
					if (pp > 0)
					{
						((DecimalFormat) format).applyPattern(this.formatKey);
						Double d = Double.valueOf(value);
						output = format.format(d);
					}
				}
				else if (this.formatType.equalsIgnoreCase("1"))
				{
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
			// A parse or format error falls back to writing the raw value.
			output = value;
			e.printStackTrace();
		}
		if (this.filter)
			TagUtils.getInstance().write(this.pageContext, TagUtils.getInstance().filter(output));
		else
			TagUtils.getInstance().write(this.pageContext, output);

		// Blanked so settings taken from the vectors for this field don't carry into the next
		// field this instance writes; a later use with no attributes reads them from the vectors
		// again.
		this.dictName = "";
		this.formatKey = "";
		this.formatType = "";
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
