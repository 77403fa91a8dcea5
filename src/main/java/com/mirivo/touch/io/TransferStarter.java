/*
 * Turns user actions on the file lists into background threads: transfers of dragged and checked
 * files, reorders, renames, new folders and deletes. transfer gathers every checked item from the
 * main list and both panel adapters. If a running task overlaps, it asks whether to queue behind
 * that task or start at once. Items are deselected as they are gathered for a transfer or deleted.
 */
package com.mirivo.touch.io;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.R;
import com.mirivo.touch.board.FileAdapter;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.io.FileOperationThread.FilePair;

import java.util.Vector;

public class TransferStarter{
	/**
	 * Thread of the overlapping task found by transfer; the queue button reads it when clicked.
	 */
	private FileOperationThread activeQueue;
	
	public static void showHideHint(){
		FileManagerActivity.hintHelper.showHint("hideP",R.string.hideH,FileManagerActivity.fileGrid);
	}
	
	private static void collectChecked(final FileItem src, final FileItem dst, final FileAdapter adapter, final Vector<FilePair> items){
		for(int i=0;i<adapter.getCount();i++){
			final com.mirivo.touch.board.FileItem item=adapter.getItem(i);
			
			if(item.getSelected()){
				// The dragged file is already the first pair, so it is not added twice.
				if(!item.file.equals(src)){
					items.add(new FilePair(item.file,dst));
				}
				
				// Steps back so the same position is read again after deselecting; the loop moves
				// on once that position holds an unselected item.
				--i;
				item.setSelected(false);
			}
		}
	}
	
	private static void startReorder(final FileItem src, final FileItem dst){
		final ReorderThread thread=new ReorderThread(src,dst);
		thread.start();
	}
	
	private static void deleteSelected(final FileAdapter adapter){
		FileItem result=null;
		
		for(int i=0;i<adapter.getCount();i++){
			final com.mirivo.touch.board.FileItem item=adapter.getItem(i);
			
			if(item.getSelected()){
				item.setSelected(false);
				
				// Only the parent of the first file deleted is reloaded, once, after the loop.
				if(item.file.delete()){
					if(result==null){
						result=item.file.parent;
					}
				}
			}
		}
		
		if(result!=null){
			FileManagerActivity.reloadTile(result,0);
		}
	}
	
	public void transfer(final FileItem src, final FileItem dst, final int mode){
		// Dragging A onto folder D with B and C checked yields the pairs (A,D), (B,D) and (C,D).
		final RecursiveTransferThread thread=new RecursiveTransferThread(0);
		thread.mode=mode;
		thread.selectedItems.add(new FilePair(src,dst));
		collectChecked(src,dst,FileManagerActivity.listAdapter,thread.selectedItems);
		collectChecked(src,dst,FileManagerActivity.leftPanel.adapter,thread.selectedItems);
		collectChecked(src,dst,FileManagerActivity.rightPanel.adapter,thread.selectedItems);
		
		for(final TransferProgress tp:TaskQueue.tasks){
			this.activeQueue=tp.thread;
			
			// Only the first overlapping task is offered; the method returns after showing the
			// dialog, so the thread then starts only from a button.
			if(this.activeQueue.conflictsWith(thread.selectedItems)){
				final AlertDialog.Builder builder=new AlertDialog.Builder(FileManagerActivity.instance);
				builder.setTitle(R.string.startNow);
				
				builder.setNeutralButton(R.string.queue,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(final DialogInterface dialog, final int which){
						showHideHint();
						// Queue hands the new thread that task's worker before starting it.
						thread.worker=activeQueue;
						thread.start();
					}
				});
				
				builder.setNegativeButton(R.string.start,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(final DialogInterface dialog, final int which){
						thread.start();
					}
				});
				
				builder.show();
				return;
			}
		}
		
		thread.start();
	}
	
	public void startRename(final FileItem src, final String dstName){
		final SingleRenameThread thread=new SingleRenameThread(src,dstName);
		thread.start();
	}
	
	public void startNewFolder(final FileItem src, final String dstName, final FileAdapter dstAdapter){
		final NewFolderThread thread=new NewFolderThread(src,dstName,dstAdapter);
		thread.start();
	}
	
	/**
	 * A nonzero mode or a directory goes through transfer; two image files start a ReorderThread
	 * directly; anything else asks first. The item is deselected in every case, even while the
	 * dialog is still open.
	 */
	public void handleDrop(final com.mirivo.touch.board.FileItem item, final FileItem target){
		if(AppSettings.instance.mode!=0 || item.file.isDirectory() || target.isDirectory()){
			transfer(item.file,target,AppSettings.instance.mode);
		}else if(target.getType()==26){
			FileManagerActivity.showStringResource(R.string.faceUnsup);
		}else if(item.file.getKind()==FileItem.KIND_IMAGE && target.getKind()==FileItem.KIND_IMAGE){
			startReorder(item.file,target);
		}else{
			final AlertDialog.Builder builder=new AlertDialog.Builder(FileManagerActivity.instance);
			builder.setTitle(R.string.sortAsk);
			
			builder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					startReorder(item.file,target);
				}
			});
			
			builder.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					
				}
			});
			
			builder.show();
		}

		item.setSelected(false);
	}
	
	public void renameSelected(final String newBaseName){
		final FileOperationThread renameThread=new BatchRenameThread(newBaseName);
		
		for(int i=0;i<FileManagerActivity.listAdapter.getCount();i++){
			final com.mirivo.touch.board.FileItem item=FileManagerActivity.listAdapter.getItem(i);
			
			// Only the main list is searched, and files already carrying the new base name are
			// left out; the pair has no target because the name goes to the thread instead.
			if(item.getSelected() && !item.file.getBaseName().equals(newBaseName)){
				renameThread.selectedItems.add(new FilePair(item.file,null));
			}
		}
		
		// No thread starts when nothing is left to rename.
		if(!renameThread.selectedItems.isEmpty()){
			renameThread.start();
		}
	}
	
	public void deleteSelection(){
		final Thread deleteThread=new Thread(){
			@Override
			public void run(){
				// Panels go before the main list; an exception stops the remaining adapters and is
				// shown.
				try{
					deleteSelected(FileManagerActivity.leftPanel.adapter);
					deleteSelected(FileManagerActivity.rightPanel.adapter);
					deleteSelected(FileManagerActivity.listAdapter);
				}catch(Exception e){
					FileManagerActivity.showError(e);
				}
			}
		};
		
		deleteThread.setPriority(Thread.MAX_PRIORITY);
		deleteThread.start();
	}
}
