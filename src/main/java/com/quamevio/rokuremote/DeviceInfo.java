/*
 * Collects identity and hardware strings for the phone running the app. The constructor blanks
 * most fields. ReadDeviceInfo fills them from Settings.Secure, the WifiManager connection info and
 * Build, and picks a deviceid. GetDeviceSummary formats the hardware fields into one line, so it
 * should be called after ReadDeviceInfo; before then, version and release print as null.
 */
package com.quamevio.rokuremote;

import android.content.ContentResolver;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class DeviceInfo {
	public String androidID;
	public String WIFIMacAddress;
	public int userid;
	public int eventid;
	public String brand;
	public String device;
	public String model;
	public String product;
	public String manufacturer;
	public String version;
	public String release;
	public String firstname;
	public String lastname;
	public double lat;
	public double lon;
	public String deviceid;

	/**
	 * androidID, WIFIMacAddress, version and release are not set here and stay null until
	 * ReadDeviceInfo runs.
	 */
	DeviceInfo()
	{
		DebugMsg("DeviceInfo - Initialize");
		userid=0;
		eventid=0;
		brand="";
		device="";
		model="";
		product="";
		manufacturer="";
		firstname="";
		lastname="";
		lat=0;
		lon=0;
		deviceid="";
	}
	
	public void ReadDeviceInfo(ContentResolver cr, WifiManager manager) {
		brand="";
		device="";
		model="";
		product="";
		manufacturer="";
		
		if (cr!=null) {
			androidID=Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID); 
		}
		else {
			androidID="Unknown AndroidID";
		}
		
		if (manager!=null) {
			WifiInfo wifiinfo = manager.getConnectionInfo();
			WIFIMacAddress=wifiinfo.getMacAddress();
		}
		else {
			WIFIMacAddress="Unknown";
		}
		
		// deviceid prefers the ANDROID_ID value and otherwise falls back to the MAC string. With a
		// null resolver, the placeholder "Unknown AndroidID" is non-empty, so it becomes deviceid
		// instead of the MAC.
		if (androidID!=null && androidID.length()>0) {
			deviceid=androidID;
		}
		else {
			deviceid=WIFIMacAddress;
		}
        
        Class<Build> build_class = Build.class ;
        Build a_build = new Build() ;
 
        // BRAND and MANUFACTURER are read through reflection. If a lookup throws, the stack trace
        // is printed and the remaining fields keep the empty string set above. brand can therefore
        // be filled while manufacturer stays empty.
        try {
        	brand = (String) build_class.getField("BRAND").get(a_build) ;
        	manufacturer = (String) build_class.getField("MANUFACTURER").get(a_build) ;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        model=Build.MODEL;
        device=Build.DEVICE;
        
        version=Build.VERSION.SDK;
        release=Build.VERSION.RELEASE;
	}
	
	public String GetDeviceSummary() {
		String s;
		s="Brand: "+brand+", Device: "+device+", Model: "+model+", Manufacturer: ";
		s=s+manufacturer+", Version: "+version+", Release: "+release+".";
		return s;
	}
	
	/**
	 * Writes the message to the log at error level under a fixed tag.
	 */
	public void DebugMsg(String s) {
		Log.e("FIRST_ONE_HERE:",s);
	}
}
