/*
 * Settles a clash when a transfer meets a target that already exists. A worker calls resolve for
 * each pair, and an existing target follows the stored default choice. When that default is ask,
 * this object goes to FileManagerActivity.postTask and the worker blocks on its monitor until a
 * click on the dialog from showDialog records a choice and wakes it. The chosen target, or null
 * for none, is returned.
 */
package com.mirivo.touch.io;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.R;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.io.FileOperationThread.FilePair;

import java.util.Vector;

public abstract class FileConflictThread extends Thread
implements View.OnClickListener{
	public int mode=-1;
	public final Vector<FilePair> selectedItems=new Vector<FilePair>(4);
	protected Vector<FilePair> pendingItems=new Vector<FilePair>(200);
	private FileItem sourceFile,targetFile;
	// 0 ask, 1 skip, 2 overwrite, 3 rename, 4 auto-rename, 5 update, 6 resume
	protected int state;
	/**
	 * Choice used for each new conflict; ticking the apply box replaces it with the clicked
	 * choice, so later conflicts stop asking.
	 */
	private int defaultState;
	private CheckBox applyCheckBox;
	private Dialog dialog;
	private EditText renameField;
	private Button skipButton,updateButton,resumeButton;
	private Button overwriteButton,cancelButton;
	private Button renameButton,altRenameButton;
	
	public FileConflictThread(final int defaultState){
		this.defaultState=defaultState;
	}
	
	/**
	 * Bumps a trailing digit of the base name or appends -0, keeping the extension: photo.jpg
	 * gives photo-0.jpg, photo-0.jpg gives photo-1.jpg, and a9 gives a9-0 since 9 is not rolled
	 * over.
	 */
	public static String nextName(final String name){
		final int dot=name.lastIndexOf('.');
		final String base;
		
		if(dot>-1){
			base=name.substring(0,dot);
		}else{
			base=name;
		}
		
		String newBase;
		
		// An empty base, as in .bashrc, makes substring throw; the catch turns it into -0.bashrc
		// like any non-digit ending.
		try{
			int digit=Integer.parseInt(base.substring(base.length()-1));
			
			if(digit==9){
				newBase=base+"-0";
			}else{
				newBase=base.substring(0,base.length()-1)+Integer.toString(digit+1);
			}
		}catch(final Exception e){
			newBase=base+"-0";
		}
		
		return((dot>-1)?(newBase+name.substring(dot)):newBase);
	}
	
	/**
	 * Must run off the thread that delivers onClick, since only wake in onClick ends the wait.
	 */
	private void registerAndWait(){
		FileManagerActivity.postTask(this);
		await();
	}
	
	public void setMode(int mode){
		this.mode=mode;
	}
	
	public void clearSelection(){
		selectedItems.clear();
		pendingItems.clear();
	}
	
	protected void onResumeTarget(final FileItem target){
		return;
	}
	
	public void showDialog(){
		dialog=new Dialog(FileManagerActivity.instance);
		
		dialog.setCancelable(false);
		dialog.setTitle(R.string.selectMode);
		dialog.setContentView(R.layout.file_mode);
		
		((TextView)dialog.findViewById(R.id.modeMsg)).setText(targetFile.getName()+" exists");
		
		renameField=(EditText)dialog.findViewById(R.id.renameET);
		renameField.setText(targetFile.getBaseName());
		
		skipButton=(Button)dialog.findViewById(R.id.skipB);
		applyCheckBox=(CheckBox)dialog.findViewById(R.id.applyCb);
		
		if(selectedItems.size()<2 && pendingItems.size()<2){
			applyCheckBox.setVisibility(View.GONE);
			skipButton.setVisibility(View.GONE);
		}else{
			skipButton.setOnClickListener(this);
		}
		
		overwriteButton=(Button)dialog.findViewById(R.id.overB);
		overwriteButton.setOnClickListener(this);
		
		renameButton=(Button)dialog.findViewById(R.id.renameB);
		renameButton.setOnClickListener(this);
		
		altRenameButton=(Button)dialog.findViewById(R.id.arenameB);
		altRenameButton.setOnClickListener(this);
		
		resumeButton=(Button)dialog.findViewById(R.id.resume);

		// Resume is offered only for a partly written target, for example a 400-byte target of a
		// 1000-byte source, on two supported locations.
		if(sourceFile.getLocation().isSupported() &&
				targetFile.getLocation().isSupported() &&
				targetFile.getSize()>0 &&
				(targetFile.getSize()<sourceFile.getSize())){
			resumeButton.setOnClickListener(this);
		}else{
			resumeButton.setVisibility(View.GONE);
		}
		
		cancelButton=(Button)dialog.findViewById(R.id.cancelB);
		cancelButton.setOnClickListener(this);

		updateButton=(Button)dialog.findViewById(R.id.updateB);

		if(mode==1||mode==0){
			updateButton.setOnClickListener(this);
		}else{
			updateButton.setVisibility(View.GONE);
		}
		
		dialog.show();
	}

	protected void onSkipped(final FileItem item){
		return;
	}
	
	/**
	 * A free target comes back untouched; an existing one resets state to the default before
	 * process, which may call back here with new names until one is free.
	 */
	public FileItem resolve(final FileItem src, final FileItem dst){
		if(!dst.exists()){
			return dst;
		}else{
			this.sourceFile=src;
			this.targetFile=dst;
			this.state=this.defaultState;
			// a skip applied to all counts the item as done, like a clicked skip
			if(state==1){
				onSkipped(src);
			}
			return process();
		}
	}
	
	@Override
	public void onClick(final View v){
		if(v==updateButton){
			state=5;
		}else if(v==skipButton){
			state=1;
			onSkipped(sourceFile);
		}else if(v==overwriteButton){
			state=2;
		}else if(v==renameButton){
			state=3;
			
			final String name=renameField.getText().toString().trim();
			
			// A blank name or a failing lookup keeps the old target, so process re-resolves that
			// same, still existing file.
			if(name.length()>0){
				try{
					if(targetFile.isDirectory()){
						targetFile=targetFile.getChild(name);
					}else{
						targetFile=targetFile.childNamed(name);
					}
				}catch(Exception e){
					FileManagerActivity.showError(e);
				}
			}
		}else if(v==altRenameButton){
			state=4;
		}else if(v==resumeButton){
			state=6;
			onResumeTarget(targetFile);
		}

		// Cancel ends the whole run by clearing both lists and is never stored as the default.
		if(v==cancelButton){
			state=1;
			clearSelection();
		}else if(applyCheckBox.isChecked()){
			defaultState=state;
		}

		dialog.cancel();
		wake();
	}
	
	private FileItem process(){
		FileItem result;
		
		switch(state){
		case 0:
			// ask the user and wait for the answer
			registerAndWait();
			
			// A rename goes back through resolve because the new name may exist too; any other
			// answer reruns the switch with the chosen state.
			if(state==3){
				state=0;
				result=resolve(sourceFile,targetFile);
			}else{
				result=process();
			}
			break;
		case 4:
			// Recurses through resolve, so an existing a.txt tries a-0.txt, then a-1.txt, until
			// one does not exist.
			result=resolve(sourceFile,targetFile.getChild(nextName(targetFile.getSafeName())));
			break;
		case 5:
			// only replace an older target
			if(targetFile.getModified()<sourceFile.getModified()){
				result=targetFile;
			}else{
				result=null;
				state=1;
			}
			break;
		case 2:
			if(targetFile.getType()==21){
				targetFile.delete();
			}
			
			result=targetFile;
			break;
		case 6:
			// continue after the bytes already written
			targetFile.offset=targetFile.getSize();
			sourceFile.offset=targetFile.offset;
			result=targetFile;
			break;
		default:
			// Skip, cancel and a stored rename choice land here and yield no target.
			result=null;
			break;
		}
		
		return result;
	}
	
	private void await(){
		synchronized (this){
			try{
				wait();
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
	}
	
	private void wake(){
		synchronized (this){
			this.notifyAll();
		}
	}	
}
