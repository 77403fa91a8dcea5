/*
 * Tracks one operation's progress for the current file and for the whole task, and builds its card
 * of two TextProgressBars with start/hide and stop buttons. Worker threads change the counters and
 * call setName, setTitle, startFile and notifyFinished, which pass UI work to the static messenger
 * instead of touching views. A task stays pending until markRunning; while pending it counts as
 * hidden, and its first button reads start and wakes the waiting worker. The stop button clears
 * active and calls the thread's clearSelection.
 */
package com.mirivo.touch.io;

import com.mirivo.touch.R;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

/**
 * Holds references to the progressbars of a filecopy operation
 */
public class TransferProgress {

	/**
	 * These totals, together with totalDone, describe the whole operation, while fileSize and
	 * fileDone describe only the current file.
	 */
	protected int dirCount, fileCount;
	protected long totalSize;
	protected String title;
	/** Cleared when this operation is cancelled. */
	public boolean active = true;
	private long fileSize, totalDone, fileDone;
	private String name;
	private LinearLayout layout;
	private boolean hidden = false, emptyStart = false, shown = false, pending = true;
	private TextProgressBar progressBar, subProgressBar;
	private Button hideButton;
	public static TaskMessenger messenger;
	FileOperationThread thread;
	
	TransferProgress(FileOperationThread thread)
	{
		this.thread = thread;
	}
	
	void updateButtonText()
	{
		if (pending)
			hideButton.setText(R.string.start);
		else
			hideButton.setText(R.string.hide);
		TaskQueue.refreshView();
	}
	
	/**
	 * Renames pass 1 per item after startFile(count), so the bars count items there instead of
	 * bytes.
	 */
	public void addProgress(long amount)
	{
		fileDone += amount;
		totalDone += amount;
	}
	
	public void addCounts(FileItem.Totals totals)
	{}
	
	public void setName(String name)
	{
		this.name = name;
		// Before the view exists nothing is sent, and getView reads name when it builds the card.
		if (progressBar != null)
			messenger.sendName(this);
	}
	
	protected void clampTotalSize()
	{
		// attempt to make sure that total size>=displayed file size
		if (totalSize<fileSize)
			totalSize = fileSize;
	}
	
	public void addFileSize(long size)
	{
		// emptyStart records that no total was known before this call. For example, with totalSize
		// 0, adding 500 sets emptyStart and makes both sizes 500, which lets attachView show the
		// card once.
		emptyStart = totalSize < 1;
		totalSize += size;
		fileSize += size;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
		if (subProgressBar != null)
			messenger.sendTitle(this);
	}
	
	public void markRunning()
	{
		pending = false;
		if (hideButton != null)
			messenger.sendButtonText(this);
		clampTotalSize();
	}
	
	public void startFile(long size)
	{
		// Resetting active here lets a reused task run again after a stop.
		active = true;
		fileSize = size;
		fileDone = 0;
		clampTotalSize();
		messenger.sendAttach(this);
	}
	
