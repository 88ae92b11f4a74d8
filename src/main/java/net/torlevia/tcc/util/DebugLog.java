/*
 * Each method returns at once unless the private enabled flag is true, which it is not by default.
 * Otherwise it forwards to the matching android.util.Log call and prints the stack trace of any
 * exception that call throws rather than passing it on.
 */
package net.torlevia.tcc.util;

import android.util.Log;

public class DebugLog {

	private static boolean enabled;
	
	public static void logDebug(String TAG,String message){
		if(!enabled) return;
		try{
			Log.d(TAG,message);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void logError(String TAG,String message){
		if(!enabled) return;
		try{
			Log.e(TAG,message);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void logErrorException(String TAG,String message,Exception ex){
		if(!enabled) return;
		try{
			Log.e(TAG,message,ex);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void logErrorThrowable(String TAG,String message,Throwable th){
		if(!enabled) return;
		try{
			Log.e(TAG,message,th);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void logInfo(String TAG,String message){
		if(!enabled) return;
		try{
			Log.i(TAG,message);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
