/*
 * Callbacks that pass a play state, given as who, position and path, and ask for a refresh.
 */
package com.torlaren.minhang.yuan.ui.adapter;

public interface AudioPlayInterface {
	
	public void setPlayState(int who,int position,String path);
	
	public void notfiyRefrsh();
	
}