	/**
	 * Builds the view lazily; removeView clears layout, so the next call inflates a fresh one.
	 * The second bar appears only with a title or more than one selected item.
	 */
	public LinearLayout getView()
	{
		if (layout==null)
		{
			layout = (LinearLayout)FileManagerActivity.inflateLayout(R.layout.progressbar);
			progressBar = (TextProgressBar)layout.findViewById(R.id.textProgressBar);
			progressBar.setText(name);
			if (title!=null || thread.selectedItems.size()>1)
			{
				subProgressBar = (TextProgressBar)layout.findViewById(R.id.textProgressBarT);
				subProgressBar.setVisibility(View.VISIBLE);
				if (title!=null)
					subProgressBar.setText(title);
			}
			hideButton = (Button)layout.findViewById(R.id.pHideB);
			hideButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While pending, the button releases the worker wait; after that it hides the
					// card without stopping the work.
					if (pending)
					{
						synchronized (thread.worker) {
							thread.worker.notify();
						}
					}
					else
					{
						removeView();
						hidden = true;
						TransferStarter.showHideHint();
						TaskQueue.refreshView();
					}
				}
			});
			updateButtonText();
			ImageButton stopButton = (ImageButton)layout.findViewById(R.id.pCanceB);
			stopButton.setTag(layout);
			stopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// active is cleared first so that onFinish below skips the partial-file
					// dialog.
					active = false;
					thread.clearSelection();
					LinearLayout myLayout = (LinearLayout)FileManagerActivity.instance.findViewById(R.id.dragLayer);
					myLayout.removeView((View)v.getTag());
					onFinish();
				}
			});
		}
		return layout;
	}
	
	public void notifyFinished()
	{
		messenger.sendFinish(this);
	}
	
	void onFinish()
	{
		messenger.cancelMessages(this);
		removeView();
		TaskQueue.removeTask(this);
		// check if a partially copied dest file has to be removed
		// because the copy pos did not reach the file size
		if (active && totalDone<totalSize && totalSize>0 && fileDone>0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerActivity.instance);
			builder.setTitle(FileManagerActivity.instance.getString(R.string.deleteBroken, thread.current.target.getName()));
			if (thread.current.target.getLocation().isSupported())
				builder.setMessage(R.string.keepFile);
			builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int id) {
					// The delete runs on its own thread rather than the dialog's thread.
					Thread t = new Thread() {
						@Override
						public void run() {
							try 
							{
								thread.current.target.delete();
							}
							catch (Exception ex) 
							{
								FileManagerActivity.showError(ex);
							}
						}
					};
					t.setPriority(Thread.MAX_PRIORITY);
					t.start();
					dlg.cancel();
				}
			});
			builder.setNegativeButton(R.string.keep, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int id) {
					dlg.cancel();
				}
			});
			builder.show();
		}
	}
	
	void refreshName()
	{
		progressBar.setText(name);
	}
	
	void refreshTitle()
	{
		subProgressBar.setText(title);
	}
	
	void refreshProgress()
	{
		// With fileDone 50 of fileSize 200 and totalDone 300 of 1200, both bars show 25. A zero
		// fileSize raises ArithmeticException, which the empty catch swallows.
		if (fileDone>=fileSize)
			progressBar.setProgress(100);
		if (totalDone>=totalSize && totalSize>0)
			return;
		if (fileDone>0)
		{
			try
			{
				progressBar.setProgress((int)(fileDone*100/fileSize));
				if (subProgressBar!=null && totalSize>fileSize)
				{
					subProgressBar.setProgress((int)(totalDone*100/totalSize));
				}
			}
			catch (Exception ex)
			{}
		}
		// Refreshing goes on through postDelayed until the total is reached.
		messenger.postDelayed(this);
		if (ProcessListDialog.instance!=null)
			ProcessListDialog.instance.refresh();
	}
	
	// removes the progressbar view from dragLayer
	// but the thread continues working
	void removeView()
	{
		if (layout!=null)
		{
			layout.playSoundEffect(SoundEffectConstants.CLICK);
			LinearLayout myLayout = (LinearLayout)FileManagerActivity.instance.findViewById(R.id.dragLayer);
			myLayout.removeView(layout);
			shown = false;
			layout = null;
		}
	}
	
	void attachView()
	{
		// The card is added only while work remains or after an empty start. layout is cleared
		// first so that getView inflates a fresh one.
		if (emptyStart || fileDone<fileSize || totalDone<totalSize)
		{
			emptyStart = false;
			if (!shown && !isHidden())
			{
				layout = null;
				shown = true;
				LinearLayout myLayout = (LinearLayout)FileManagerActivity.instance.findViewById(R.id.dragLayer);
				myLayout.addView(this.getView(), 0);
			}
			refreshProgress();
		}
	}
	
	/**
	 * Counting pending tasks as hidden stops attachView from adding their cards.
	 */
	public boolean isHidden() { return hidden || pending; }
}
