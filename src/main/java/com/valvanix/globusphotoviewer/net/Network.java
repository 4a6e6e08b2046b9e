/*
 * Answers connectivity questions and switches Wi-Fi through the WifiManager and
 * ConnectivityManager that it obtains from the held Context.
 */
package com.valvanix.globusphotoviewer.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public class Network {
	private Context context;

	public Network(Context context){
		this.context = context;
	}
	
	/**
	 * Wi-Fi counts as on only when some configured network has status CURRENT; a null manager or a
	 * null configured list gives false.
	 */
	public boolean isWiFiOn(){
	    boolean isWifiConn = false;
	    
	    WifiManager wifi = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
	    if (wifi == null){
	    	return false;
	    }
	    List<WifiConfiguration> config = wifi.getConfiguredNetworks();
	    if(config!=null){
	    	for(int i=0; i<config.size(); i++){
	    		if(config.get(i).status == WifiConfiguration.Status.CURRENT){
	    			isWifiConn = true;
	    			break;
	    		}
	    	}
	    }
	    
	    return isWifiConn;
	}
	
	public void setWiFi(boolean enable){
		WifiManager wifi = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
		if(wifi!=null){
			wifi.setWifiEnabled(enable);
		}
	}
	
	public boolean isNetworkOn(){
		boolean connected = false;
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when no network is active, and the null check turns
	    // that into false.
	    NetworkInfo  activeNetwork = conMgr.getActiveNetworkInfo();
	    if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED){
	        connected = true;
	    }
	    return connected;
	}

	/**
	 * Any connected active network counts as mobile data whenever isWiFiOn reports false, so the
	 * result rests on the configured-network check and not on the active network's type.
	 */
	public boolean is3GOn(){
		boolean connected = false;
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
	    NetworkInfo  activeNetwork = conMgr.getActiveNetworkInfo();
	    if(activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED && !isWiFiOn()){
	    	connected = true;
	    }
	    return connected;
	}
	
	/**
	 * If Wi-Fi is not connected, it is switched on and the calling thread is then blocked for 1500
	 * ms. An interrupt only prints the stack trace and ends the wait early.
	 */
	public void checkAndSetNetworkState(){
		if(!isWiFiOn()){
			setWiFi(true);
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}    
	    }
	}
}
