/*
 * Wraps a lazily created MgWebview and passes each call through to it. The first call that needs
 * the view runs initWebview, which builds it from the size, centre, scale and activity resolver
 * held at that moment. Those settings must therefore be in place beforehand. Callbacks from the
 * view come back through the IListener methods and are re-raised as the three public events. After
 * dispose, every public call and callback returns without acting, and no new view is created.
 */
package com.alrano.android.webview;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.webkit.ValueCallback;

import com.alrano.android.assi.ICurrentActivityResolver;
import com.alrano.event.EventHandler;
import com.alrano.util.android.AndroidUtil;

import org.json.JSONObject;

public class MgWebViewProxy implements MgWebview.IListener
{
	public EventHandler EVENT_URL_BEGIN_LOAD=new EventHandler();
	public EventHandler EVENT_URL_LOADED=new EventHandler();
	public EventHandler	EVENT_WINDOW_CLOSED=new EventHandler();
	
	protected int webViewWidth;
	protected int webViewHeight;
	
	public int initialHorizontalCenter=0;
	public int initialVerticalCenter=0;
	
	public float initialScaleX=1f;
	public float initialScaleY=1f;
	
	
	public MgWebview webview;
	ICurrentActivityResolver currentActivityResolver;	
	
	public MgWebViewProxy()
	{
		// Size used when no dimensions are passed in.
		webViewWidth=1024;
		webViewHeight=896;
	}
	
	public MgWebViewProxy(int webViewWidth,int webViewHeight)
	{
		this.webViewWidth=webViewWidth;
		this.webViewHeight=webViewHeight;
	}
	
	public void setCurrentActivityResolver(ICurrentActivityResolver currentActitiyResolver)
	{
		this.currentActivityResolver=currentActitiyResolver;
	}	
	
	public void executeJS(String js,ValueCallback<String> valueCallback)
	{
		if(isDisposed)
		{
			return;
		}
		initWebview();
		StringBuilder stringBuilder=new StringBuilder();
		// Wrapping the script in an immediately invoked function keeps its variables local and
		// lets it use a return statement, whose value reaches the callback.
		stringBuilder.append("(function(){").append(js).append("})();");
		webview.EvaluateJS(stringBuilder.toString(), valueCallback);
	}
	
	public String registerJsNativeCallBack(MgWebview.IJsNativeCallBack nativeCallBack)
	{
		if(isDisposed)
		{
			return null;
		}
		initWebview();
		return webview.registerJsNativeCallBack(nativeCallBack);
	}
	
	public static String genCodeJsNativeCallback(String nativeCallBackIdentity,String ... params)
	{
		return MgWebview.genCodeJsNativeCallback(nativeCallBackIdentity, params);
	}
	
	
	boolean isDisposed=false;
	/**
	 * 释放相关资源
	 */
	public void dispose()
	{
		// This is set before the view is released, so that callbacks arriving during Dispose are
		// ignored.
		isDisposed=true;
		
		if(webview!=null)
		{
			webview.Dispose();
			webview=null;
		}
	}
	
	public void close()
	{
		if(isDisposed)
		{
			return;
		}
		initWebview();
		// The closed event is raised here directly and not only from onClose.
		webview.Close();
		EVENT_WINDOW_CLOSED.execute(this, null);
	}
	
	public void load(String url)
	{
		if(isDisposed)
		{
			return;
		}
		initWebview();
		webview.LoadURL(url);
	}	
	
	public void open()
	{
		if(isDisposed)
		{
			return;
		}
		initWebview();
		webview.SetVisibility(true);
	}
	
	public void open(String url)
	{
		if(isDisposed)
		{
			return;
		}
		initWebview();
		webview.LoadURL(url);
		// The page is not shown here: onLoaded makes the view visible once the load completes and
		// then clears this flag.
		isSetWebviewVisibleAfterUrlLoadedOnce=true;
	}
	
	public boolean isSetWebviewVisibleAfterUrlLoadedOnce;
	public void setVisibility(Boolean visibility)
	{
		if(isDisposed)
		{
			return;
		}
		initWebview();		
		webview.SetVisibility(visibility);
	}
	
	/**
	 * Unlike the other calls, this does not run initWebview, so the view must already exist.
	 */
	public void SetIsNeedCloseButton(Boolean visible)
	{
		if(isDisposed)
		{
			return;
		}
		webview.SetIsNeedCloseButton(visible);
	}
	
	public void setJsObject(String jsObjChain,String objDefine)
	{
		if(isDisposed)
		{
			return;
		}
		initWebview();		
		webview.SetJsObject(jsObjChain, objDefine);
	}
	
	public void addJavascriptInterface(Object object,String name)
	{
		if(isDisposed)
		{
			return;
		}
		initWebview();		
		webview.addJavascriptInterface(object, name);
	}
	
	protected void initWebview()
	{
		if(isDisposed)
		{
			return;
		}
		if(webview==null){
			// The view is built only once, so any change to the centre, scale or size after this
			// point has no effect on it.
			webview=new MgWebview();
			webview.SetCurrentActivityResolver(currentActivityResolver);
			webview.Init(initialHorizontalCenter, initialVerticalCenter,webViewWidth, webViewHeight, initialScaleX,initialScaleY);	
			webview.setListener(this);
		}
		
	}	
	
	public void html_window_alert(String s)
	{
		if(isDisposed)
		{
			return;
		}
		initWebview();
		// JSONObject.quote escapes the text into a valid JavaScript string literal, so quotes or
		// newlines in it cannot break the alert call.
		webview.EvaluateJS("alert("+JSONObject.quote(s)+")", null);
	}

	
	@Override
	public boolean onGoback() {
		// Returning false reports that the proxy does not take over the back action.
		return false;
	}

	@Override
	public void onClose() {
		if(isDisposed)
		{
			return;
		}
		EVENT_WINDOW_CLOSED.execute(this, null);
	}

	@Override
	public void onBeginLoad(String url)
	{
		if(isDisposed)
		{
			return;
		}
		EVENT_URL_BEGIN_LOAD.execute(this, url);
	}

	@Override
	public void onLoaded(String url)
	{
		if(isDisposed)
		{
			return;
		}
		if(isSetWebviewVisibleAfterUrlLoadedOnce)
		{
			isSetWebviewVisibleAfterUrlLoadedOnce=false;
			webview.SetVisibility(true);
		}
		EVENT_URL_LOADED.execute(this, url);
	}
	
	/**
	 * Both helpers need the activity resolver to have been set.
	 */
	protected DisplayMetrics getDisplayMetrics()
	{
		return AndroidUtil.getDisplayMetrics(getCurrentActivity());
	}
	
	protected Activity getCurrentActivity() 
	{
		return currentActivityResolver.getCurrentActivity();
	}
}
