package com.valvario.frame.taglib.sql;

import com.jalrino.rbc.dbpool.JdbcRecordSet;
import com.valvario.frame.Globals;
import com.valvario.frame.taglib.TagUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * RecordSetTag tag
 */
public class RecordSetTag extends BodyTagSupport
{
    private static final long serialVersionUID = -7425800357508820419L;


	/**
     * The name of the scripting variable to be exposed.
     */
    protected String id = null;
    /** Getter for property id.
     * @return id
     */
    public String getId()
    {
        return id;
    }

    /** Setter for property id.
     * @param aId new id
     */
    public void setId(String aId)
    {
        id = aId;
    }

    protected String indexId = null; //索引ID
    /** Getter for property indexId.
     * @return indexId
     */
    public String getIndexId()
    {
        return indexId;
    }

    /** Setter for property indexId.
     * @param aIndexId new indexId
     */
    public void setIndexId(String aIndexId)
    {
        indexId = aIndexId;
    }

    /**
     * Name of the bean containing the collection we will be iterating over.
     */
    protected String name = null;
    /** Getter for property name.
     * @return name
     */
    public String getName()
    {
        return name;
    }
    /** Setter for property name.
     * @param aName new name
     */
    public void setName(String aName)
    {
        name = aName;
    }

    /**
     * Name of the property, accessible with the <code>name</code> bean,
     */
    protected String property = null;
    /** Getter for property property.
     * @return property
     */
    public String getProperty()
    {
        return property;
    }
    /** Setter for property property.
     * @param aProperty new property
     */
    public void setProperty(String aProperty)
    {
        property = aProperty;
    }

    /**
     * The variable scope for the page attribute.
     */
    protected String scope = null;
    /** Getter for property scope.
     * @return scope
     */
    public String getScope()
    {
        return scope;
    }
    /** Setter for property scope.
     * @param aScope new scope
     */
    public void setScope(String aScope)
    {
        scope = aScope;
    }

    //the recordset to iterate over
    private JdbcRecordSet jrs = null;
    //the index of the current record
    private int count = 0;

    /**
     * The processing when we encounter the start tag.
     * This finds the RecordSet from the name attribute
     * and exposes the scripting variable
     */
    public int doStartTag() throws JspException
    {

        try
        {
            // The record set is looked up only on the first pass. doEndTag clears it, so each use
            // of the tag looks it up again.
            if (jrs == null)
            {
                // The lookup order is: the named bean in the given scope, then a request attribute
                // of that name, then a property of that name on the request's Globals.BEAN_KEY
                // bean. A value of another type throws ClassCastException, which is caught below
                // and skips the body.
                jrs = (JdbcRecordSet) TagUtils.getInstance().lookup(pageContext, name, scope);
                if (jrs == null)
                    jrs = (JdbcRecordSet)pageContext.getRequest().getAttribute(name);
                if (jrs == null)
                {
                    Object obj = pageContext.getRequest().getAttribute(Globals.BEAN_KEY);
                    if (obj != null)
                        jrs = (JdbcRecordSet)PropertyUtils.getProperty(obj,name);
                }
            }

            if (jrs != null)
            {
                // count is the index of the next record. move(count++) positions on that record
                // and advances the counter. indexId therefore receives a 1-based row number: the
                // first row exposes 1.
                if (jrs.size() > count)
                {
                    jrs.move(count++);
                    // The same record set object is exposed for every row. The body sees whichever
                    // record it is currently positioned on.
                    pageContext.setAttribute(id, jrs);
                    if (indexId != null)
                        pageContext.setAttribute(indexId, new Integer(count));
                    // EVAL_BODY_TAG asks for a buffered body, which is why doAfterBody copies
                    // bodyContent out.
                    return EVAL_BODY_TAG;
                }
                else
                    return SKIP_BODY;
            }
            else
            {
                // A missing record set is logged. An empty one just skips the body without a
                // message.
                System.out.println( "没有找到结果集 name="+name+ " scope="+scope);
                return SKIP_BODY;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return SKIP_BODY;
        }
    }

    /**
     * The processing when encounter the end tag, we either re-evaluate the
     * body content or continue to the rest of the page.
     */
    public int doAfterBody() throws JspException
    {
        //write the body content to the enclosing writer
        if (bodyContent != null)
        {
            // Each iteration's buffered output is copied to the enclosing writer and then cleared,
            // so rows are not written twice.
            TagUtils.getInstance().writePrevious(pageContext,bodyContent.getString());
            bodyContent.clearBody();
        }

        //read the next entry in the recordset, if there is one
        if (jrs.size() > count)
        {
            jrs.move(count++);
            pageContext.setAttribute(id, jrs);
            if (indexId != null)
                pageContext.setAttribute(indexId, new Integer(count));
            return EVAL_BODY_TAG;
        }

        return SKIP_BODY;
    }

    /**
     * Returns EVAL_PAGE after clearing the JdbcRecordSet reference and
     * setting the count to 0.
     */
    public int doEndTag() throws JspException
    {
        // Resetting these lets a reused handler start again from the first record of a freshly
        // looked-up set.
        jrs = null;
        count = 0;

        return EVAL_PAGE;
    }

    /**
     * Release all allocated resources.
     */
    public void release()
    {
        if (jrs != null)
            jrs.clear();

        super.release();
        id = null;
        name = null;
        property = null;
        scope = null;
    }

}
