package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.media.AudioManager;

class LoaderThread extends Thread
{
	private static final String logname = "LoaderThread";
	enum LoaderRequest {START,STOP,NOTHINGTODO}
	
	private LoaderRequest mLoaderRequest = LoaderRequest.NOTHINGTODO;
	private LoaderRequest mLoaderStatus = LoaderRequest.NOTHINGTODO;
	
	private boolean running = false;
	private final String lock = new String(logname);
	private final IgoActivity activity;
	private Thread worker;
	
	private ServiceRunner mServiceRunner;
	
	public LoaderThread(IgoActivity activity)
	{
		super(logname);
		this.activity = activity;
		mServiceRunner = new ServiceRunner(activity);
	}
	
	private void loaderStart()
	{
		Application.D5(logname, "loaderStart BEGIN");
		NNG.reInit();
		Application.logBuild();
		// If the native engine failed to load, the app exits and no receivers or services are set
		// up.
		if(!Application.NNG_FullyLoaded)
		{
			Application.D1(logname, "! NNG_FullyLoaded", new Exception("error loading NNG"));
			activity.hideLoadAnimation();
			Application.exit(true);
			Application.D5(logname, "loaderStart END");
			return;
		}
		
		ResumeHandler.INSTANCE.nativeLoaded();
		
		// here, the navigation engine is ALIVE!!!
		
		Application.D5(logname, "loaderStart:300.200");
		
		mServiceRunner.bindMainService(true);
		Application.D5(logname, "loaderStart:300.300");
		
		ServerRunner.startServerAfterMediaScan(false);

		Application.D5(logname, "loaderStart:300.400");
		
		if(Config.useDefaultLocation()) 
		{
			Application.D5(logname, "loaderStart:300.410");
			ServerRunner.onLocationChanged(null);
			Application.D5(logname, "loaderStart:300.420");
		}
		
		Application.D5(logname, "loaderStart:300.500");
		
		activity.setOrientation(activity.getResources().getConfiguration().orientation);
		
		Application.D5(logname, "loaderStart:300.600");
		
		activity.processLatestIntent();
				
		PhoneIntentReceiver.register();
		PhoneIntentReceiver.processState(PhoneIntentReceiver.getState());
		
		TimeReceiver.register();
		
		Application.setupAudioPath((AudioManager) Application.anApplication.getSystemService(Context.AUDIO_SERVICE));
		Application.TTS_Create();
			
		NetworkStatusReceiver.register();
		
		Application.D5(logname, "loaderStart:300.1000");
		activity.hideLoadAnimation();
		Application.anApplication.cancelStartupTimeout();
		
		Application.D5(logname, "loaderStart END");
	}
	                 
	private void loaderStop()
	{
		Application.D5(logname, "loaderStop START");
		
		// Tears down in reverse order of loaderStart's setup.
		NetworkStatusReceiver.unregister();
		Application.TTS_Destroy();
		TimeReceiver.unregister();
		PhoneIntentReceiver.unregister();		
		
		mServiceRunner.unbindMainService(true);
		Application.D5(logname, "loaderStop END");
	}
	
	@Override
	public void run()
	{
		LoaderRequest request;
		Application.D5(logname, "run BEGIN");
		while(true)
		{
			// Take and clear the pending request under the callers' monitor, so a request posted
			// while an action runs is picked up on the next pass instead of lost.
			synchronized(lock)
			{
				request = mLoaderRequest; 
				mLoaderRequest = LoaderRequest.NOTHINGTODO;
			
				// Exit when nothing is pending or the request matches the last completed action,
				// so a repeated START or STOP is a no-op.
				if(request == LoaderRequest.NOTHINGTODO || request == mLoaderStatus)
				{
					running = false;
					Application.D5(logname, "run END");
					return;
				}
			}
			
			switch(request)
			{
				case START:
					loaderStart();
					break;
				case STOP:
					loaderStop();
					break;
			}
			
			mLoaderStatus = request;
		}
	}
	
	@Override
	public void start()
	{
		// Records START and launches a thread only if one is not already looping. A Thread runs
		// only once, so each loop gets a new one that runs this run().
		synchronized(lock)
		{
			mLoaderRequest = LoaderRequest.START;
			if(!running)
			{
				running = true;
				worker = new Thread(this, logname);
				worker.start();
			}
		}
	}
	
	public void stopSafely()
	{
		Thread looping = null;
		synchronized(lock)
		{
			mLoaderRequest = LoaderRequest.STOP;
			// With no loader thread alive, the request loop runs synchronously on the caller;
			// otherwise the caller waits until the thread has drained its requests, including this
			// STOP. It waits outside the lock, which the thread takes to read each request.
			if(!running)
				run();
			else
				looping = worker;
		}
		if(looping != null)
			try{looping.join();}catch(InterruptedException e){}
	}
}
