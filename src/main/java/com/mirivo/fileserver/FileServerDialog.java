/*
 * Full-screen dialog that starts and stops the file server, shows its address, status and
 * connection panel, and posts an ongoing notification while it runs. Worker threads call the
 * static post methods, which queue messages on uiHandler, so handleMessage changes the views on
 * the thread that built the dialog. uiHandler is set in the constructor, so posting needs a dialog
 * to have been built. Message 0 reschedules itself every 2 seconds while the server runs to
 * refresh the transfer summary, and stopServer removes it. showStatus shows each new status in
 * yellow and switches it to highlightColor 2 seconds later.
 */
package com.mirivo.fileserver;

import com.mirivo.touch.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivo.touch.activity.Launcher;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.HtmlDialog;
import com.mirivo.touch.ShareDialog;
import com.mirivo.touch.WifiP2pReceiver;
import com.mirivo.touch.chord.ChordStorage;
import com.mirivo.touch.AppSettings;

import java.net.BindException;

public class FileServerDialog extends Dialog implements Handler.Callback
{
	public static FileServerDialog instance;
	/**
	 * Message codes for handleMessage; code 0, the periodic transfer refresh, is used directly
	 * without a constant.
	 */
	public static final int
		ADD_LOG=3,
		SET_STATUS=1,
		TRANSFER_LIMIT=2,
		OPEN_URL=5,
		PASSWORD_PROMPT=6,
		SERVER_IP_CHANGED=7,
		INV_STATUS=8;
	/**
	 * The last status text a worker posted, such as a peer address from ConnectionHandler.
	 * SET_STATUS compares against it so repeats are ignored, and stopServer clears it.
	 */
	private static String
		lastMessage="";
	private static Handler uiHandler;
	/**
	 * The colour a status line switches to once its 2-second yellow phase ends.
	 */
	private int highlightColor=Color.parseColor("#ffffaa"); 
	private HttpServer server=new HttpServer();
	
	private ImageButton toggleButton;
	private TextView portLabel;
	private TextView statusView;
	private ConnectionStatusView mainPanel;
	private NotificationManager notificationManager;
	private Notification notification;
	
	public static void postPanelEvent(ConnectionStatusView.StatusEntry entry)
	{
		uiHandler.sendMessage(Message.obtain(uiHandler,ADD_LOG,entry));
	}
	
	public static void postStatus(String text)
	{
		uiHandler.sendMessage(Message.obtain(uiHandler,SET_STATUS,text));
	}
	
	public static void postOpenUrl(String url)
	{
		uiHandler.sendMessage(Message.obtain(uiHandler,OPEN_URL,url));
	}
	
	public static void postTransferLimit()
	{
		uiHandler.sendMessage(Message.obtain(uiHandler,TRANSFER_LIMIT));
	}
	
	public static void postPasswordPrompt()
	{
		uiHandler.sendMessage(Message.obtain(uiHandler,PASSWORD_PROMPT));
	}
	
	/**
	 * Removing message 0 ends the periodic refresh before the server goes down. The panel, status
	 * text, port label and the notification startServer posted under id 0 are cleared afterwards.
	 */
	private void stopServer(boolean stopServer)
	{
		uiHandler.removeMessages(0);
		
		server.stop();
		refreshUi();
		mainPanel.clear();
		lastMessage="";
		portLabel.setText("");
		notificationManager.cancel(0);
	}
	
	private void startServer()
	{
		try
		{
			// A false result means no usable network: the Wi-Fi picker opens, a message is shown,
			// and the server is not started.
			if (!mainPanel.refresh())
			{
				FileManagerActivity.instance.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
				FileManagerActivity.showStringResource(R.string.noNetwork);
				return;
			}
			// The transfer limit counter is reset before each start.
			FileTransfer.resetLimit();
			server.start();
			mainPanel.startConnectionCheck();
			portLabel.setText(FileManagerActivity.instance.getString(R.string.portVal,AppSettings.instance.port));
			notificationManager.notify(0,notification);
		}
		catch (Exception e)
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
			// A BindException on a port below 1025 gets the portPriv message; any other failure
			// shows the exception text.
			if (AppSettings.instance.port<1025 && e instanceof BindException)
				builder.setMessage(R.string.portPriv);
			else
				builder.setMessage(e.toString());
			builder.setCancelable(true);
			AlertDialog alert=builder.create();
			alert.show();
		}
			
