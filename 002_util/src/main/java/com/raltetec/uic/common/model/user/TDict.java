/*
 * Code and display name pair; the tests fill a new read-point account's areaId and areaName from
 * it.
 */
package com.raltetec.uic.common.model.user;

/**
 * 字典项，如地区编码与名称
 */
public class TDict {

	private String codeValue;
	private String codeName;

	public String getCodeValue() {
		return codeValue;
	}

	public void setCodeValue(String codeValue) {
		this.codeValue = codeValue;
	}

	public String getCodeName() {
		return codeName;
	}

	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}
}
