/*
 * Drives a streaming radio player's screen. Its buttons send action intents to MediaPlayerService,
 * which plays the stream and broadcasts loading and error states back to a receiver registered in
 * onCreate. A handler polls every one to eight seconds. While music plays it pulls the current
 * artist and song from the stream metadata; when neither wifi nor mobile is connected it stops
 * playback or clears the display. A seek bar sets the music volume and is moved by touch or the
 * volume keys, and an ongoing notification is posted while playing and cancelled on stop or
 * destroy.
 */
package br.com.velreto.radiolayback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends ActionBarActivity 
{

	private ProgressBar progressLoading;
	private TextView txtLoading;
	private ImageView bgLoading;
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Set only by showNotification, so the poll uses a non-null value to tell that playback was
	 * started at least once before it cancels notifications.
	 */
	private NotificationManager notificationManager;
	private Notification myNotification;
	
	private SeekBar seek;
	private AudioManager audioManager = null;
	
	private ImageButton btn_play;
	private ImageButton btn_pause;
	private ImageButton btn_hi;
	private ImageButton btn_lo;
	
	private ScrollingTextView artist_text_view;
	private ScrollingTextView song_text_view;

	/**
	 * One intent is reused for every command; each click sets its action just before startService,
	 * so the service sees whichever action was set last.
	 */
	private Intent intent;
	private Handler pollHandler;
	Message m;
	ProgressDialog progress;
		
	/**
	 * Called when playback starts or quality changes, and also when the service broadcasts
	 * START_LOADING.
	 */
	private void startLoading(){
		progressLoading.setVisibility(View.VISIBLE);
		txtLoading.setVisibility(View.VISIBLE);
		bgLoading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reached only through the receiver, when the service broadcasts STOP_LOADING after the player
	 * is prepared or after a stop.
	 */
	private void stopLoading(){
		progressLoading.setVisibility(View.INVISIBLE);
		txtLoading.setVisibility(View.INVISIBLE);
		bgLoading.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Broadcasts are delivered on the main thread, so onReceive cannot run before onCreate has
		// finished assigning the view fields it touches.
		IntentFilter myFilter = new IntentFilter(MediaPlayerService.ACTION_FROM_SERVICE);

		registerReceiver(mReceiver, myFilter);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_main);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);

		progressLoading = (ProgressBar) findViewById(R.id.progressLoading);
		txtLoading = (TextView) findViewById(R.id.txtLoading);
		bgLoading = (ImageView) findViewById(R.id.bgLoading);
		
		progressLoading.setVisibility(View.INVISIBLE);
		txtLoading.setVisibility(View.INVISIBLE);
		bgLoading.setVisibility(View.INVISIBLE);
		
		seek = (SeekBar)findViewById(R.id.seekBar);
		// initControls attaches the volume listener here, so every setProgress call below already
		// changes the device's music volume.
		initControls();
		
		intent = new Intent(getApplicationContext(), MediaPlayerService.class);

		Typeface type_opensans = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-CondBold.ttf"); // change fonts
		Typeface type_benchnine = Typeface.createFromAsset(getAssets(), "fonts/BenchNine-Bold.ttf"); // change fonts
		artist_text_view = ( ScrollingTextView) findViewById(R.id.artist_name);
		artist_text_view.setTypeface(type_opensans);
		song_text_view = ( ScrollingTextView) findViewById(R.id.song_name);
		song_text_view.setTypeface(type_benchnine);
		
		btn_pause = (ImageButton) findViewById(R.id.btn_pause);
		btn_pause.setVisibility(View.INVISIBLE);
		btn_play = (ImageButton) findViewById(R.id.btn_play);
	    
		btn_play.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Loading views and the pause button are shown before the stream is ready; a later
				// STOP_LOADING hides the loading views, and ACTION_ERROR reverts everything by
				// clicking pause.
				startLoading();
				intent.setAction(MediaPlayerService.ACTION_PLAY);
				startService(intent);
				
				interfacePlaying(true);
				
				showNotification();
			}
	    });

	    btn_pause.setOnClickListener(new View.OnClickListener()  {	
			@Override
			public void onClick(View v) {
				intent.setAction(MediaPlayerService.ACTION_STOP);
				startService(intent);
			
				interfacePlaying(false);
				onChangeDisplay(false);

				hideNotification();
			}
	    });

	    seek.setProgress(Color.rgb(0, 175, 233));
	    
	    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		seek.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	    seek.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	    // This last setProgress wins, and through the listener it sets the music volume to half
	    // the maximum; for example, a max of 15 gives 7 by integer division.
	    seek.setProgress(seek.getMax()/2);

	    btn_lo = (ImageButton) findViewById(R.id.btn_lo);
	    // Low quality starts disabled because the service begins on its low-quality URL; each
	    // quality click enables only the other button, so exactly one is enabled.
	    btn_lo.setEnabled(false);
	    btn_lo.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				startLoading();
				btn_lo.setEnabled(false);
				btn_hi.setEnabled(true);
				interfacePlaying(true);
				
				// The service stops the current stream and plays the other URL, while the display
				// returns to placeholders until the next poll reads fresh metadata.
				intent.setAction(MediaPlayerService.ACTION_CHANGE_TO_LO);
				startService(intent);
				onChangeDisplay(false);
				
				// Cancelling and reposting gives the notification a new timestamp for the switched
				// stream.
				hideNotification();
				showNotification();
			}
	    });
	    
	    btn_hi = (ImageButton) findViewById(R.id.btn_hi);
	    btn_hi.setOnClickListener(new View.OnClickListener()  {	
			@Override
			public void onClick(View v) {
				startLoading();
				btn_lo.setEnabled(true);
				btn_hi.setEnabled(false);
				interfacePlaying(true);
				intent.setAction(MediaPlayerService.ACTION_CHANGE_TO_HI);
				startService(intent);
				onChangeDisplay(false);
				
				hideNotification();
				showNotification();
			}
	       });
	    
	    pollHandler = new Handler();
	    
	    // Polls the connection state and refreshes the artist/song display
	    final Runnable poll = new Runnable() 
	    {
	        @Override
	        public void run()
	        {
	         
	           // The interval is 1000 ms while the artist field still holds its placeholder, so a
	           // title shows up soon after playback starts, and 8000 ms once a title is displayed.
	           int milli = 8000;
	           	  
	           if(artist_text_view.getText().toString().equals(getString(R.string.no_value_artist)))
	           	milli = 1000;        
	          // Network with music refreshes the titles. Music without network simulates a pause
	          // click and warns. Neither resets the placeholders and clears notifications. Network
	          // without music changes nothing.
	          if(checkWeb() && audioManager.isMusicActive())
	           {   	   
	        	   onChangeDisplay(true);
	           }else if(!checkWeb() && audioManager.isMusicActive()){
		           btn_pause.performClick();	           
	        	   Toast.makeText(getApplicationContext(), "Desculpe, estamos sem conex\u00e3o.", Toast.LENGTH_LONG).show();	           
	           }else if(!checkWeb() && !audioManager.isMusicActive()){	        	   
	        	   onChangeDisplay(false);       	   
	        	   if(notificationManager != null)
	        		   hideNotification();	           
	           }	        
	        	// The runnable reposts itself, so polling continues after each run until onDestroy.
	        	pollHandler.postDelayed(this,milli); 
	       }
	    };
	    
	    // The first poll runs one second after creation.
	    pollHandler.postDelayed( poll, 1000);
	}
	

	/**
	 * Keeps play and pause mutually exclusive: exactly one of them is visible and enabled.
	 */
	private void interfacePlaying(Boolean playing){
		if(playing){
			btn_play.setVisibility(View.INVISIBLE);
			btn_pause.setVisibility(View.VISIBLE);
			btn_pause.setEnabled(true);
			btn_play.setEnabled(false);			
		}else{
			btn_play.setVisibility(View.VISIBLE);
			btn_pause.setVisibility(View.INVISIBLE);	
			btn_pause.setEnabled(false);
			btn_play.setEnabled(true);
		}
	}
	
	/**
	 * Builds an ongoing, non-clearable notification whose tap reopens this activity, and stores it
	 * in the fields the poll checks.
	 */
	private void showNotification(){
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		Resources res = getResources();
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentIntent(contentIntent)
			.setSmallIcon(R.mipmap.ic_launcher)
			.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon))
			.setTicker("ONDA SONORA - AO VIVO E 24H")
		   	.setWhen(System.currentTimeMillis())
		   	.setContentTitle("ONDA SONORA")
		   	.setContentText("AO VIVO E 24H");
		myNotification = builder.getNotification();
		myNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		notificationManager.notify(NOTIFICATION_ID, myNotification);
	}
	
	/**
	 * Cancels every notification of the app, including the one the service posts under its own id.
	 */
	private void hideNotification(){
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	
	/**
	 * True when wifi or mobile is connected. It also returns true when the lookup throws, because
	 * the catch adds a Status entry to the map.
	 */
	private boolean checkWeb()
	{   
	    Map<String, String> networkDetails = getConnectionDetails();
	
	    if(!networkDetails.isEmpty())
	      return true;
	    else
	      return false;    
	}
	
	/**
	 * Checks wifi, then mobile. When both are connected, the mobile values overwrite Type, Sub
	 * type and State, and only mobile adds the roaming entry. An empty map means neither is
	 * connected.
	 */
	private Map<String, String> getConnectionDetails() {
		Map<String, String> networkDetails = new HashMap<String, String>();
	      try {
	        ConnectivityManager connectivityManager = 
	           (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	          NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	
	          if (networkInfo != null && networkInfo.isConnected()) {
	 	      networkDetails.put("Type", networkInfo.getTypeName());
	        networkDetails.put("Sub type", networkInfo.getSubtypeName());
	        networkDetails.put("State", networkInfo.getState().name());
	 	}
	 	
	 	networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	 	if (networkInfo != null && networkInfo.isConnected()) {
	 	networkDetails.put("Type", networkInfo.getTypeName());
 	networkDetails.put("Sub type", networkInfo.getSubtypeName());
 	networkDetails.put("State", networkInfo.getState().name());
 	if (networkInfo.isRoaming())
 	{
 		networkDetails.put("Roming", "YES");
 	}
 	else
 	{
 		networkDetails.put("Roming", "NO");
 	}
 	}	            
 	}
 	catch (Exception ex) {
 	networkDetails.put("Status", ex.getMessage());
 	}
 	return networkDetails;
 	}
	
	/**
	 * With true, it splits the stream title on " - ", so "ARTIST - SONG" shows ARTIST and SONG in
	 * upper case. An empty title or one without the separator throws on index 1 and leaves the
	 * text unchanged. With false, it shows the placeholder strings that the poll compares to pick
	 * its interval.
	 */
	public void onChangeDisplay(boolean isPlaying)
	{
	   if ( isPlaying )
	   {
		  // set textView in artist name then update display with this code
		  try
		  {
			  String artist_song[] = MediaPlayerService.getStreamTitle().split(" - "); 
			  String artist = artist_song[0].trim();
			  
			  String song   = artist_song[1].trim();
			  
			  artist_text_view.setText(artist.toUpperCase());
			  song_text_view.setText(song.toUpperCase());		  
		    
		  }
		  catch(Exception e)
		  {
		  }
	   }else{
		  artist_text_view.setText(R.string.no_value_artist);
		  song_text_view.setText(R.string.no_value_song);
	   
	   }
	}
		
	private void initControls()
	{
		try
		{		
			seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) 
				{
					// progress is used directly as the volume index, which fits because the bar's
					// max was set to the stream's max volume; flags 0 shows no system volume
					// panel.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		        }
		    });
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	//Control volume by key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume keys step the bar by one, the bar clamps to 0..max, and its listener applies the
		// volume. Returning true consumes the key, so the system does not change the volume a
		// second time.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			int index = seek.getProgress();
			seek.setProgress(index +1);
		}else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			int index = seek.getProgress();
			seek.setProgress(index -1);
		}
		else{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The service's sendToActivity puts an action name in the data extra. ACTION_ERROR
			// reverts the interface with a simulated pause click, which also sends STOP to the
			// service.
			if(intent.getCharSequenceExtra("data").equals(MediaPlayerService.ACTION_START_LOADING)){
				startLoading();
			}else if(intent.getCharSequenceExtra("data").equals(MediaPlayerService.ACTION_STOP_LOADING)){
				stopLoading();
			}else if(intent.getCharSequenceExtra("data").equals(MediaPlayerService.ACTION_ERROR)){
				btn_pause.performClick();
			}
		}
	};

	
	/**
	 * Opens the station's web page through a view intent, so the system picks the browser.
	 */
	public void openSiteLayback(View v){
		startActivity(new Intent("android.intent.action.VIEW",
                Uri.parse("http://www.radio-home.example")));
	}
    public void openComentar(View v){
    	startActivity(new Intent("android.intent.action.VIEW",
                Uri.parse("http://www.radio-fm.example/comentar.html")));
	}
	
    /**
     * Notifications are cleared and polling is stopped first, so no later run touches destroyed
     * views. The receiver is dropped next, and STOP releases the player before stopService ends
     * the service.
     */
    @Override
    protected void onDestroy() {
    	hideNotification();
    	pollHandler.removeCallbacksAndMessages(null);
    	unregisterReceiver(mReceiver);
    	
    	intent.setAction(MediaPlayerService.ACTION_STOP);
		startService(intent);
    	
    	stopService(intent);
        super.onDestroy();
        
    }
}
