/*
 * Lists the task adapter in a dialog that opens as soon as it is built and keeps itself in
 * instance until dismissed, so refresh and TaskQueue reach the open one.
 */
package com.mirivo.touch.io;

import android.app.Dialog;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;

import com.mirivo.touch.R;

public class ProcessListDialog extends Dialog{
	public static ProcessListDialog instance;

	private ListView list;
	
	public ProcessListDialog(){
		super(TaskQueue.getAdapter().getContext());

		setTitle(R.string.procT);
		
		list=new ListView(getContext());
		list.setAdapter(TaskQueue.getAdapter());
		
		setContentView(list);
		
		show();
		
		instance=this;
	}
	
	public void refresh(){
		if(isShowing()){
			TaskQueue.getAdapter().notifyDataSetChanged();
		}
	}
	
	@Override
	public void dismiss(){
		super.dismiss();
		instance=null;
	}
	
	@Override
	public void show(){
		// Width is set to fill the parent before each show.
		getWindow().getAttributes().width=LayoutParams.FILL_PARENT;
		super.show();
	}
}
