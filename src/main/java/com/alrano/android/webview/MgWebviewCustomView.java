/*
 * Provides the view that hosts the web content, inflated from a layout that contains a container
 * and a close button. The close button's visibility can be switched independently of the stored
 * isNeedCloseButton flag. A tap on the button is forwarded to the owning MgWebview, which has to
 * be assigned before the first tap.
 */
package com.alrano.android.webview;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alrano.unityandroidinteropmodule.R;

public class MgWebviewCustomView extends RelativeLayout
{
    public RelativeLayout mgWebviewContainer;
    private Button btnClose;
    public boolean isNeedCloseButton=false;
    public MgWebview mgWebview;
    
    public MgWebviewCustomView(Context context)
    {
		super(context);
		View.inflate(context, R.layout.mg_webview_layout, this); // 加载.xml
		initView(this);
    }    
    public void SetIsNeedCloseButton(boolean visibility)
    {
    	isNeedCloseButton=visibility;
    	// The stored flag records whether the button is wanted, while the next method only changes
    	// what is currently shown.
    	SetCloseButtonVisibility(visibility);
    }
    public void SetCloseButtonVisibility(boolean visibility)
    {
    	 if(visibility)
         {
        	 btnClose.setVisibility(VISIBLE);
         }
         else
         {
        	 // GONE also removes the button from the layout, rather than only hiding it.
        	 btnClose.setVisibility(GONE);
         }
    }
    void initView(View view)
    {
	  // These lookups depend on the layout having been inflated into this view first, as the
	  // constructor does.
	  btnClose = view.findViewById(R.id.btnClose);
	  mgWebviewContainer = view.findViewById(R.id.mgWebviewContainer);
	  
	  initViewEvent();
    }
    void initViewEvent()
    {
    	btnClose.setOnClickListener(new OnClickListener() 
    	{
			@Override
			public void onClick(View v) {
				 Log.i("MgWebviewCustomView", "btnClose onClick");
				 // mgWebview is a public field set from outside; a tap before it is set fails with
				 // a null reference.
				 mgWebview.onClick_closeBtn();
			}
		}); 
    }
}
