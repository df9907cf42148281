/*
 * Wraps WebView so HTML pages and animated GIFs can sit in the main-frame list as view type 3.
 * Paths with an http or https scheme load from that scheme onward, with an error handler that
 * hides the view and shows a toast; other paths load as file URLs. The positioned constructor and
 * play place the view in a RelativeLayout with a transparent background and a software layer.
 */
package com.bellavia.mtv.ginga;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Method;

class GingaWebView extends WebView implements GingaView {
	private int mViewType = 0;
	/**
	 * Nothing in this class assigns it, so getZIndex returns 0.
	 */
	private int mZIndex = 0;
	private boolean isForAnimatedGIF = false;

	public GingaWebView(final Context context, final String _path) {
		super(context);
		
		String path;
		
		int web = _path.contains("http://") ? _path.indexOf("http://") : _path.indexOf("https://");
		if (web >= 0) {
			path = _path.substring(web, _path.length());
			setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					setVisibility(View.GONE);
					Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
				}
			});
		}
		else
			path = "file://" + _path;
		
		Log.d("GingaWebView", "create webview from file[" + path + "]");
		loadUrl(path);
		// view type 3: HTML browser
		mViewType = 3;
	}
	
	/**
	 * Handles URLs the same way, and also places a box at (_x, _y), sized _width by _height,
	 * inside a RelativeLayout. setLayerType is looked up reflectively, and any failure is ignored.
	 */
	public GingaWebView(final Context context, String _path, 
						int _x, int _y, int _width, int _height) {
		super(context);

		String path;
		
		int web = _path.contains("http://") ? _path.indexOf("http://") : _path.indexOf("https://");
		if (web >= 0) {
			path = _path.substring(web, _path.length());
			setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					setVisibility(View.GONE);
					Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
				}
			});
		}
		else
			path = "file://" + _path;
		
		Log.d("GingaWebView", "create webview from file[" + path + "]");

		Log.d("GingaWebView", "create webview from size[" + _width + "," + _height + "]");
		
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(_width, _height);
		layout.leftMargin = _x;
		layout.topMargin = _y;
		setLayoutParams(layout);
		loadUrl(path);
		setBackgroundColor(0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    try {
				Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
				method.invoke(this, View.LAYER_TYPE_SOFTWARE, new Paint());
		    } catch (Exception e) {}
	    }
		mViewType = 3;
		// flushCanvas and startDrawing treat views with this flag differently from plain HTML
		// views.
		isForAnimatedGIF = true;

	}

	/**
	 * Takes height before width, unlike the constructor.
	 */
	public void play(int _x, int _y, int _height, int _width) {
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(_width, _height);
		layout.leftMargin = _x;
		layout.topMargin = _y;
		setLayoutParams(layout);
		setBackgroundColor(0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        try {
				Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
				method.invoke(this, View.LAYER_TYPE_SOFTWARE, new Paint());
	        } catch (Exception e) {}
        }
	}

	public boolean isForAnimatedGIF() {
		return isForAnimatedGIF;
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public int getViewType() {
		return mViewType;
	}

	@Override
	public int getZIndex() {
		return mZIndex;
	}

}
