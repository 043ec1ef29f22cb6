/*
 * Holds the SDK settings, including a table that maps logical product names to store product IDs,
 * and can build them from a JSON string. fromJson reads AppKey, CallbackId, the optional
 * productIDMap object and InitialScale, and returns null if parsing fails. Lookups through
 * getProductKeyOrOriginalKey fall back to the name itself when no ID is mapped.
 */
package com.alrano.android.mgsdk;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MgSdkConfig
{
	public String AppKey="";
	public String Spread="";
	public String Quit="";
	public String Table="";
	public String Banner="";	
	public String MSAppID="";
	public String MSBanner_L="";
	public String MSBannerSpread="";
	public String CallbackId="";
	
	protected HashMap<String,String> productIDMap=new HashMap<String,String>();
	
	public float initialScale=1f;
	/**
	 * Returns the mapped ID, or the key itself when the mapping is missing or empty; for example,
	 * with "gold" mapped to "p1", "gold" gives "p1" and "silver" gives "silver".
	 */
	public String getProductKeyOrOriginalKey(String key)
	{
		String productID=productIDMap.get(key);
		if (productID==null||productID.isEmpty())
		{
			return key;
		}
		return productID;		
	}
	/**
	 * Each name may be added only once; a second add throws rather than overwriting the existing
	 * ID.
	 */
	public void addProductKey(String name,String productId)
	{
		if(productIDMap.containsKey(name))
		{
			throw new RuntimeException("Product key is exist:"+name);		
		}
		productIDMap.put(name, productId);
	
	}
	public static MgSdkConfig fromJson(String json)
	{
		try {
			JSONObject jsonObject=new JSONObject(json);
			// getString throws when AppKey is absent, which sends control to the catch and makes
			// the method return null.
			String AppKey=jsonObject.getString("AppKey");
			String CallbackId=jsonObject.optString("CallbackId");
			
			MgSdkConfig mgSdkConfig=new MgSdkConfig();
			mgSdkConfig.AppKey=AppKey;
			mgSdkConfig.CallbackId=CallbackId;
						
			JSONObject productIDMapJsonObject =jsonObject.optJSONObject("productIDMap");
			if(productIDMapJsonObject!=null)
			{
				Iterator<String> iterator=productIDMapJsonObject.keys();
				while(iterator.hasNext())
				{
					String key=iterator.next();
					// Every value must be readable as a string, or the whole parse fails and null
					// is returned.
					String value=productIDMapJsonObject.getString(key);
				
					mgSdkConfig.addProductKey(key, value);	
				
				}
			}
			// optDouble yields NaN when InitialScale is missing or not numeric, and the cast keeps
			// NaN, so the next line replaces it with a scale of 1.
			mgSdkConfig.initialScale=(float)jsonObject.optDouble("InitialScale");
			mgSdkConfig.initialScale=Double.isNaN(mgSdkConfig.initialScale)?1:mgSdkConfig.initialScale;
			
			return mgSdkConfig;
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
