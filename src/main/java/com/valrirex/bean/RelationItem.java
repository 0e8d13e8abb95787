/*
 * Plain mutable holder of a relation's display name, its count and an option value, with only
 * getters and setters.
 */
package com.valrirex.bean;

/**
 * 关系统计项：好友、粉丝、关注的数量
 */
public class RelationItem {
	private int count;
	private String relationName;
	private int option;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getRelationName() {
		return relationName;
	}

	public void setRelationName(String relationName) {
		this.relationName = relationName;
	}

	public int getOption() {
		return option;
	}

	public void setOption(int option) {
		this.option = option;
	}
}
