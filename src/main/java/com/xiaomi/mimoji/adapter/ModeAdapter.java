/*
 * RecyclerView adapter that shows one ModelView per ModeItem and keeps at most one item selected.
 * A tap calls updateModeSelect, which asks AppModel to switch models and, only if AppModel
 * accepts, re-marks selection and redraws every row; the tap is then forwarded to the listener
 * from setItemClickListener whether or not the switch was accepted. updateModeCover puts one cover
 * flag on all items.
 */
package com.xiaomi.mimoji.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mimoji.adapter.data.ModeItem;
import com.xiaomi.mimoji.model.AppModel;
import com.xiaomi.mimoji.views.ModelView;

import java.util.ArrayList;
import java.util.List;

public class ModeAdapter extends RecyclerView.Adapter<ModeAdapter.ModeHolder> {

	private List<ModeItem> items = new ArrayList<>();
	private View.OnClickListener onClickListener;

	/**
	 * Keeps the caller's list itself rather than copying it, so the adapter sees later changes
	 * made to that list.
	 */
	public void setItems(List<ModeItem> list) {
		items = list;
		notifyDataSetChanged();
	}
	
	@Override
	public ModeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ModeHolder holder = new ModeHolder(new ModelView(parent.getContext()));
		return holder;
	}

	@Override
	public void onBindViewHolder(final ModeHolder holder, final int position) {
		if (position < items.size() && holder != null) {
			final ModeItem item = items.get(position);
			holder.modelView.updateFirstAndEnd(position,items.size());//第一张和最后一张
			holder.modelView.setImageView(item.id);
			holder.modelView.setSelect(item.selected);
			holder.modelView.setCover(item.cover);
			holder.modelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateModeSelect(position);
					if(onClickListener != null){
						onClickListener.onClick(holder.modelView);
					}
				}
			});
		}

	}

	@Override
	public int getItemCount() {
		return items.size();
	}
	
	/**
	 * Returns the first selected index, or 0 when nothing is selected or the list is empty, so 0
	 * cannot tell the first item apart from no selection.
	 */
	public int getSelectIndex(){
		int index = 0;
		for(int i=0;i<items.size();i++){
			if(items.get(i).selected){
				index = i;
				break;
			}
		}
		return index;
	}
	
	

	public void updateModeSelect(int modelIndex) {
		// When AppModel refuses the index, selection flags and the display stay as they were.
		if(!AppModel.instance().setCurrentModel(modelIndex)){
			return;
		}
		if (modelIndex < items.size()) {
			for (int i = 0; i < items.size(); i++) {
				ModeItem item = items.get(i);
				if(i == modelIndex){
					item.selected = true;
				}else{
					item.selected = false;
				}
			}
			notifyDataSetChanged();
		}

	}

	public void updateModeCover(boolean isCover) {
		if (items.size() > 0) {
			for (ModeItem item : items) {
				item.cover = isCover;
			}
			notifyDataSetChanged();
		}
	}

	static class ModeHolder extends RecyclerView.ViewHolder {
		ModelView modelView;

		public ModeHolder(View itemView) {
			super(itemView);
			modelView = (ModelView) itemView;
		}
	}

	public void setItemClickListener(View.OnClickListener onClickListener){
		this.onClickListener = onClickListener;
	}

}
