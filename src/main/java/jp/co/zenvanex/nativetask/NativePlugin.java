/*
 * Static helpers that Unity calls through UnityPlayer.currentActivity to read the auto-rotate
 * setting, copy text to the clipboard, list MAC addresses and take or release audio focus. The MAC
 * methods share one StringBuilder that is cleared on each use, so GetMacAddress builds its whole
 * map before clearing the builder for its own output. Audio focus state lives in a static flag and
 * listener shared by the request and release calls.
 */
package jp.co.zenvanex.nativetask;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** ネイティブプラグイン処理を記述的にまとめた */
public class NativePlugin {
	
	/** 複数回使うものはInstanceを持っておく */
	private static StringBuilder mStringBuilder = new StringBuilder();
	
	/** 音声フォーカスを取得中かどうか */
	private static boolean st_bAudioFocus = false;	

	/** 取得と開放で同じリスナーを使う必要がある */
	private static final OnAudioFocusChangeListener st_audioFocusListener = new OnAudioFocusChangeListener() {
		// Focus changes are ignored, so losing focus to another app does not clear st_bAudioFocus.
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

	
	/** スマートフォンの自動回転が有効かどうかを取得する.
	 * @return 有効:1, 無効:0 */
	public static int GetAccelerometerRotation(){
		
		Activity activity = UnityPlayer.currentActivity;
		int nResult = 0;
		try{
			// A missing setting throws, and the catch leaves the result at 0 (disabled).
			nResult = Settings.System.getInt( activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		}catch(Exception e){}
		return nResult;
	}

	
	/** Unityの文字列をクリップボードにコピーする */
	public static void SetStringToClipboard( final String copyText )
	{	
	    final Activity activity = UnityPlayer.currentActivity;
	    // The copy is posted to the UI thread, so this method returns before the clipboard
	    // changes.
	    activity.runOnUiThread(new Runnable() {
	        public void run() {
	            // API 11 and later use the content ClipboardManager with ClipData; older devices
	            // fall back to the text-only android.text.ClipboardManager.
	            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE); 
					//クリップデータ作成
					ClipData clip = ClipData.newPlainText("simple text",copyText);
					//クリップボードにセット
					clipboard.setPrimaryClip(clip);
	            } else {
					android.text.ClipboardManager clipboard= (android.text.ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					//--- 上記で取得したクリップボードに対して処理を行う
	            	clipboard.setText(copyText);
				}
	        }
	    });
	}
	
	/** MACアドレスを取得する */
	public static String GetMacAddress()
	{
		// インターフェイス毎マップを取得
		Map<String, String> map = getMacAddress();
		// Null means enumerating interfaces failed.
		if (map == null) {
			return null;
		}

		// StringBuilderにデバイスごと、Mac Addressをmap
		mStringBuilder.setLength( 0 );

		Set<Map.Entry<String, String>> entries = map.entrySet();
		for( Map.Entry<String, String> entry : entries ) {
			// HashMap order is unspecified, and an interface with no hardware address prints as
			// "mac:null".
			mStringBuilder.append( "intf name:" + entry.getKey() );
			mStringBuilder.append( ", mac:" + entry.getValue() );
			mStringBuilder.append( "\n" );
		}
		return mStringBuilder.toString();
	}
	
	public static String GetMacAddressByName( String name )
	{
		String strMacAddress = null;
		try {

			// Returns null for an unknown name, an interface without a hardware address, or any
			// exception.
			NetworkInterface nif = NetworkInterface.getByName(name);

			if (nif == null) {
				return null;
			}

			byte[] mac = nif.getHardwareAddress();
			if (mac == null) {
				return null;
			}

			strMacAddress = getMacString(mac);
		} catch(Exception ex) {
			return null;
		}
		return strMacAddress;
	}
		
	/** 音声フォーカスをリクエストする */
	public static void RequestAudioFocus(){
		// The flag keeps repeated calls from stacking requests on the same listener.
		if( !st_bAudioFocus ){
			AudioManager audio = (AudioManager)UnityPlayer.currentActivity.getSystemService( Context.AUDIO_SERVICE );
			audio.requestAudioFocus(st_audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			st_bAudioFocus = true;
		}
	}
	
	/** 音声フォーカスを開放する */
	public static void AbandonAudioFocus(){	
		if( st_bAudioFocus ){
			AudioManager audio =(AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
			audio.abandonAudioFocus(st_audioFocusListener);
		}
		// Cleared even when focus was not held, so the next request always proceeds.
		st_bAudioFocus = false;
	}
	
	/** インターフェイス名ごとのMACアドレスを取得 */
	public static Map<String, String> getMacAddress()
	{
		Map<String, String> map = new HashMap<String, String>();

		try{

			// ループにより ネットワークインターフェイスをコレクション化
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

			for (NetworkInterface nif : all) {

				String name = nif.getName();
				if (name == null) {
					continue;
				}

				byte[] mac = nif.getHardwareAddress();
				if (mac == null) {
					map.put(name, null);
				}
				else {
					String strMacAddress = getMacString(mac);
					map.put(name, strMacAddress);
				}
			}
		} catch(Exception ex){
			// Any failure discards entries already collected.
			map = null;
		}
		return map; 
	}

	private static String getMacString( byte[] mac )
	{
		// 区切りなしの16進文字列を作成
		mStringBuilder.setLength(0);

		for( int idx=0; idx < mac.length; idx++ ) {
			// Each byte becomes two lowercase hex digits, negative bytes included, so {0x0A,
			// (byte)0xFF} gives "0aff" and a six-byte address gives 12 characters.
			mStringBuilder.append( String.format( "%02x", mac[ idx ] ) );
		}
		return mStringBuilder.toString();
	}
}
