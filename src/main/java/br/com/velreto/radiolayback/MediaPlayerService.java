/*
 * Plays a live radio stream in a started service. onStartCommand maps action intents from
 * MainActivity to stop and play on a single MediaPlayer, which prepares asynchronously and starts
 * in onPrepared. State changes go back to the activity as broadcasts carrying an action name in
 * the data extra. An ongoing notification is shown while a player exists, and stop releases the
 * player and cancels it. A static helper reads the stream's current title for the activity's
 * display.
 */
package br.com.velreto.radiolayback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaPlayerService extends Service  implements MediaPlayer.OnPreparedListener{

	/**
	 * The id comes from a string resource, so it differs from the activity's notification id 1 and
	 * the two notifications are posted separately.
	 */
	private int NOTIFICATION = R.string.local_service_started;

	/**
	 * Null whenever nothing is playing or preparing: play creates the player, and stop releases it
	 * and clears the field.
	 */
	MediaPlayer mMediaPlayer = null;
	/**
	 * Assigned in play before a player exists, so stop only reaches hideNotification once this is
	 * set.
	 */
	private NotificationManager mNM;
	
    public static final String ACTION_IS_PLAYING = "br.com.velreto.action.IS_PLAYING";
    public static final String ACTION_PLAY       = "br.com.velreto.action.PLAY";
    public static final String ACTION_STOP       = "br.com.velreto.action.STOP";
    public static final String ACTION_CHANGE_TO_LO = "br.com.velreto.action.CHANGE_TO_LO";
    public static final String ACTION_CHANGE_TO_HI = "br.com.velreto.action.CHANGE_TO_HI";
    public static final String ACTION_START_LOADING = "br.com.velreto.action.START_LOADING";
    public static final String ACTION_STOP_LOADING = "br.com.velreto.action.STOP_LOADING";
    public static final String ACTION_ERROR = "br.com.velreto.action.ACTION_ERROR";
    
    private static final int NOTIFICATION_ID = 1;

    public static final String ACTION_TO_SERVICE = "com.sprc.sample.broadcast.action.TO_SERVICE";
    public static final String ACTION_FROM_SERVICE = "com.sprc.sample.broadcast.action.FROM_SERVICE";

    public static final String ACTION_START2 = "com.sprc.sample.broadcast.action.START";
    public static final String ACTION_STOP2 = "com.sprc.sample.broadcast.action.STOP";
    public static boolean with_connection = false;
    /**
     * The two qualities differ only by port. url starts at low quality and is replaced by the
     * change actions, so ACTION_PLAY replays whichever quality was chosen last.
     */
    public String url_lo = stationUrl(8004);
    public String url_hi = stationUrl(8002);
    public String url    = url_lo;
    @Override
    public void onCreate() {

    }

    @Override
    public IBinder onBind(Intent intent) {
       return null;
    }
    
    @SuppressWarnings("deprecation")
	private void showNotification(){	
    	

    	Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    	
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		builder.setContentIntent(contentIntent)
			.setSmallIcon(R.drawable.notification)
			.setTicker("ONDA SONORA - AO VIVO E 24H")
		   	.setWhen(System.currentTimeMillis())
		   	.setContentTitle("ONDA SONORA")
		   	.setContentText("AO VIVO E 24H");
		
		Notification myNotification = builder.getNotification();
		// The user cannot swipe the notification away, so only cancel removes it.
		myNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		mNM.notify(NOTIFICATION, myNotification);
	}
 
   /**
    * Sent with the ALLOW permission, so only receivers holding it get the message; the activity
    * compares the data extra to the ACTION_ constants.
    */
   void sendToActivity(CharSequence msg) {
        Log.d("BroadcastService", "Sending message to activity: " + msg);
        Intent intent = new Intent(ACTION_FROM_SERVICE);
        // Add data
        intent.putExtra("data", msg);
        sendBroadcast(intent, Manifest.permission.ALLOW);
    }
   
    /**
     * True only when a network is active and a request to a fixed web address answers HTTP 200
     * within the two-second connect timeout; any exception yields false.
     */
    public boolean isConnected(){
    	boolean connected = false;
          try {
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                  URL url = new URL("http://www.google.com/");
                  HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
                  urlc.setRequestProperty("Connection", "close");
                  urlc.setConnectTimeout(2000);
                  urlc.connect();
                 if(urlc.getResponseCode() == 200){
                        connected = true;
                  }else{
                        Log.d("NO INTERNET", "NO INTERNET");
                  }
                  urlc.disconnect();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
            return connected;

    }  
    
    /**
     * The station's stream on the given port. The system property radiolayback.station names the
     * station's host; by default the one below.
     */
    static String stationUrl(int port) {
        return "http://" + System.getProperty("radiolayback.station", "203.0.113.10") + ":" + port;
    }

    /**
     * Each call opens a new retriever on the low-quality stream and reads its StreamTitle
     * metadata. Any failure, including a missing tag, returns the empty string, and the retriever
     * is released before returning.
     */
    public static String getStreamTitle()
    {
    	String title = "";
    	String url = stationUrl(8004);
        FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
		try
		{
			mmr.setDataSource(url);
			title = new String(mmr.extractMetadata("StreamTitle").getBytes(), "UTF-8");
							
		} catch (UnsupportedEncodingException e) {   
			e.printStackTrace();
		}
		catch (Exception e)
		{
			
		}
    	mmr.release();          
        return title;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       // Switching stops and releases the current player before playing the new URL, so two
       // streams never overlap. A sticky restart brings a null intent, which asks for nothing.
       if (intent == null || intent.getAction() == null)
           return super.onStartCommand(intent, flags, startId);
       // The actions are tested separately, but each intent carries one action, so at most one
       // branch runs.
       if (intent.getAction().equals(ACTION_CHANGE_TO_HI)) {    
           stop();     
           url = url_hi;
           play();
       }
       if (intent.getAction().equals(ACTION_CHANGE_TO_LO)) {
           stop();     
           url = url_lo;
           play();
       	}

       if (intent.getAction().equals(ACTION_PLAY)) {
           stop();
           play();
       }

       if (intent.getAction().equals(ACTION_STOP)) {
           stop();
           // Tells the activity to hide its loading views, because onPrepared never fires for a
           // stopped player.
           sendToActivity(ACTION_STOP_LOADING);
       }

       return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each call builds a new player, so callers stop first; otherwise the old player would keep
     * playing unreferenced. Both failure paths stop, warn, hide the notification and broadcast
     * ACTION_ERROR.
     */
    public void play(){
        mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        showNotification();
    	
    	mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stop();
				Toast.makeText(getApplicationContext(), "Desculpe, estamos sem conex\u00e3o.", Toast.LENGTH_LONG).show();
				hideNotification();
				
				sendToActivity(ACTION_ERROR);
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// a completion listener.
				return true;
			}
		});
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
  			mMediaPlayer.setDataSource(url);
  			mMediaPlayer.setOnPreparedListener(this);
  			mMediaPlayer.prepareAsync();  // prepare async to not block main thread
  		} catch (IOException e) {
  			stop();
  			Toast.makeText(getApplicationContext(), "Desculpe, estamos sem conex\u00e3o.", Toast.LENGTH_LONG).show();
  			hideNotification();
  			sendToActivity(ACTION_ERROR);
  			e.printStackTrace();
  		}
    }
    
    /**
     * A player that is still preparing is not playing, so it skips stop but is still released.
     * With no player the call does nothing.
     */
    public void stop(){
    	if(mMediaPlayer != null){
    		if(mMediaPlayer.isPlaying())
        		mMediaPlayer.stop();
        	mMediaPlayer.release();
	        mMediaPlayer = null;
	        hideNotification();
    	}
    }
	
    private void hideNotification(){
    	mNM.cancel(NOTIFICATION);
    }
    
	/**
	 * Runs when prepareAsync completes: it starts the audio and lets the activity drop its loading
	 * views.
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
		sendToActivity(ACTION_STOP_LOADING);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		stop();
		return super.onUnbind(intent);
	}	

    /**
     * Cancels all the app's notifications, including the activity's, before releasing the player.
     */
    @Override
    public void onDestroy() {
    	NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		stop();
        super.onDestroy();
        
    }

   
}
