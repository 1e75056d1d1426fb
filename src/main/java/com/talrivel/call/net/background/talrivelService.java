package com.talrivel.call.net.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Build;
import android.provider.Contacts;

import com.talrivel.call.base.SystemConfig;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.db.FeixunDatabase;
import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.Tools;

/**
 * Background service driven by start intents. The int extra "key" picks the action; a missing key
 * reads as 0, which matches no case and does nothing.
 */
public class talrivelService extends Service
{
	public static boolean initAddrBookState;
	
	public static String SERVICE_NAME = "com.talrivel.call.net.background.talrivelService";
	
	//action
	public static final int INIT_ADDR_BOOK_STOP = 101;
	public static final int DO_UPLOAD_INVITED_USER = 102;
	public static final int DO_PULL_NEW_MEMBERS = 103;
	public static final int DO_ALERM = 104;
	public static final int DO_CHECK_VERSION = 105;
	public static final int DO_PULL_ADVERTISE = 106;
	public static final int UPDATE_APP_SIGLE = 107;
	public static final int DO_PLAN_UPLOAD_ADDR = 108;
	public static final int DO_UPLOAD_ADDR_BOOK = 109;
	
	/**
	 * 声明邀请次数
	 */
	public static int UPLOAD_COUNT_INVITED = 0;
	/**
	 * 邀请好友操作流程是否完成（即：服务器接收到client数据并处理接入，等待返回消息）
	 */
	public static int STATE_UPLOAD_INVITED = 0;
	
	public static int updateNum = 0;
	
