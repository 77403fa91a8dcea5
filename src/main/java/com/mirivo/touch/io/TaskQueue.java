/*
 * Keeps the static list of running transfers and one adapter over that same list, which feeds the
 * process list dialog. Adding or removing a task also updates the wake-lock holders and the
 * activity's work indicator.
 */
package com.mirivo.touch.io;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.R;

import java.util.ArrayList;

public class TaskQueue{
	public static final ArrayList<TransferProgress> tasks=new ArrayList<TransferProgress>(4);
	private static TaskAdapter adapter;
	
	static void refreshView(){
		// Empty here follows the overridden getCount, which counts hidden tasks only, so the
		// indicator hides and the dialog closes while shown tasks may still run.
		if(getAdapter().isEmpty()){
			FileManagerActivity.instance.workIndicator.hide();

			if(ProcessListDialog.instance!=null){
				ProcessListDialog.instance.dismiss();
			}
		}else{
			FileManagerActivity.instance.workIndicator.show();
			adapter.notifyDataSetInvalidated();
		}
	}
	
	public static void removeTask(final TransferProgress tp){
		getAdapter().remove(tp);
		tasks.remove(tp);
		
		refreshView();
		
		// the wake lock is released once the last task has left both lists
		FileManagerActivity.wakeLocks.removeHolder(tp);
	}
	
	public static TaskAdapter getAdapter(){
		if(adapter==null){
			// Built on first use from FileManagerActivity.instance, which must be set by then.
			adapter=new TaskAdapter(FileManagerActivity.instance,tasks);
		}
		
		return adapter;
	}
	
	public static void addTask(final TransferProgress tp){
		FileManagerActivity.wakeLocks.addHolder(tp);
		getAdapter().add(tp);
		refreshView();
	}
	
	static class TaskAdapter extends ArrayAdapter{
		ViewGroup.LayoutParams layoutParams;
		
		TaskAdapter(final Context context, final ArrayList<TransferProgress> list){
			super(context,0,list);
			layoutParams=new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		public TransferProgress getTaskAt(final int position){
			int counter=0;
			TransferProgress task=null;

			// Positions count hidden tasks only: with A shown and B and C hidden, position 1 gives
			// C, and a position past the last gives null.
			for(final TransferProgress tp:tasks){
				if(!tp.isHidden()){
					continue;
				}

				if(counter++==position){
					task=tp;
					break;
				}
			}
			
			return task;
		}
		
		@Override
		public int getCount(){
			int counter=0;
			
			for(final TransferProgress tp:tasks){
				if(tp.isHidden()){
					++counter;
				}
			}
			
			return counter;
		}
		
		@Override
		public Object getItem(final int position){
			return getTaskAt(position);
		}
		
		@Override
		public View getView(final int position, final View view, final ViewGroup viewGroup){
			// The task's own view is returned, whatever view is offered for reuse, with its hide
			// button removed.
			final LinearLayout layout=getTaskAt(position).getView();
			
			layout.findViewById(R.id.pHideB).setVisibility(View.GONE);
			layout.setLayoutParams(layoutParams);
			
			return layout;
		}
	}
}
