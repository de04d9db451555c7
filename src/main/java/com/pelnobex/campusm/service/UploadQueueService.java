package com.pelnobex.campusm.service;

import app.helpers.text.TextAndDataHelpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.object.queue.Queueable.QueueNotification;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Bound or started service. It posts queued items on one background thread and backs off between
 * failed attempts.
 */
public class UploadQueueService extends Service {

	public static final int RETRY_NOW = 1;
	public static final int MILLSECOND_IN_SECOND = 1000;
	private Thread uploadThread;
	
	private DataHelper dataHelper = null;
	
	private Object lock;
	
	private ArrayList<OnUploadServiceCompleteListener> completionListeners = new ArrayList<OnUploadServiceCompleteListener>();
	
	private long retryTime = 0;
	private long maxRetryTime = 0;
	
	public abstract static class OnUploadServiceCompleteListener{
		public abstract void onCompletion();
		public abstract void onUploadError();
	}
	
	
	/**
	 * Items are posted in queue order and each one is removed only after it succeeds. The first
	 * failure starts a new retry thread, tells the listeners, and stops this run, so the items
	 * after it are not tried.
	 */
	static void runUploadQueue(UploadQueueService service) {
		Dbg.i("UPLOAD-SERVICE", "Starting Upload Queue...");
		ArrayList<QueueItem> queuedItems = service.dataHelper.getQueueItems();//get the queued items
		
		ArrayList<QueueNotification> successNotifications = new ArrayList<QueueNotification>();
		
		Dbg.i("UPLOAD-SERVICE", TextAndDataHelpers.newBuilderOf("Queue size: ").append(queuedItems.size()).toString());
		
		ServiceConnect serviceCon = new ServiceConnect();
		Context context = service.getApplicationContext();
		
		for(QueueItem tmpItem : queuedItems) {//go through each item in the queue
			//find the type of item
			AttendanceQueueItem attendanceQueueItem = null;
			// Only queue type 1 maps to an attendance item. Items of any other type are skipped
			// and left in the queue.
			if(tmpItem.getQueueType() == 1)
				attendanceQueueItem = service.dataHelper.getAttendanceQueueItem(tmpItem.getQueueId());
			
			if(attendanceQueueItem != null) {//post the queued item as attendance
				String endPointString = attendanceQueueItem.getServiceEndPoint(service);
				String urlParametersString = attendanceQueueItem.compileRequest(service);//generate the url params(request)
				
				serviceCon.hmac = attendanceQueueItem.getHMac();//set the hmac
				
				HashMap<String, Object> tmpResult = serviceCon.callService(context, endPointString, urlParametersString);//post the data
				
				if(attendanceQueueItem.wasResultSuccessful(tmpResult)) {//result was sucesful
					Dbg.i("UPLOAD-SERVICE", "Successfully submitted item!");
					attendanceQueueItem.onPostUpload(context, true, tmpResult);//do the post sucess actions
					
					//add the notification object for the submitted item
					QueueNotification notification = attendanceQueueItem.getNotification(service);
					Dbg.e("UPLOAD-SERVICE", TextAndDataHelpers.newBuilderOf("Grouped message: ").append(notification.getGroupedMessage()).toString());
					successNotifications.add(notification);
					
					//now remove the item from the list
					service.dataHelper.removeQueueItem(tmpItem);
				}else {//there was a problem submitting the item
					Dbg.e("UPLOAD-SERVICE", "Failed to submit item!");
					// Clearing the field first makes startUploadQueue build a new thread instead
					// of only waking the current one, which is this one.
					service.uploadThread = null;
					service.startUploadQueue();
					for(OnUploadServiceCompleteListener completeListener : service.completionListeners)
						try {
							completeListener.onUploadError();
						}catch(Exception ex) {}
					return;
				}
			}
		}
		
		//completed service: the next wait starts from the retry time again
		((cmApp) service.getApplication()).currentBgRetryTimeLength = 0;
		((cmApp) service.getApplication()).saveState();
		for(OnUploadServiceCompleteListener completeListener : new ArrayList<OnUploadServiceCompleteListener>(service.completionListeners)) {
			try {
				completeListener.onCompletion();
			}catch(Exception ex) {
				service.completionListeners.remove(completeListener);
			}
		}
		
		// Sorting puts equal group types next to each other, so each run below turns into one
		// notification.
		Collections.sort(successNotifications, new NotificationComparator());//sort the notifications
		
		//process the notifications
		if(successNotifications.size() > 0) {
			ArrayList<Notification> pushNotifications = new ArrayList<Notification>();
			
			for(int i = 0; i < successNotifications.size(); ++i) {
				//for each record
				int groupType = successNotifications.get(i).getNotificationGroupType();
				Dbg.e("UPLOAD-SERVICE", "Type: " + groupType);
				
				int inGroup = 1;
				int entryCount = 0;
				String message = "";
				// This walks one run of the same group type, moving i forward. For example, with
				// types [A, A, B], i goes 0 to 1 and pushes a grouped A, then i=2 pushes B on its
				// own. An item whose grouped message is null adds nothing to the count.
				while(inGroup != 0) {
					Dbg.e("UPLOAD-SERVICE", "Loop!");
					QueueNotification notification = successNotifications.get(i);
					//add the entry
					if(notification.getGroupedMessage() != null) {
						if(!message.equals("")) {
							message = TextAndDataHelpers.concatTwoStrings(message,", ");
						}
						message = TextAndDataHelpers.newBuilderOf(message).append(notification.getGroupedMessage()).toString();
						++entryCount;
					}
					
					int endOfGroup;
					if((i+1) >= successNotifications.size()) {
						//last item
						Dbg.e("UPLOAD-SERVICE", "LAST ITEM");
						inGroup = 0;
						endOfGroup = 1;
					}else if(successNotifications.get(i+1).getNotificationGroupType() == groupType) {//is the next entry the same as this
						endOfGroup = 0;
					}else {
						//not the same so end it
						Dbg.e("UPLOAD-SERVICE", "NEXT ITEM NOT SAME GROUP TYPE");
						endOfGroup = 1;
					}
					
					//if it is the end of a group push notification
					if(endOfGroup != 0) {
						//push notification
						Dbg.e("UPLOAD-SERVICE", "PUSH NOTIFICATION: " + entryCount + ", " + message);
						if(entryCount == 1) {
							pushNotifications.add(successNotifications.get(i).getStandAloneNotification());
							inGroup = 0;
						}else if(entryCount > 1){
							//grouped message
							NotificationCompat.BigTextStyle  bigStyleBuilder = new NotificationCompat.BigTextStyle().bigText(message);
							//this will open the holder
							PendingIntent intent = PendingIntent.getActivity(context,notification.getNotificationGroupType(), new Intent(context, FragmentHolder.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
							Notification pushNotification = new NotificationCompat.Builder(context)//create the grouped notification
							.setContentTitle(notification.getGroupedTitle())
							.setContentText(message)
							.setStyle(bigStyleBuilder)
							.setColor(context.getResources().getColor(R.color.sky_blue))//set the colour 
							.setSmallIcon(notification.getGroupNotificationIcon())//set the icon
							.setContentIntent(intent)
							.build();
							
							pushNotifications.add(pushNotification);
						}
						inGroup = 0;
					}
					
					// Within a group i moves on to its next item; once the group is pushed, the for
					// loop moves i to the next group's first item and starts its message afresh.
					if(inGroup != 0) {
						++i;
					}
				}
			}
			
			
			Dbg.e("UPLOAD-SERVICE", TextAndDataHelpers.newBuilderOf("Notifications: ").append(pushNotifications.size()).toString());
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			for(Notification tmpNot : pushNotifications) {//display the notifications
				// Every notification uses the same id, so each one replaces the last and only the
				// final one stays visible.
				manager.notify(4849, tmpNot);
			}
			
			Dbg.e("UPLOAD-SERVICE", "END");
		}
	}
	
	public class QueueServiceBinder extends Binder {
		public UploadQueueService getService() {
			return UploadQueueService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		//return the service binder
		return new QueueServiceBinder();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		//save the datahelper to a variable for reuse
		cmApp app = (cmApp)getApplication();
		dataHelper = app.dh;
		//create the lock
		lock = new Object();
		//retrieve the default retry and max retry times
		try {
			// Both defaults are stored in seconds and turned into milliseconds here. For example,
			// "30" becomes 30000. If a value does not parse, it stays 0.
			retryTime = Long.parseLong((String)app.defaults.get("bgQueueRetryTime")) * MILLSECOND_IN_SECOND;
			maxRetryTime = Long.parseLong((String)app.defaults.get("bgQueueMaxRetryTime")) * MILLSECOND_IN_SECOND;
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//start the service
		super.onStartCommand(intent, flags, startId);
		startUploadQueue();
		return START_STICKY;
	}
	
	public void addCompletionListener(OnUploadServiceCompleteListener listener) {
		//add a completion listener
		completionListeners.add(listener);
	}
	
	public void removeCompletionListener(OnUploadServiceCompleteListener listener) {
		//remove a completion listener
		completionListeners.remove(listener);
	}
	
	
	public synchronized void startUploadQueue() {
		//start upload queue
		if(!NetworkHelper.isNetworkConnected(this)){
			return;
		}


		// A live thread is only woken out of its wait. A new thread is made only when none is
		// running.
		Thread thread = uploadThread;
		if(thread != null && thread.isAlive()) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}else {
			uploadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					cmApp app = (cmApp)getApplication();
					ArrayList<QueueItem> queuedItems = dataHelper.getQueueItems();//get the queued items
					if(queuedItems.size() > 0) {
						// RETRY_NOW is a stored marker meaning to upload at once without waiting.
						// It is reset to 0 first, so a retry thread that a failure starts waits.
						if(app.currentBgRetryTimeLength == RETRY_NOW) {
							queuedItems = dataHelper.getQueueItems();
							if(queuedItems != null && queuedItems.size() > 0) {
								Dbg.d("UploadQueue", "Upload Now");
								app.currentBgRetryTimeLength = 0;
								app.saveState();
								runUploadQueue(UploadQueueService.this);
								return;
							}
						}
						
						//if we get here wait until retry time
						Dbg.d("UploadQueue", TextAndDataHelpers.newBuilderOf("Sleep for: ").append(app.currentBgRetryTimeLength).toString());
						
						try {
							synchronized (lock) {
								
								long currentTimeLength = app.currentBgRetryTimeLength;
								// A wait of 0 would block until notified, so 0 is replaced with
								// the base retry time.
								if(currentTimeLength == 0) currentTimeLength = retryTime;//set the current to retry time if it is zero
								
								lock.wait(currentTimeLength);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						Dbg.d("UploadQueue", TextAndDataHelpers.newBuilderOf("Next upload time ").append(app.currentBgRetryTimeLength).toString());
						
						if(app.currentBgRetryTimeLength == 0) {//set the wait time to default
							app.currentBgRetryTimeLength = retryTime;
							app.saveState();
						}else {//extend the wait
							// Exponential backoff, doubling each time. For example, with a base of
							// 30000 and a cap of 240000 the waits go 30000, 60000, 120000, 240000.
							// The next step would pass the cap, so the oldest item is dropped and
							// the wait goes back to the base.
							if((app.currentBgRetryTimeLength*2) <= maxRetryTime) {
								app.currentBgRetryTimeLength *= 2;
								app.saveState();
							}else {//all retry attempts used, so drop the first item and keep trying
								app.currentBgRetryTimeLength = retryTime;
								app.saveState();
								if(queuedItems != null && queuedItems.size() > 0) {
									QueueItem tmpItem = queuedItems.get(0);
									dataHelper.removeQueueItem(tmpItem);
								}
								queuedItems = dataHelper.getQueueItems();
								if(queuedItems == null || queuedItems.size() == 0) return;//end this queue as no more items
							}
						}
						
						
						Dbg.d("UploadQueue", "Doing the upload");
						runUploadQueue(UploadQueueService.this);
					}
				}
			});
			
			uploadThread.start();
		}
	}
}
