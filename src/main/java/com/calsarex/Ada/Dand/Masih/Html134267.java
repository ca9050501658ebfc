/*
 * Hosts a WebView screen that shows bundled HTML content and picks its first page from an intent
 * extra, from saved state or from a string resource. A chrome client and a page client are
 * attached to the WebView. The page client sends special schemes such as tel, sms, mailto, geo,
 * market and vnd.youtube to other apps through intents, sends other links to an external browser
 * when useExternalHandler is set, and loads the rest in place. Shared fields connect the pieces:
 * onPageStarted sets loadedUrl and loading, which the refresh item and the load-error dialog read,
 * and the chrome client holds geoCallback and geoOrigin until onRequestPermissionsResult answers
 * the page. Lifecycle callbacks forward pause and resume to the WebView by name and start or stop
 * cookie syncing.
 */
package com.calsarex.Ada.Dand.Masih;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html134267 extends AndromoActivity
{
	/**
	 * Created once in the static initializer and shared by every instance; isParentReachable asks
	 * it about the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker;
	/**
	 * Both location permissions are requested together with request code 1, and the result handler
	 * requires all of them to be granted.
	 */
	private static String[] locationPermissions;
	MenuItem refreshItem;
	WebView webView;
	/**
	 * -1 means the theme is not resolved yet; onCreate fills it from ThemeUtils only while it is
	 * still -1.
	 */
	int colorTheme;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it because the menu
	 * can be built after a load has already begun.
	 */
	private boolean loading;
	/**
	 * When true, handleUrl skips the in-app sms branch and sends non-internal links to an external
	 * browser instead of loading them in the WebView.
	 */
	private boolean useExternalHandler;
	/**
	 * Drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled;
	/**
	 * While false, the chrome client denies every geolocation prompt at once and onCreate leaves
	 * the WebView geolocation setting untouched.
	 */
	private boolean geolocationEnabled;
	/**
	 * geoOrigin and geoCallback hold one pending geolocation prompt while runtime permission is
	 * being asked; null means nothing is pending.
	 */
	private String geoOrigin;
	private GeolocationPermissions.Callback geoCallback;
	private int lastIndex;
	/**
	 * Last non-blank URL whose load started; refresh and Retry reload it, and handleLoadError
	 * reacts only to failures for this URL.
	 */
	private String loadedUrl;
	/**
	 * True between onResume and onPause, so the error dialog is shown only while the activity is
	 * in the foreground.
	 */
	private boolean resumed;
	
	public Html134267() {
        super();
        this.colorTheme = -1;
        this.loading = false;
        this.useExternalHandler = false;
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
        this.geoCallback = null;
        this.geoOrigin = null;
        this.lastIndex = -1;
    }
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it, ignoring a missing method
	 * or a failing call; it does nothing once webView is null after the render process is gone.
	 */
	private void invokeWebViewMethod(final String name) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(name).invoke(this.webView, new Object[0]);
            }
            catch (NoSuchMethodException ex) {}
            catch (IllegalAccessException ex) {}
            catch (InvocationTargetException ex) {}
        }
    }
	
	private static boolean isWithinAssetFolder( final String url ) {
		final Uri uri = Uri.parse( url );
		if ( !"file".equals( uri.getScheme() ) || url.indexOf( '\\' ) >= 0 ) { return false; }
		for ( final String segment : uri.getPathSegments() ) {
			if ( "..".equals( segment ) ) { return false; }
		}
		return true;
	}
	
	/**
	 * Expanding the refresh action view marks a load in progress; onPageFinished collapses it
	 * again.
	 */
	protected final void invalidateRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString( R.string.Html134267_activity_title );
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray( R.array.activity_000_classes );
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return Html134267.parentChecker.isReachable( this, "material" );
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate( bundle );
		if ( this.colorTheme == -1 ) {
			this.colorTheme = ThemeUtils.getColorTheme( this );
		}
		this.setToolbarTitle( R.string.Html134267_activity_title );
		// The cookie sync manager must exist before onResume and onPause call getInstance on it.
		CookieSyncManager.createInstance( this );
		this.webView = (WebView)this.findViewById( R.id.webView1 );
		this.webView.setWebChromeClient( new ChromeClient() );
		// The WebView geolocation setting is turned on only when the feature flag allows it.
		if ( this.geolocationEnabled ) {
			this.webView.getSettings().setGeolocationEnabled( true );
		}
		this.webView.setWebViewClient( new PageClient() );
		this.webView.getSettings().setJavaScriptEnabled( true );
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
		this.webView.getSettings().setLightTouchEnabled( true );
		this.webView.getSettings().setDatabaseEnabled( true );
		// Database storage for pages lives under the app's own data directory, built from the
		// package name.
		this.webView.getSettings().setDatabasePath( "/data/data/" + this.getPackageName() + "/databases/" );
		this.webView.getSettings().setDomStorageEnabled( true );
		// Mixed-content mode and third-party cookies are set only on API 21 and later, where these
		// calls exist.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			this.webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
			CookieManager.getInstance().setAcceptThirdPartyCookies( this.webView, true );
		}
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) {
			this.webView.getSettings().setPluginState( WebSettings.PluginState.ON );
		}
		this.webView.getSettings().setBuiltInZoomControls( this.zoomEnabled );
		// On-screen zoom buttons stay hidden even when built-in zoom is on, so only pinch zoom is
		// offered.
		this.webView.getSettings().setDisplayZoomControls( false );
		this.webView.getSettings().setSupportZoom( this.zoomEnabled );
		this.webView.getSettings().setLoadWithOverviewMode( this.zoomEnabled );
		this.webView.getSettings().setUseWideViewPort( this.zoomEnabled );
		// Downloads are handed to any app that can view the URL with its MIME type; if none
		// exists, the URL opens in a browser.
		this.webView.setDownloadListener( new DownloadListener() {
			@Override
			public final void onDownloadStart( final String url, String userAgent, final String contentDisposition, final String mimeType, final long contentLength ) {
				final Intent intent = new Intent( "android.intent.action.VIEW" );
				intent.setDataAndType( Uri.parse( url ), mimeType );
				try { Html134267.this.startActivity( intent ); }
				catch ( ActivityNotFoundException ex ) { IntentUtils.openInBrowser( Html134267.this.webView.getContext(), url ); }
			}
		} );
		String page = "";
		final Intent intent = this.getIntent();
		if ( intent != null ) { page = intent.getStringExtra( "com.calsarex.Ada.Dand.Masih.NAVIGATION_PAGE" ); }
		// With no extra, a recreated activity restores the WebView state saved in
		// onSaveInstanceState, and a fresh one loads the content resource.
		if ( page == null || page.equals( "" ) ) {
			if ( bundle != null ) { this.webView.restoreState( bundle ); }
			else { this.webView.loadUrl( this.getString( R.string.Html134267_webview_content ) ); }
		} else if ( isWithinAssetFolder( "file:///android_asset/Html134267" + page ) ) {this.webView.loadUrl( "file:///android_asset/Html134267" + page ); }
		else { this.webView.loadUrl( this.getString( R.string.Html134267_webview_content ) ); }
		// The content ad is requested here and again from onDelayedAdLoad.
		AdHelper.loadAd( this, (LinearLayout)this.findViewById( R.id.contentAdLayout ) , AdConfig.Placement.CONTENT );
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getMenuInflater().inflate( R.menu.webview_options_menu, menu );
		// The item is kept for the page callbacks; if a load began before the menu existed,
		// onPageStarted found it null, so it is expanded here instead.
		this.refreshItem = menu.findItem( R.id.refresh );
		if ( this.loading ) { this.invalidateRefreshItem(); }
		return super.onCreateOptionsMenu( menu );
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd( this, (LinearLayout)this.findViewById( R.id.contentAdLayout ) , AdConfig.Placement.CONTENT );
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown( final int keyCode, final KeyEvent keyEvent ) {
		// Back walks the WebView history before leaving the activity.
		if ( keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack() ) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown( keyCode, keyEvent );
	}
	
	@Override
	public boolean onOptionsItemSelected( final MenuItem menuItem ) {
		// Refresh reloads loadedUrl instead of the current page, so after an error has replaced
		// the page with about:blank it returns to the failed URL; reload is used only before any
		// load has started.
		if ( menuItem.getItemId() != R.id.refresh ) { return super.onOptionsItemSelected( menuItem ); }
		if ( this.webView != null ) {
			if ( this.loadedUrl != null ) { this.webView.loadUrl( this.loadedUrl ); }
			else { this.webView.reload(); }
		}
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		this.invokeWebViewMethod( "onPause" );
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults ) {
		// Only request code 1 with a pending prompt is answered here; every other result goes to
		// the superclass.
		if ( requestCode != 1 || this.geoCallback == null || this.geoOrigin == null ) {
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			return;
		}
		// Granted only when every requested permission was granted
		boolean granted = grantResults.length > 0;
		// Any result other than PERMISSION_GRANTED denies the whole request.
		for ( int length = grantResults.length, i = 0; i < length; ++i ) {
			if ( grantResults[i] != PackageManager.PERMISSION_GRANTED ) {
				granted = false;
				break;
			}
		}
		// The last argument tells the WebView not to remember the decision; clearing both fields
		// afterward lets a later prompt start fresh.
		this.geoCallback.invoke( this.geoOrigin, granted, false );
		this.geoCallback = null;
		this.geoOrigin = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.invokeWebViewMethod( "onResume" );
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}
	
	@Override
	public void onSaveInstanceState( final Bundle bundle ) {
		super.onSaveInstanceState( bundle );
		// Pairs with restoreState in onCreate, which runs when no navigation extra is present.
		if ( this.webView != null ) { this.webView.saveState( bundle ); }
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void setContentView() {
		this.setContentView( R.layout.webview_main );
	}
	
	static {
		// Runs once per class load, before any instance uses the checker or the permission list.
		Html134267.parentChecker = new AndromoActivity.ParentChecker();
		Html134267.locationPermissions = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
	}
	
	final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota( final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater ) {
			// Grants a quota of twice the estimated size; an estimate of 5 MB yields 10 MB.
			quotaUpdater.updateQuota( estimatedDatabaseSize * 2L );
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt( final String origin, final GeolocationPermissions.Callback callback ) {
			// Denies when the feature is off, grants at once when both permissions are already
			// held, and otherwise asks for them at runtime.
			if ( !Html134267.this.geolocationEnabled ) { callback.invoke( origin, false, false ); }
			else if ( ContextCompat.checkSelfPermission( Html134267.this, "android.permission.ACCESS_FINE_LOCATION" ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission( Html134267.this, "android.permission.ACCESS_COARSE_LOCATION" ) == PackageManager.PERMISSION_GRANTED ) { callback.invoke( origin, true, false ); }
			else {
				// The prompt is stored before asking, because the answer arrives later in
				// onRequestPermissionsResult or in the dialog listeners.
				Html134267.this.geoCallback = callback;
				Html134267.this.geoOrigin = origin;
				// Requests directly when no rationale is needed; otherwise the rationale dialog is
				// shown first and its OK button makes the request.
				if ( !ActivityCompat.shouldShowRequestPermissionRationale( Html134267.this, "android.permission.ACCESS_FINE_LOCATION" ) && !ActivityCompat.shouldShowRequestPermissionRationale( Html134267.this, "android.permission.ACCESS_COARSE_LOCATION" ) ) { ActivityCompat.requestPermissions( Html134267.this, Html134267.locationPermissions, 1 ); }
				else {
					final String message = Html134267.this.getString( R.string.location_permission_request );
					final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
						@Override
						public final void onClick( final DialogInterface dialogInterface, final int which ) {
							// Cancel denies the pending prompt at once, OK asks for both
							// permissions, and any other button is ignored.
							switch ( which ) {
								case DialogInterface.BUTTON_NEGATIVE: {
									Html134267.this.geoCallback.invoke( Html134267.this.geoOrigin, false, false );
									break;
								}
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions( Html134267.this, Html134267.locationPermissions, 1 );
									break;
								}
								default: {
									break;
								}
							}
						}
					};
					// Dismissing the dialog with back or by touching outside it also denies the
					// prompt.
					new AlertDialog.Builder( Html134267.this ).setMessage( message ).setPositiveButton( android.R.string.ok, clickListener ).setNegativeButton( android.R.string.cancel, clickListener ).setOnCancelListener( new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel( final DialogInterface dialogInterface ) {
							Html134267.this.geoCallback.invoke( Html134267.this.geoOrigin, false, false );
						}
					} ).create().show();
				}
			}
		}
	}
	
	final class PageClient extends WebViewClient
	{
		/**
		 * Most recent URL that handleUrl routed or let load; an about:blank navigation replays it.
		 * It starts as an empty string.
		 */
		String lastUrl;
		
		PageClient() {
			super();
			this.lastUrl = "";
		}
		
		/**
		 * When the failing URL is the main page, the page is replaced with about:blank, and
		 * because onPageStarted skips about:blank, loadedUrl still names the failed page for Retry
		 * and refresh.
		 */
		private void handleLoadError( final WebView webView, final String failingUrl ) {
			if ( Html134267.this.loadedUrl != null && Html134267.this.loadedUrl.equals( failingUrl ) ) {
				webView.loadUrl( "about:blank" );
				// The dialog is skipped when the activity is paused or finishing, since it could
				// not be shown properly then.
				if ( Html134267.this.resumed && !Html134267.this.isFinishing() ) {
					final AlertDialog.Builder builder = new AlertDialog.Builder( Html134267.this );
					builder.setTitle( "No Internet connection" );
					builder.setMessage( "Please check your connection and try again." );
					builder.setPositiveButton( "Retry", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick( final DialogInterface dialogInterface, final int which ) {
							if ( Html134267.this.loadedUrl != null ) { webView.loadUrl( Html134267.this.loadedUrl ); }
						}
					} );
					builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick( final DialogInterface dialogInterface, final int which ) {
							dialogInterface.dismiss();
						}
					} );
					builder.create().show();
				}
			}
		}
		
		/**
		 * lastUrl is recorded before the attempt; any exception shows a toast and returns false.
		 */
		private boolean launchIntent( final Uri data, final String scheme ) {
			this.lastUrl = data.toString();
			try {
				Html134267.this.startActivity( IntentUtils.createIntent( data, scheme ) );
				return true;
			}
			catch ( Exception ex ) {
				Toast.makeText( Html134267.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
				return false;
			}
		}
		
		/**
		 * An errorMessageId of 0 suppresses the toast on failure.
		 */
		private boolean startActivityForAction( final String action, final Uri data, final int errorMessageId ) {
			this.lastUrl = data.toString();
			try {
				Html134267.this.startActivity( new Intent( action, data ) );
				return true;
			}
			catch ( Exception ex ) {
				if ( errorMessageId != 0 ) { Toast.makeText( Html134267.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT ).show(); }
				return false;
			}
		}
		
		/**
		 * Returns true when the navigation was consumed here and false when the WebView should
		 * load it; checks run in order of app URIs, fixed schemes, the external handler, the
		 * webkit asset page, then any non-blank URL, and about:blank falls through to the replay
		 * at the end.
		 */
		private boolean handleUrl(final WebView webView, final Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();
			if (UriUtils.isAppUri( uri )) {
				if (!IntentUtils.handleAppUri( Html134267.this, uri )) {
					Toast.makeText( Html134267.this.getApplicationContext(), Html134267.this.getString( R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayUrl( uri ) } ), Toast.LENGTH_SHORT ).show();
				}
				this.lastUrl = uri.toString();
				return true;
			}
			else if ( "tel".equals( scheme ) ) {
				// tel links always open the dialer with the DIAL action rather than placing a
				// call.
				this.startActivityForAction( "android.intent.action.DIAL", UriRewriter.rewrite( UriUtils.getDialUri( uri ), 5432 ), R.string.dialer_not_available );
				return true;
			}
			else if ( !Html134267.this.useExternalHandler && ( "sms".equals( scheme ) || "smsto".equals( scheme ) ) ) {
				this.launchIntent( UriRewriter.rewrite( uri, 5432 ), scheme );
				return true;
			}
			else if ( "mailto".equals( scheme ) ) {
				this.startActivityForAction( "android.intent.action.VIEW", UriRewriter.rewrite( uri, 5418 ), R.string.no_email_clients_configured );
				return true;
			}
			else if ( "geo".equals( scheme ) ) {
				this.startActivityForAction( "android.intent.action.VIEW", UriRewriter.rewrite( uri, 5418 ), R.string.no_app_found_to_open_map_location );
				return true;
			}
			else if ( "market".equals( scheme ) ) {
				this.startActivityForAction( "android.intent.action.VIEW", UriRewriter.rewrite( uri, 5432 ), R.string.no_app_found_to_open_market_link );
				return true;
			}
			else if ( "vnd.youtube".equals( scheme ) ) {
				this.startActivityForAction( "android.intent.action.VIEW", UriRewriter.rewrite( uri, 5383 ), R.string.no_app_found_to_open_url );
				return true;
			}
			else if ( Html134267.this.useExternalHandler ) {
				String externalUrl = null;
				Uri externalUri = null;
				try {
					// Internal URIs still load inside the WebView even in external mode.
					if ( UriUtils.isInternalUri( uri ) ) {
						this.lastUrl = url;
						return false;
					}
					externalUri = UriRewriter.toExternal( uri );
					externalUrl = externalUri.toString();
					try {
						IntentUtils.openInBrowser( webView.getContext(), externalUrl );
					}
					catch ( ActivityNotFoundException ex ) {
						Toast.makeText( Html134267.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
					}
					this.lastUrl = externalUrl;
					return true;
				}
				catch ( Exception ex ) {
				}
				// Opening externally failed: report the URL that could not be opened
				if ( UriUtils.isInternalUri( uri ) ) {
					Toast.makeText( Html134267.this.getApplicationContext(), Html134267.this.getString( R.string.failed_to_open_url, new Object[] { UriUtils.formatForDisplay( UriUtils.getDisplayUrl( uri ) ) } ), Toast.LENGTH_SHORT ).show();
				}
				else if ( externalUri != null ) {
					// toExternal succeeded but a later step threw, so the navigation is still
					// consumed and lastUrl points at the external form.
					Toast.makeText( Html134267.this.getApplicationContext(), Html134267.this.getString( R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayUrl( externalUri ) } ), Toast.LENGTH_SHORT ).show();
					this.lastUrl = externalUrl;
					return true;
				}
				else {
					Toast.makeText( Html134267.this.getApplicationContext(), Html134267.this.getString( R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayUrl( uri ) } ), Toast.LENGTH_SHORT ).show();
				}
				this.lastUrl = url;
				return true;
			}
			else if ( "file:///android_asset/webkit/".equals( url ) ) {
				return false;
			}
			else if ( !"about:blank".equalsIgnoreCase( url ) ) {
				this.lastUrl = url;
				return false;
			}
			// Only about:blank reaches this point. If lastUrl has one of the listed schemes, it is
			// routed through handleUrl again, which opens the other app once more; otherwise
			// lastUrl loads back into the WebView.
			final Uri lastUri = Uri.parse( this.lastUrl );
			boolean routedOutside;
			if ( lastUri != null ) {
				final String lastScheme = lastUri.getScheme();
				routedOutside = ( "andromo".equals( lastScheme ) || "tel".equals( lastScheme ) || "mailto".equals( lastScheme ) || "geo".equals( lastScheme ) || "market".equals( lastScheme ) || "vnd.youtube".equals( lastScheme ) || "sms".equals( lastScheme ) || "smsto".equals( lastScheme ) );
			}
			else { routedOutside = false; }
			if ( routedOutside ) { this.handleUrl( webView, lastUri ); }
			else { webView.loadUrl( this.lastUrl ); }
			return true;
		}
		
		@Override
		public final void onLoadResource( final WebView webView, final String url ) {
		}
		
		@Override
		public final void onPageFinished( final WebView webView, final String url ) {
			// Clears loading, collapses the refresh view and flushes cookies to storage.
			Html134267.this.loading = false;
			if ( Html134267.this.refreshItem != null ) {
				MenuItemCompat.collapseActionView( Html134267.this.refreshItem );
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history after the error blank page stops back from stepping onto it, so
			// back then leaves the activity.
			if ( url.equals( "about:blank" ) ) {
				webView.clearHistory();
			}
		}
		
		@Override
		public final void onPageStarted( final WebView webView, final String url, final Bitmap favicon ) {
			// about:blank is never recorded, so loadedUrl keeps pointing at the real page.
			if ( !url.equals( "about:blank" ) ) {
				Html134267.this.loadedUrl = url;
			}
			Html134267.this.loading = true;
			Html134267.this.invalidateRefreshItem();
		}
		
		@Override
		public final void onReceivedError( final WebView webView, final int errorCode, final String description, final String failingUrl ) {
			// Both error overloads pass the failing URL to handleLoadError.
			this.handleLoadError( webView, failingUrl );
		}
		
		@Override
		@TargetApi( 24 )
		public final void onReceivedError( final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceError webResourceError ) {
			webResourceError.getErrorCode();
			this.handleLoadError( webView, webResourceRequest.getUrl().toString() );
		}
		
		@Override
		public final boolean onRenderProcessGone( final WebView webView, final RenderProcessGoneDetail renderProcessGoneDetail ) {
			// The WebView is destroyed and the field set to null; returning true tells the system
			// the loss was handled, and the null checks in the back key, refresh, lifecycle
			// forwarding and state saving keep them from touching it afterward.
			if ( Html134267.this.webView != null ) {
				Html134267.this.webView.destroy();
				Html134267.this.webView = null;
			}
			return true;
		}
		
		@Override
		public final WebResourceResponse shouldInterceptRequest( final WebView webView, final String url ) {
			return super.shouldInterceptRequest( webView, url );
		}
		
		@Override
		@TargetApi( 24 )
		public final boolean shouldOverrideUrlLoading( final WebView webView, final WebResourceRequest webResourceRequest ) {
			// Both overloads send the navigation to handleUrl.
			return this.handleUrl( webView, webResourceRequest.getUrl() );
		}
		
		@Override
		public final boolean shouldOverrideUrlLoading( final WebView webView, final String url ) {
			// A null or empty URL is consumed without loading, and lastUrl is set to that value.
			if ( url == null || url.equals( "" ) ) {
				this.lastUrl = url;
				return true;
			}
			return this.handleUrl( webView, Uri.parse( url ) );
		}
	}
}
