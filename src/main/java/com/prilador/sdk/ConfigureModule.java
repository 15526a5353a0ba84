/*
 * Holds the SDK configuration as a static JSONObject. fetchConfig loads it from
 * files/Uniplay/config.cfg, adds defaults when it lacks "res", and re-downloads it at most once
 * per day. getConfig turns slot and key pairs into Integer, Boolean or String values. AppInfo.init
 * must run first, since both methods build the file path from AppInfo.filesDir.
 */
package com.prilador.sdk;

import android.content.Context;

import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.utils.AdPrefs;
import com.prilador.sdk.utils.BuildUrl;
import com.prilador.sdk.utils.SDKLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureModule {
	 private static String configFileName ="config.cfg";
	 private static  JSONObject config;
	 
	
	public static void fetchConfig(final Context context,String appId) { 
		try {
			String path = AppInfo.filesDir+"/Uniplay/"+configFileName;
			File f = new File(path);	
			// A file that does not parse leaves an empty config, which then receives the defaults
			// below.
			if(f.exists()){
				config = new JSONObject(DeviceInfo.readFile(f)); 
				
			}else{
				config = new JSONObject();
			}
		} catch ( JSONException e) {
			e.printStackTrace();
			config = new JSONObject();
		}
		try{
			// Default configuration until one has been fetched
			if(!config.has("res")){
				JSONObject slots =  new JSONObject();
				slots.put("enablelbs",1);
				slots.put("ext", "none");
				slots.put("c", "acme");
				JSONObject banner =  new JSONObject();
				banner.put("intervaltime", 20);
				banner.put("adswitch", 1);
				slots.put("banner",banner);
				
				JSONObject interst =  new JSONObject();
				interst.put("adswitch", 1);
				slots.put("interst",interst);
				
				JSONObject splash =  new JSONObject();
				splash.put("adswitch", 1);
				slots.put("splash",splash);

				config.put("slots", slots);
				config.put("res", 0);
			}
			 
		}catch(Exception e){
			e.printStackTrace();
		}
		// Compares the stored day with DeviceInfo.getDay. updateConfigDay runs only after a
		// response parses, so a failed download is retried on the next call.
		if(AdPrefs.getInstance(context).getConfigDay()!=DeviceInfo.getDay()

				){
			String pkgName =context.getPackageName();
			// The channel and ext values come from the config just loaded or defaulted.
			String url =BuildUrl.build(getConfig("","c").toString(),appId,pkgName,getConfig("","ext").toString());
			SDKLog.log("ConfigUrl",url);
			
			
			HttpUtil.get(url, 0, new ClickParser(), new TaskEntity.TaskCallback() {
		
				@Override
				public void onTaskSuccess(Object result) {
					TaskEntity entity = (TaskEntity) result;
					try{
						String json = (String)entity.result;
						// The in-memory config is replaced before it is written to disk, so later
						// getConfig calls see the new values even if the write fails.
						config = new JSONObject(json);
						String path = AppInfo.filesDir+"/Uniplay/"+configFileName;
						File f = new File(path);	
						f.getParentFile().mkdirs();
						DeviceInfo.writeFile(f, json);
						AdPrefs.getInstance(context).updateConfigDay();
					}catch( JSONException e){}
				}
				
				@Override
				public void onTaskFailed(Object result) {
				}
			});
		}
	}
  
	/**
	 * Loads the file lazily if fetchConfig has not run. With no config at all it returns the
	 * hardcoded defaults. Any slot other than banner, interst or splash reads the top-level keys
	 * of "slots". A missing key, a missing slot or any other error returns "", so callers that
	 * cast the result can throw; AdView.init catches this. For example, banner adswitch stored as
	 * 1 returns Boolean true.
	 */
	public static Object getConfig(String slot,String key){
		Object value =	"";
		try {
			if(config==null){
				String path = AppInfo.filesDir+"/Uniplay/"+configFileName;
				File f = new File(path);	
				if(f.exists()){
					config = new JSONObject(DeviceInfo.readFile(f)); 
				}
			}
			if(config==null){
				if(slot.equals("banner")){
					if(key.equals("intervaltime")){ return 20;}
					if(key.equals("adswitch")){return true;}
				 }
				else if(slot.equals("interst")){
					if(key.equals("adswitch")){return true;}
				}
				else if(slot.equals("splash")){
					if(key.equals("adswitch")){return true;}
				}else{
					if(key.equals("enablelbs")){return true;}
					if(key.equals("ext")){return "none";}
					if(key.equals("c")){return "acme";}
				}
			}
			JSONObject slots=config.getJSONObject("slots");
			if(slot.equals("banner")){
				if(key.equals("intervaltime")){
					value = slots.getJSONObject("banner").getInt("intervaltime");
				}else if(key.equals("adswitch")){
					value = slots.getJSONObject("banner").getInt("adswitch")==1?true:false;
				}
			 }
			else if(slot.equals("interst")){
				if(key.equals("adswitch")){
					value = slots.getJSONObject("interst").getInt("adswitch")==1?true:false;
				}
			}
			else if(slot.equals("splash")){
				if(key.equals("adswitch")){
					value = slots.getJSONObject("splash").getInt("adswitch")==1?true:false;
				}
			}
			else{
				if(key.equals("enablelbs")){
					value = slots.getInt("enablelbs")==1?true:false;
				}else if(key.equals("ext")){
					value = slots.getString("ext");
				}else if(key.equals("c")){
					value = slots.getString("c");
				}
			}
		} catch ( Exception e) { }
		return value;
	}

}
