/*
 * Routes TransferProgress updates through an Android Handler bound to the looper of the thread
 * that builds it; each message carries the progress object and a code that picks which of its
 * methods runs.
 */
package com.mirivo.touch.io;

import android.os.Handler;
import android.os.Message;

public class TaskMessenger implements Handler.Callback{
	private Handler handler;
	
	public TaskMessenger(){
		this.handler=new Handler(this);
	}
	
	public void postDelayed(final TransferProgress tp){
		// The refresh comes one second later; code 0 is the only one cancelMessages removes.
		this.handler.sendMessageDelayed(Message.obtain(this.handler,0,tp),1000L);
	}
	
	public void sendButtonText(final TransferProgress tp){
		this.handler.sendMessage(Message.obtain(this.handler,-7,tp));
	}
	
	public void sendFinish(final TransferProgress tp){
		this.handler.sendMessage(Message.obtain(this.handler,-5,tp));
	}
	
	public void sendName(final TransferProgress tp){
		this.handler.sendMessage(Message.obtain(this.handler,-3,tp));
	}
	
	public void sendTitle(final TransferProgress tp){
		this.handler.sendMessage(Message.obtain(this.handler,-4,tp));
	}
	
	public void cancelMessages(final TransferProgress tp){
		// Removes only pending refreshes for this object; name, title, finish and attach messages
		// still arrive.
		this.handler.removeMessages(0,tp);
	}

	public void sendAttach(final TransferProgress tp){
		handler.sendMessageDelayed(Message.obtain(handler,-2,tp),300L);
	}
	
	@Override
	public boolean handleMessage(final Message message){
		final TransferProgress tp=(TransferProgress)message.obj;
		
		switch(message.what){
		case 0:
			tp.refreshProgress();
			break;
		case -5:
			tp.onFinish();
			break;
		case -3:
			tp.refreshName();
			break;
		case -4:
			tp.refreshTitle();
			break;
		case -7:
			tp.updateButtonText();
			break;
		case -2:
			tp.attachView();
			break;
		default:
			break;
		}
		
		// True marks every message handled, codes without a case included.
		return true;
	}
}
