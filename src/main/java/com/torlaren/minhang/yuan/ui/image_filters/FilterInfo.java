/*
 * Holds one entry of the filter list: a display tag, a preview drawable resource ID and the filter
 * to run, which can be null.
 */
package com.torlaren.minhang.yuan.ui.image_filters;

public class FilterInfo {
	private String filterTag;           //滤镜标识
	private int resPicId;           	//滤镜预览图资源ID
	private IAndroidFilter filter;      //滤镜处理对象
	
	/**
	 * Package-private, so only code in this package, such as FiltersController, can create
	 * entries.
	 */
	FilterInfo(String filterTag,int resPicId,IAndroidFilter filter)
	{
		this.filterTag = filterTag;
		this.resPicId = resPicId;
		this.filter = filter;
	}
	
	public String getFilterTag() {
		return filterTag;
	}
	public void setFilterTag(String filterTag) {
		this.filterTag = filterTag;
	}
	public int getResPicId() {
		return resPicId;
	}
	public void setResPicId(int resPicId) {
		this.resPicId = resPicId;
	}
	public IAndroidFilter getFilter() {
		return filter;
	}
	public void setFilter(IAndroidFilter filter) {
		this.filter = filter;
	}	
}