	private Uri contentUri;
	private ContactsContentObserver contentObserver;
	
	
	private PendingIntent pendingIntent;
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		Log.d("talrivelService onBind");
		return null;
	}
	
	public void onCreate()
	{
		super.onCreate();
		Log.d("talrivelService onCreate");
		
		try
		{
			// The flag is static, so it outlives a service instance. Clearing it on every create
			// means a value left by an earlier instance cannot hold back address book work.
			initAddrBookState = false;//不论有没有，都不锁定
			
			// Builds the repeating PendingIntent up front, so cancelAlermManager can cancel it at
			// destroy even if DO_ALERM never arrived.
			initAlermManager();
			
			//注册联系人content observer
			if (SystemConfig.SDK_VERSION >= Build.VERSION_CODES.ECLAIR)
			{
				contentUri = SystemConfig.URI_CONTACT_SDK5;
			}
			else
			{
				contentUri = Contacts.CONTENT_URI;
			}
			contentObserver = new ContactsContentObserver(null, this);
			// notifyForDescendants is true, so a change to any row under the URI reaches the
			// observer. cleanUp must unregister it, or the resolver keeps this service
			// referenced.
			getContentResolver().registerContentObserver(contentUri, true, contentObserver);
		}
		catch (Exception e)
		{
			Log.e(getClass(), e);
		}
		
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		cleanUp();
	}
	
	/**
	 * 关闭这个Service前执行的清理方法
	 */
	private void cleanUp()
	{
		Log.d("talrivelService destroy");
		
		try
		{
			initAddrBookState = false;
			
			cancelAlermManager();
			
			//注销联系人content observer
			if (contentObserver != null)
			{
				getContentResolver().unregisterContentObserver(contentObserver);
				contentObserver.stopListen();
			}
			
			//关闭数据库
			FeixunDatabase fdb = FeixunDatabase.getInstance(this);
			if (fdb != null)
			{
				fdb.close();
			}
		}
		catch (Exception e)
		{
			Log.e(getClass(), e);
		}
		
	}
	
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		if (intent != null)
		{
			int doType = intent.getIntExtra("key", 0);
			Log.d("------------talrivelService onStart " + doType);
			switch (doType)
			{
			case DO_UPLOAD_INVITED_USER:
				startInviteUserThread();
				break;
				
			case DO_ALERM:
				startAlermManager();
				break;
				
			case DO_PULL_NEW_MEMBERS:
				startPullNewMembersThread();
				startPullAdvertiseThread();
				break;
				
			case UPDATE_APP_SIGLE:
				startCheckVersion(intent);
				break;
				
			case DO_PLAN_UPLOAD_ADDR:
				setPlanUploadAddr();
				break;
				
			case DO_UPLOAD_ADDR_BOOK:
				contentObserver.onChange(false);
				break;
			}
		}
		
	}
	
	/**
	 * 邀请用户接口
	 */
	private synchronized void startInviteUserThread()
	{
		// The flag is only read here, never set. Another invite thread is refused only while
		// something else holds it at 1.
		if (STATE_UPLOAD_INVITED == 1)
		{
			Log.d("talrivelService The SubmitInvitedUserThread was already running.");
			return;
		}
		Log.d("talrivelService startInviteUserThread ");
		SubmitInvitedUserThread thread = new SubmitInvitedUserThread(this);
		thread.start();
	}
	
	//10秒后发送DO_UPLOAD_ADDR_BOOK
	private void setPlanUploadAddr()
	{
		Log.d("talrivelService setPlanUploadAddr run after 10000ms.");
		Intent intent = new Intent(this, talrivelService.class);
		intent.putExtra("key", DO_UPLOAD_ADDR_BOOK);
		// Request code 0 differs from the 2 used in initAlermManager. Extras are ignored when
		// PendingIntents are matched, so only the code keeps the two apart; a repeat call here
		// replaces the pending alarm rather than adding one.
		PendingIntent tmpPendingIntent = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		
		// One-shot alarm 10000 ms (10 s) from now. RTC does not wake a sleeping device; it fires
		// once the device is awake.
		long firstWake = System.currentTimeMillis() + 10000L;
		alarmManager.set(AlarmManager.RTC, firstWake, tmpPendingIntent);
	}
	
	
	private void initAlermManager()
	{
		Log.d("talrivelService initAlermManager ");
		
		Intent intent = new Intent(this, talrivelService.class);
		intent.putExtra("key", DO_PULL_NEW_MEMBERS);
		pendingIntent = PendingIntent.getService(this, 2, intent, 1);
	}
	
	private void startAlermManager()
	{
		Log.d("talrivelService startAlermManager[] ");
		
		if (pendingIntent == null)
		{
			initAlermManager();
		}

		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		// Cancelling first leaves exactly one repeating alarm however often DO_ALERM is delivered.
		alarmManager.cancel(pendingIntent);
		
		//每12小时
		long interval = AlarmManager.INTERVAL_HALF_DAY;
		
		// The first run fires immediately, then every 43200000 ms (12 h).
		long firstWake = System.currentTimeMillis();
		alarmManager.setRepeating(AlarmManager.RTC, firstWake, interval, pendingIntent);
		
	}
	
	private void cancelAlermManager()
	{
		Log.d("talrivelService cancelAlermManager ");
		// Null only when initAlermManager threw inside onCreate.
		if (pendingIntent != null)
		{
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
	}
	
	/**
	 * 拉取好友列表数据
	 * 开启一个线程，拉取好友配置信息
	 */
	private void startPullNewMembersThread()
	{
		ConfigDAO dao = null;
		
		try
		{
			dao = new ConfigDAO(this);
			// "alerm" holds the last start time as epoch milliseconds in text form.
			String alerm = dao.getValueByKey("alerm");
			
			Log.d("ALERM-------------------->" + alerm);
			
			if (Tools.isEmpty(alerm))
			{
				dao.insert("alerm", String.valueOf(System.currentTimeMillis()));
			}
			else
			{
				try
				{
					long lastStart = Long.parseLong(alerm);
					long result = System.currentTimeMillis() - lastStart;
					
					Log.d("ALERM lastStart-------------------->" + lastStart);
					Log.d("ALERM result-------------------->" + result);
					
					// Throttle of 43200000 ms = 12 h. If the last start was 5 h ago, this returns
					// without starting a thread. The stored time is rewritten before the thread
					// starts.
					if (result >= AlarmManager.INTERVAL_HALF_DAY)
					{
						dao.updateValueByKey("alerm", String.valueOf(System.currentTimeMillis()));
					}
					else
					{
						Log.d("talrivelService PullNewMembersThread was started today.");
						return;
					}
				}
				catch (Exception e)
				{
					Log.e(getClass(), e);
				}
			}
			
			PullNewMembersThread thread = new PullNewMembersThread(getContentResolver(), this);
			thread.start();
		}
		catch (Exception e)
		{
			Log.e(getClass(), e);
		}
		finally
		{
			if (dao != null)
			{
				dao.close();
			}
		}
	}
	
	/**
	 * 检测版本更新
	 */
	private void startCheckVersion(Intent intent)
	{
		// Any updateNum above zero suppresses a new check; it is only read here.
		if (updateNum <= 0)
		{
			// "doType" is a separate extra from "key" and defaults to 0.
			int doType = intent.getIntExtra("doType", 0);
			
			CheckVersionThread thread = new CheckVersionThread(this, doType);
			thread.start();
		}
	}
	
	/**
	 * 拉取公告
	 */
	private synchronized void startPullAdvertiseThread()
	{
		
		ConfigDAO dao = null;
		
		try
		{
			// Each call starts a new thread. synchronized only serialises starting threads, not
			// the pulls themselves.
			PullAdvertiseThread thread = new PullAdvertiseThread(this);
			thread.start();
		}
		catch (Exception e)
		{
			Log.e(getClass(), e);
		}
		finally
		{
			if (dao != null)
			{
				dao.close();
			}
		}
	}
}
