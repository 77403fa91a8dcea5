/*
 * Queues tile refreshes onto the Looper of the thread that created it and applies them in
 * handleMessage, one small integer code per kind of refresh. Each send method posts a single code
 * with the tile as payload, so views and adapters are touched only on that thread.
 */
package com.mirivo.touch.board;

import com.mirivo.touch.R;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;


class MessageHandler implements Handler.Callback {

	private Handler handler = new Handler(this);

	public void sendClear(FileItem item) {
		handler.sendMessage(Message.obtain(handler, 4, item));
	}

	public void sendSelectBackground(FileItem item) {
		handler.sendMessage(Message.obtain(handler, 5, item));
	}

	public void sendNotify(FileItem item) {
		// Skipped when the tile is not attached to an adapter, because handling code 2 would need
		// one.
		if(item.adapter != null)
			handler.sendMessage(Message.obtain(handler, 2, item));
	}

	public void sendRefresh(FileItem item) {
		if(item.adapter != null)
			handler.sendMessage(Message.obtain(handler, 3, item));
		else
			item.view.postInvalidate();		
	}

	public void sendLoaded(FileItem item) {
		handler.sendMessage(Message.obtain(handler, 0, item));
	}

	public void sendUpdate(FileItem item) {
		handler.sendMessage(Message.obtain(handler, 1, item));
	}
	public void sendUpdateInfo(FileItem item) {
		handler.sendMessage(Message.obtain(handler, 6, item));
	}

	@Override
	public boolean handleMessage(Message msg) {
		FileItem item = (FileItem)msg.obj;
		// Codes 0 and 1 redraw the icon, 6 refreshes the text, 2 and 3 notify adapters, and 4 and
		// 5 reset the background.
		switch(msg.what) {
		case 0:
			item.updateIcon();
			item.updateInfo();
			break;
		case 6:
			item.updateInfo();
			// Codes 6, 4 and 5 dereference item.adapter and item.view without a check, so the tile
			// must be attached before these are sent.
			item.adapter.notifyDataSetChanged();
			break;
		case 1:
			item.updateIcon();
			item.updateLayout();
			break;
		case 2:
			item.adapter.notifyDataSetChanged();
			break;
		case 3:
			item.adapter.notifyDataSetChanged();
			if(item.parent != null)
				item.parent.adapter.notifyDataSetChanged();
			break;
		case 4:
			item.view.setBackgroundColor(Color.TRANSPARENT);
			item.adapter.notifyDataSetChanged();
			break;
		case 5:
			item.view.setBackgroundResource(R.color.file_background);
			item.adapter.notifyDataSetChanged();
			break;
		}
		return true;
	}
}
