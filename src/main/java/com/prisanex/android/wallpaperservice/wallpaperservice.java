package com.prisanex.android.wallpaperservice;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.admob.android.ads.AdManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class wallpaperservice extends Activity {

	private Button saveBt, leftBt, rightBt, closeBt;
	private ProgressBar progressBar;
	private Bitmap bitmap;
	private ImageView picView;
	/**
	 * A picture URL is this base, then a number from 1 to picCount, then ".jpg".
	 */
	public static String randomUrl ="http://wallpaper-host.example/images/";
	public static int picCount = 1000;

	/**
	 * Shared by all loader threads; the previous/next buttons step from the number shown last.
	 */
	public static int currentNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		saveBt = (Button) findViewById(R.id.save_btn);
		leftBt = (Button) findViewById(R.id.left_btn);
		rightBt = (Button) findViewById(R.id.right_btn);
		closeBt = (Button) findViewById(R.id.close_btn);
		picView = (ImageView)findViewById(R.id.showpic_view);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);

		init();

		// Returning false lets the button's default touch handling go on. DOWN starts the work and
		// UP disables the button until a handler enables it again; a step's DOWN also disables the
		// other buttons, so no second load or a save runs while the picture is replaced.
		saveBt.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.save_bt01);
					progressBar.setVisibility(View.VISIBLE);
					new SavePicThread().start();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.save_bt);
					saveBt.setEnabled(false);
				}
				return false;
			}
		});

		closeBt.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.close_bt01);
					finish();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.close_bt);
				}
				return false;
			}
		});

		leftBt.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.left_bt01);
					rightBt.setEnabled(false);
					saveBt.setEnabled(false);
					picView.setImageBitmap(null);
					progressBar.setVisibility(View.VISIBLE);
					new ShowPrePicThread().start();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.left_bt);
					leftBt.setEnabled(false);
				}
				return false;
			}
		});

		rightBt.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.right_bt01);
					leftBt.setEnabled(false);
					saveBt.setEnabled(false);
					picView.setImageBitmap(null);
					progressBar.setVisibility(View.VISIBLE);
					new ShowNextPicThread().start();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.right_bt);
					rightBt.setEnabled(false);
				}
				return false;
			}
		});

		AdManager.setTestDevices( new String[] {                 
				"emulator",     // Android emulator            
		} );
	}

	private void init() {
		picView.setImageBitmap(null);
		progressBar.setVisibility(View.VISIBLE);
		// The buttons stay off until the first picture has arrived, so there is a bitmap to write
		// and no step races this load.
		saveBt.setEnabled(false);
		leftBt.setEnabled(false);
		rightBt.setEnabled(false);
		new ShowPicThread().start();
	}

	private static Bitmap getRandomBit(int tries) {

		// Picks a number from 1 to picCount inclusive; with picCount 1000, a random value of
		// 0.4567 gives 457.
		int num =(int)( Math.random()*picCount+1);
		currentNum = num;
		String picUrl = randomUrl+String.valueOf(num)+".jpg";
		Bitmap bitmapTemp = returnBitMap(picUrl);
		// retry with another random picture until one loads or the tries run out
		if(bitmapTemp==null){
			// After the last try it steps on from the last number, so this returns null only when
			// no number has a picture.
			bitmapTemp = tries>1 ? getRandomBit(tries-1) : getNextBit(picCount);
		}
		return bitmapTemp;
	}

	private static Bitmap getPreviousBit(int tries) {
		// Steps backwards and wraps from 1 round to picCount.
		currentNum --;
		if(currentNum<1){
			currentNum = picCount;
		}
		String picUrlStr = randomUrl + String.valueOf(currentNum)+".jpg";
		Bitmap bitmapTemp = returnBitMap(picUrlStr);
		if(bitmapTemp==null && tries>1){
			// A failed load keeps stepping backwards, so numbers with no picture are skipped, for
			// the given number of tries; picCount of them is a whole round.
			bitmapTemp = getPreviousBit(tries-1);
		}
		return bitmapTemp;
	}
	private static Bitmap getNextBit(int tries){
		// Steps forwards and wraps from picCount round to 1.
		currentNum ++;
		if(currentNum>picCount){
			currentNum = 1;
		}
		String picUrlStr = randomUrl + String.valueOf(currentNum)+".jpg";
		Bitmap bitmapTemp = returnBitMap(picUrlStr);
		if(bitmapTemp==null && tries>1){
			// A failed load keeps stepping forwards, so numbers with no picture are skipped, for
			// the given number of tries; picCount of them is a whole round.
			bitmapTemp = getNextBit(tries-1);
		}
		return bitmapTemp;
	}

	/**
	 * Returns null when the connection, the download or the decode fails; callers take null to
	 * mean "try another number".
	 */
	private static Bitmap returnBitMap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
			.openConnection();
			conn.setDoInput(true);
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Created on the UI thread, so worker threads report here before any view is touched. Case 0
	 * shows the new bitmap and case 1, where no picture loaded, only re-enables the step buttons:
	 * Save stays off, as there is no bitmap to write.
	 */
	Handler picHandlerMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				progressBar.setVisibility(View.GONE);
				picView.setImageBitmap(bitmap);
				leftBt.setEnabled(true);
				rightBt.setEnabled(true);
				saveBt.setEnabled(true);
				break;
			case 1:
				leftBt.setEnabled(true);
				rightBt.setEnabled(true);
				saveBt.setEnabled(false);
				break;
			}
			super.handleMessage(msg);
		}
	};
	Handler savePicHandlerMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				progressBar.setVisibility(View.GONE);
				Toast.makeText(wallpaperservice.this ,"Save success!Dir:sdcard/myImg!",Toast.LENGTH_LONG).show();
				saveBt.setEnabled(true);
				break;
			case 1:
				Toast.makeText(wallpaperservice.this ,"Save failed.",Toast.LENGTH_LONG).show();
				saveBt.setEnabled(true);
				break;
			}
			super.handleMessage(msg);
		}
	};

	class ShowPicThread extends Thread{
		@Override
		public void run() {
			// The bitmap field is written off the UI thread and read by the handler after the
			// message.
			bitmap = getRandomBit(picCount);
			Message msg = new Message();
			if(bitmap!=null){
				msg.what = 0;
				picHandlerMessageHandler.sendMessage(msg);
			}else{
				msg.what = 1;
				picHandlerMessageHandler.sendMessage(msg);
			}
		}
	}
	class ShowPrePicThread extends Thread{
		@Override
		public void run() {
			bitmap = getPreviousBit(picCount);
			Message msg = new Message();
			if(bitmap!=null){
				msg.what = 0;
				picHandlerMessageHandler.sendMessage(msg);
			}else{
				msg.what = 1;
				picHandlerMessageHandler.sendMessage(msg);
			}
		}
	}
	class ShowNextPicThread extends Thread{
		@Override
		public void run() {
			bitmap = getNextBit(picCount);
			Message msg = new Message();
			if(bitmap!=null){
				msg.what = 0;
				picHandlerMessageHandler.sendMessage(msg);
			}else{
				msg.what = 1;
				picHandlerMessageHandler.sendMessage(msg);
			}
		}
	}
	class SavePicThread extends Thread{
		@Override
		public void run() {
			Message msg = new Message();
			try {
				saveMyBitmap(getDateStr(), bitmap);
				msg.what = 0;
				savePicHandlerMessageHandler.sendMessage(msg);
			} catch (IOException e) {
				e.printStackTrace();
				msg.what = 1;
				savePicHandlerMessageHandler.sendMessage(msg);
			}
		}
	}
	/**
	 * The file name comes from the current time, so two saves in the same second share a name.
	 */
	private String getDateStr(){
		GregorianCalendar cal = new GregorianCalendar();

		Date date = cal.getTime();
		SimpleDateFormat sdf = new   SimpleDateFormat("yyyyMMddHHmmss");
		String dateStr = sdf.format(date);
		return dateStr;
	}


	private void saveMyBitmap(String bitName, Bitmap bitmap) throws IOException {

		File dirFile = new File("/sdcard/myImg/");
		if(!dirFile.exists()){              //如果不存在，那就建立这个文件夹
			dirFile.mkdir();
		}
		File f = new File("/sdcard/myImg/" + bitName +".jpg");
		// Leaves an existing file in place; the stream below then overwrites it.
		f.createNewFile();
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
		// Quality 100 is the highest JPEG setting.
		if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) {
			throw new IOException("JPEG write failed: " + f);
		}
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
}
