/*
 * Mutable row state for ModeAdapter; cover stays false until updateModeCover sets it.
 */
package com.xiaomi.mimoji.adapter.data;

public class ModeItem{
	public int id;
	public boolean selected;//是否选中
	public boolean cover;//是否显示遮罩
	public ModeItem(int modeId,boolean isSelected){
		this.id = modeId;
		this.selected = isSelected;
	}
}
