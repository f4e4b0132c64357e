/*
 * Carries what the tag page renders: fixed read-only strings for escaping, number, date and money
 * formats, settable name and minId, and the paging fields and rows that TagBeanImpl.list fills.
 */
package com.valvario.frame.demo;

import java.util.List;

/**
 * 测试用bean: 标签页面的属性、分页和列表行
 */
public class TagBean {

	private String name;
	private Integer minId;
	/**
	 * Holds each of the five characters HTML escaping changes; TagTest expects it written as
	 * &lt;b&gt;&amp;&quot;x&#39;.
	 */
	private String text = "<b>&\"x'";
	private String secret = "pw";
	private String notice = "It's done";
	/**
	 * TagTest expects this written as 3.14, born as 02/01/2024 and amount as 1,234.50.
	 */
	private String ratio = "3.14159";
	private String born = "2024-01-02 10:11:12";
	private String amount = "1234.5";
	/**
	 * Starts at 1 and is passed as the page number of the two-row query.
	 */
	private int pageNo = 1;
	private int recordCount;
	private int totalPage;
	private List<String> rows;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Integer getMinId() { return minId; }
	public void setMinId(Integer minId) { this.minId = minId; }
	public String getText() { return text; }
	public String getSecret() { return secret; }
	public String getNotice() { return notice; }
	public String getRatio() { return ratio; }
	public String getBorn() { return born; }
	public String getAmount() { return amount; }
	public int getPageNo() { return pageNo; }
	public void setPageNo(int pageNo) { this.pageNo = pageNo; }
	public int getRecordCount() { return recordCount; }
	public void setRecordCount(int recordCount) { this.recordCount = recordCount; }
	public int getTotalPage() { return totalPage; }
	public void setTotalPage(int totalPage) { this.totalPage = totalPage; }
	public List<String> getRows() { return rows; }
	public void setRows(List<String> rows) { this.rows = rows; }
}