		// Runs after a failed start as after a successful one; the no-network return above skips
		// it.
		refreshUi();
	}
	
	public FileServerDialog(Context context)
	{
		super(context,android.R.style.Theme_Black_NoTitleBar);
		// The static instance points at the most recently built dialog.
		instance=this;
		
		setContentView(R.layout.fileserver);		
		((TextView)findViewById(R.id.ttitle)).setText(R.string.fileServer);
		((TextView)findViewById(R.id.title)).setText(R.string.addressTitle);
		
		statusView=(TextView)findViewById(R.id.statusText);
		
		toggleButton=(ImageButton)findViewById(R.id.run);
		toggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				toggleButton.setEnabled(false);
				toggleServer();
				toggleButton.setEnabled(true);
			}
		});
		
		((ImageButton)findViewById(R.id.exit)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				stopServer(true);
				AppSettings.instance.save();
				dismiss();
			}
		});
		
		portLabel=(TextView)findViewById(R.id.label);
		mainPanel=new ConnectionStatusView((LinearLayout)findViewById(R.id.mainLayout));
		
		((ImageButton)findViewById(R.id.conf)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// onConfirm snapshots the settings before super.onConfirm applies the edits, so it
				// can compare the old and new values afterwards.
				new ServerConfigDialog(FileServerDialog.this.getContext()) {
					protected void onConfirm()
					{
						String
							oldChannel=AppSettings.instance.channel,
							oldPassword=AppSettings.instance.password;
						int oldPort=AppSettings.instance.port;
						boolean oldSsl=AppSettings.instance.ssl;
						
						super.onConfirm();
						if (HttpServer.running)
						{
							// A new port or SSL setting needs a full restart. A channel change
							// alone moves the chord manager from the old channel to the new one
							// without restarting. An error there is shown and returns before the
							// password and title updates.
							if (oldPort!=AppSettings.instance.port || oldSsl!=AppSettings.instance.ssl)
							{
								stopIfRunning();
								startServer();
							}									
							else if (!oldChannel.equals(AppSettings.instance.channel))
							{
								try
								{
									ChordManager chord=ChordStorage.getManager(false);
									if (chord!=null)
									{
										chord.initialize(null,null).leaveChannel(oldChannel);
										chord.initialize(AppSettings.instance.channel,null);
									}
								}
								catch (Exception e)
								{
									FileManagerActivity.showError(e);	
									return;
								}
							}
						}
						// A password change clears the session pool.
						if (!oldPassword.equals(AppSettings.instance.password))
							HttpServer.sessionPool.clear();
						refreshUi();
					}
				};
			}			
		});
		
		((ImageButton)findViewById(R.id.help)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				String message=FileManagerActivity.instance.getString(R.string.serverHelp);
				if (AppSettings.instance.chord)
					message+=FileManagerActivity.instance.getString(R.string.chordHelp);
				message+=FileManagerActivity.instance.getString(R.string.serverHelp2);
				HtmlDialog dialog=new HtmlDialog(getContext(),message);
				dialog.setTitle(R.string.fileServerHelp);
				dialog.showCentered();
			}			
		});
		
		Button shared=(Button)findViewById(R.id.shared);
		shared.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				new ShareDialog(getContext()).show();
			}
		});
		
		// Created on the thread running the constructor, which is where handleMessage will run.
		uiHandler=new Handler(this);
		
		notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
	    // Tapping the notification opens the Launcher activity.
	    PendingIntent contentIntent=PendingIntent.getActivity(context,10,new Intent(context,Launcher.class),PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT);
	    String title=getContext().getString(R.string.fileServer); 
	    final NotificationCompat.Builder notificationBuilder=new NotificationCompat.Builder(context);
	    notificationBuilder
	    	.setSmallIcon(R.drawable.rmd).
	    	setContentTitle(title).
	    	setContentText(context.getString(R.string.fileServerActive)).
	    	setContentIntent(contentIntent);
	    notification=notificationBuilder.build();
	    // FLAG_NO_CLEAR keeps the notification in place when the user clears all notifications.
	    notification.flags=Notification.FLAG_NO_CLEAR;
	}
	
	/**
	 * Rebuilds the title from the Wi-Fi Direct and chord state, hiding it when neither applies,
	 * and sets the toggle icon. The long instructions (while running) or the stopped text (while
	 * stopped) appear only while bytesWritten is 0. Once anything has been sent, the status line
	 * is left to showTransferStatus.
	 */
	public void refreshUi()
	{
		TextView title=(TextView)findViewById(R.id.titleC);
		Context context=getContext();
		StringBuilder sb=new StringBuilder(88);
		if (WifiP2pReceiver.isConnected())
			sb.append(context.getString(R.string.onS,context.getString(R.string.wifiDirect)));   
		if (AppSettings.instance.chord)
		{
			if (sb.length()>0)
				sb.append(context.getString(R.string.and));
			sb.append(context.getString(R.string.serverTitle2,AppSettings.instance.channel));
		}
		if (sb.length()<1)
			title.setVisibility(View.GONE);
		else
		{
			title.setVisibility(View.VISIBLE);
			title.setText(
				context.getString(R.string.serverTitle,
	            AppSettings.instance.name,sb.toString()));
		}
		
		if (HttpServer.running)
		{
			toggleButton.setImageResource(R.drawable.stop);
			if (ByteLimitOutputStream.bytesWritten==0)
			{
				statusView.setSingleLine(false);
				sb=new StringBuilder(192);
				if (WifiP2pReceiver.isConnected())
				{
					sb.append(context.getString(R.string.wifiDirect));
	            if (sb.length()>0)
	            	sb.append(" ").append(context.getString(R.string.or));
				}
				sb.append(context.getString(R.string.wifiAnd));
	        if (AppSettings.instance.chord)
	        	sb.append(context.getString(R.string.chordAdd)); 
	        if (WifiP2pReceiver.isConnected())
	        	sb.append(context.getString(R.string.directAdd)); 
	        sb.append(context.getString(R.string.status2));
	        statusView.setText(Html.fromHtml(
	        	context.getString(R.string.status,sb.toString())));
			}
		}
		else
		{
			statusView.setSingleLine(true);
			toggleButton.setImageResource(R.drawable.play);
			if (ByteLimitOutputStream.bytesWritten==0)
				showStatus(context.getString(R.string.stopped));
		}
	}

	private void toggleServer()
	{
		if (HttpServer.running)
			stopServer(true);
		else
			startServer();
	}
		
	@Override	
	public void show()
	{
		// Refreshing first means a dialog reopened while the server runs shows the current state.
		if (HttpServer.running)
			refreshUi();
		super.show();
	}
	
	public void stopIfRunning()
	{
		if (HttpServer.running)
			stopServer(true);
	}
	
	private void showStatus(String status)
	{
		// Only a changed text restarts the yellow phase. The pending INV_STATUS is removed, so the
		// colour switch happens 2 seconds after the latest change.
		if (!status.equals(statusView.getText()))
		{
			statusView.setTextColor(Color.YELLOW);
			statusView.setText(status);
			uiHandler.removeMessages(INV_STATUS);
			uiHandler.sendMessageDelayed(Message.obtain(uiHandler,INV_STATUS),2000);
		}
	}
	
	/**
	 * Shows the combined bytes read and written in whole kilobytes, together with the last peer.
	 * For example, 3000 read plus 2144 written is 5144 bytes, which integer division shows as 5.
	 */
	void showTransferStatus()
	{
		statusView.setSingleLine(true);
		showStatus(FileManagerActivity.instance.getString(R.string.transferStatus,
			(ByteLimitInputStream.bytesRead+ByteLimitOutputStream.bytesWritten)/1024,
			lastMessage));
	}
	
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			// Refreshes and reschedules itself while running. If the server is not running at a
			// tick, no further refresh is scheduled.
			case 0:
				showTransferStatus();
				if (HttpServer.running)
				{
					uiHandler.sendMessageDelayed(Message.obtain(uiHandler,0),2000);
					return true;
				}
				break;
			// Stops the server first, then reports the limit and both counts, all in kilobytes.
			case TRANSFER_LIMIT:
				stopServer(true);
				AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.transferLimitT);
				builder.setMessage(FileManagerActivity.instance.getString(R.string.transferLimit,
					AppSettings.instance.limit/1024,
					ByteLimitOutputStream.bytesWritten/1024,
					ByteLimitInputStream.bytesRead/1024)).setCancelable(true);
				AlertDialog alert=builder.create();
				alert.show();
				return true;					
			case ADD_LOG:
				// Log entries that arrive after the server stopped are dropped.
				if (HttpServer.running)
				{
					mainPanel.addEntry((ConnectionStatusView.StatusEntry)msg.obj);
					return true;
				}
				break;
			case OPEN_URL:
				Intent browserIntent=new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(msg.obj.toString()));
				FileManagerActivity.instance.startActivity(browserIntent);
				return true;
			case PASSWORD_PROMPT:
				AlertDialog.Builder builder2=new AlertDialog.Builder(getContext());
				builder2.setMessage(R.string.passAsk)
				       .setCancelable(false)
				       .setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface dialog, final int id)
				           {
				        	   new ServerConfigDialog(getContext());
				           }
				       })
				       .setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface dialog, final int id)
				           {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert2=builder2.create();
				alert2.show();
				return true;
			case SERVER_IP_CHANGED:
				// A changed address restarts a running server; when the server is stopped, nothing
				// happens.
				if (HttpServer.running)
				{	
					stopServer(true);
					startServer();
				}
				return true;
			case INV_STATUS:
				statusView.setTextColor(highlightColor);
				return true;
			case SET_STATUS:
				// A new status text updates lastMessage and refreshes the summary at once through
				// the code 0 case, which also schedules a further refresh while running.
				if (!lastMessage.equals(msg.obj))
				{
					lastMessage=msg.obj.toString();
					handleMessage(Message.obtain(uiHandler,0));
					return true;
				}
				break;
			default:
				// Returning false for an unknown code makes the Handler fall back to its own
				// handleMessage.
				return false;
		}
		return true;
	}
}
