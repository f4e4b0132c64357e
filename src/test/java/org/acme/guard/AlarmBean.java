/*
 * Serializable bean with fixed zone and level values that RemoteTest encodes and expects back from
 * the PDU decoder.
 */
package org.acme.guard;

import java.io.Serializable;

/**
 * 测试用bean: 应用自己的包(com.valvario以外)中的bean, 经过PDU解码
 */
public class AlarmBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String zone = "north";
	private Integer level = 2;

	public String getZone() { return zone; }
	public Integer getLevel() { return level; }
}
