/*
 * Runs drag-and-drop between file views. beginDrag starts a system drag, stores the source item
 * from the view's tag, disables the grid and both panel lists, and in mode 0 hides the source
 * view. onDrag, attached to drop views, tracks the hovered target, highlights it when a drop is
 * allowed, sends drops to fileActions.handleDrop, sometimes after a confirmation dialog, and on
 * drag end shows the source again and re-enables the lists. The dragging flag links beginDrag to
 * the end event.
 */
package com.mirivo.touch;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.view.DragEvent;
import android.view.SoundEffectConstants;
import android.view.View;


public class DragHandler implements View.OnDragListener {
	private boolean dragging = false;
	private com.mirivo.touch.board.FileItem source, target;
	private Context context;
	
	public DragHandler(Context context) {
		this.context = context;
	}
	
	private boolean canDrop() {
		// A drop needs a target other than the source whose file accepts the source's file.
		return target!=null && target!=source && target.file.canPasteInto(source.file);
	}
	
	private void confirmDrop() {
		// Confirmation is asked only when the source is a directory and both files have the same
		// parent, either both null or equal; every other drop goes straight to handleDrop.
		if (!(source.file.isDirectory() && ((source.file.parent==null && source.file.parent==target.file.parent) ||
				(target.file.parent!=null && target.file.parent.equals(source.file.parent))))) {
			FileManagerActivity.fileActions.handleDrop(source, target.file);
			return;
		}
			
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.confirm);
		builder.setMessage(context.getString(R.string.confirmOp, Strings.getActionLabel(context, AppSettings.instance.mode), source.file.getName(), target.file.getName()));
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				FileManagerActivity.fileActions.handleDrop(source, target.file);
			}
		});
		builder.setNegativeButton(android.R.string.no, null);
		builder.show();
	}
	
	public void restoreSource() {
		if (target!=null)
			target.view.playSoundEffect(SoundEffectConstants.CLICK);
		// Posted to the view's queue so the view is shown and the lists re-enabled after the
		// current drag callback returns.
		source.view.post(new Runnable() {
			public void run() {
				source.view.setVisibility(View.VISIBLE);
				source.view.requestFocus();
				FileManagerActivity.fileGrid.setEnabled(true);
				FileManagerActivity.leftPanel.listView.setEnabled(true);
				FileManagerActivity.rightPanel.listView.setEnabled(true);
			}
		});
	}
	
	public void beginDrag(View v) {
		// ignore the call while a drag is already in progress
		if (dragging)
			return;
		try{
			// startDrag returns false when no drag starts, and then nothing changes; the view
			// itself is passed as local state.
			if (v.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(v), v, 0)) {
				dragging = true;
				FileManagerActivity.fileGrid.setEnabled(false);
				FileManagerActivity.leftPanel.listView.setEnabled(false);
				FileManagerActivity.rightPanel.listView.setEnabled(false);
				source = (com.mirivo.touch.board.FileItem)v.getTag();
				FileManagerActivity.cancelGesture();
				v.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
				// Only mode 0 hides the source view while dragging; other modes leave it visible.
				if (AppSettings.instance.mode==0) {
					v.setActivated(false);
					v.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_ENTERED:
				target = (com.mirivo.touch.board.FileItem)v.getTag();
				if (target!=null) {
					target.showSelection(canDrop());
				}
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				if (target!=null)
					target.showSelection(false);
				break;
			case DragEvent.ACTION_DROP:
				if (canDrop())
					confirmDrop();				
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				// Every listening view receives ACTION_DRAG_ENDED, so the dragging flag makes the
				// restore run once per drag.
				if (dragging) {
					dragging = false;
					restoreSource();
					if (target!=null)
						target.showSelection(false);
				}
				v.clearAnimation();
				break;
		}
		// Returning true for every action, including ACTION_DRAG_STARTED, keeps this view
		// receiving events for the rest of the drag.
		return true;
	}
}
