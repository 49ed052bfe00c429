/*
 * Builds a fixed list of 11 filter entries, each pairing a localized name and preview drawable
 * with a filter instance, and serves them by index. Callers use getFilterCount() for the range and
 * getSpecFilter() for an entry; each controller makes its own filter instances.
 */
package com.torlaren.minhang.yuan.ui.image_filters;

import android.content.res.Resources;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;

public class FiltersController {
	
	/**
	 * Reads HztApp.context when the controller is constructed, so it must already be set; this
	 * field must stay above filtersInfo, whose initializer uses it.
	 */
	private final Resources res=HztApp.context.getResources();
	
	/**
	 * Entry 0 holds a null filter for the unedited picture, so callers must check getFilter()
	 * before calling process.
	 */
	private final FilterInfo[] filtersInfo={
			new FilterInfo(res.getString(R.string.original_pic), R.drawable.original, null),
			new FilterInfo(res.getString(R.string.venia_filter), R.drawable.venia_sample, new VeniaFilter()),
			new FilterInfo(res.getString(R.string.amei_filter),R.drawable.amei_sample, new AmeiFilter()),
			new FilterInfo(res.getString(R.string.country_filter),R.drawable.country_sample, new CountryFilter()),
			new FilterInfo(res.getString(R.string.tella_filter),R.drawable.tella_sample, new TellaFilter()),
			new FilterInfo(res.getString(R.string.post_filter),R.drawable.post_sample, new PostFilter()),
			new FilterInfo(res.getString(R.string.moia_filter),R.drawable.moia_sample, new MoiaFilter()),
			new FilterInfo(res.getString(R.string.blue_filter), R.drawable.blue_sample,new BlueFilter()),
			new FilterInfo(res.getString(R.string.enhance_filter), R.drawable.enhance_sample,new ContrastEnhanceFilter()),
			new FilterInfo(res.getString(R.string.old_pic_filter), R.drawable.oldpic_sample,new OldPhotoFilter()),
			new FilterInfo(res.getString(R.string.pervasion_filter), R.drawable.pervasion_sample,new PervasionFilter())
	};
	
	public FiltersController(){}
	
	/**
	 * Valid indexes run from 0 to getFilterCount()-1; others throw ArrayIndexOutOfBoundsException.
	 */
	public FilterInfo getSpecFilter(int index){
		return filtersInfo[index];
	}
	
	public int getFilterCount(){
		return filtersInfo.length;
	}

}
