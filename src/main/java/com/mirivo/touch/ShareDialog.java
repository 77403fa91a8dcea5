/*
 * Shows the current share list in a full-screen dialog. Each shared directory becomes a row in
 * sharedList, built by SharedFileRow with its own read-only box and remove button. Plain files go
 * into a grid, and tapping a tile removes that file from both the grid and the transfer list.
 * sharedList is static so the rows' remove buttons can reach it.
 */
package com.mirivo.touch;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.mirivo.touch.board.FileAdapter;
import com.mirivo.touch.board.FileItem;

import java.util.ArrayList;

public class ShareDialog extends Dialog implements AdapterView.OnItemClickListener
{
    private ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
	private FileAdapter filesAdapter;
	private GridView filesView;
	static LinearLayout sharedList;

	public ShareDialog(Context context) {
		super(context);
		setTitle(R.string.sharedC);
		setContentView(R.layout.shared_files);
		filesView = (GridView) findViewById(R.id.fileView);
		filesView.setColumnWidth(AppSettings.instance.columnWidth);
		filesAdapter = new FileAdapter(context, fileItems) {
			@Override
			protected void init() {
			}

			@Override
			public void addItem(com.mirivo.touch.files.FileItem file) {
				// A fresh item is created either way; a cached entry, when one exists, only
				// supplies its bitmap and file.
				FileItem item = FileManagerActivity.listAdapter.imageCache.create(file);
				FileItem cachedItem = FileManagerActivity.listAdapter.imageCache.find(file);
				if (cachedItem != null) {
					item.bitmap = cachedItem.bitmap;
					item.file = cachedItem.file;
				}
				add(item);
			}

			@Override
			public View getView(int position, View view, ViewGroup parent)
			{
				FileItem item = getItem(position);
				// Binding happens once per adapter, and the view is built only if the item has
				// none yet. The tag set here is what onItemClick reads back.
				if (item.adapter != this) {
					item.adapter = this;
					if (item.view == null) {
						item.updateInfo();
						item.setName(SharePermissions.fullPath(item.file));
						item.view.setTag(item);
					}
				}
				return item.view;
			}
		};
		sharedList = (LinearLayout) findViewById(R.id.list);
		for (com.mirivo.touch.files.FileItem item : AppSettings.instance.transfer.files) {
			if (item.isDirectory()) {
				FileItem fileItem = FileManagerActivity.leftPanel.adapter.imageCache.create(item);
				FileItem cachedItem = FileManagerActivity.leftPanel.adapter.imageCache.find(item);
				if (cachedItem == null)
					cachedItem = FileManagerActivity.rightPanel.adapter.imageCache.find(item);
				if (cachedItem != null) {
					fileItem.bitmap = cachedItem.bitmap;
					fileItem.file = cachedItem.file;
				}
				fileItem.updateInfo();
				fileItem.setName(SharePermissions.fullPath(item));
				SharedFileRow row = new SharedFileRow(fileItem);
				// buildRow inflates only on its first call, so both calls return the same row: the
				// item view goes inside it, and the row is then added to the list.
				row.buildRow().addView(fileItem.view);
				sharedList.addView(row.buildRow());
			}
			else
				filesAdapter.addItem(item);
		}
		filesView.setAdapter(filesAdapter);
		filesView.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileItem item = (FileItem) view.getTag();
		filesAdapter.remove(item);
		AppSettings.instance.transfer.removeFile(item.file);
	}

	@Override
	public void show() {
		// The attributes are changed before super.show() so the window is laid out at full screen
		// size; the grid is refreshed only once it is showing.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		super.show();
		filesAdapter.updateAll();
	}
}
