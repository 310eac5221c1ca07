/*
 * Shows one web page in an in-app WebView with a progress bar, page title, back navigation and
 * native dialogs in place of JavaScript alert, confirm and prompt. onCreate reads and normalizes
 * the target URL, binds the back and close controls, configures settings including two user agent
 * strings, then loads the page and installs the clients. Each navigation allowed by
 * shouldOverrideUrlLoading stores the new URL and picks the agent again, choosing the one with the
 * user id and token only when the host matches the configured server host. Page script can call
 * four bridge methods under the name TDYYWebView.
 */
package com.zennovan.photoalbum.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.StringUtils;

@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WebViewActivity extends BaseActivityForPrivacy {

    /**
     * Prefixed to every token input before encoding, so changing it changes every token computed
     * here.
     */
    private static String salt = "YOUR_TOKEN_SALT";

    protected WebView webView;
    private TextView closeText;
    private ProgressBar progressBar;
    /**
     * Starts as the normalized intent URL and is replaced by each navigation allowed in
     * shouldOverrideUrlLoading.
     */
    private String url;
    /**
     * Device default agent, read before any override is set.
     */
    private String plainAgent;
    /**
     * Default agent extended with the user id and its token; built once in configureWebSettings.
     */
    private String appAgent;

    private void initContentViews() {
        // 领取并处理初始化数据
        Intent intent = getIntent();
        url = intent.getStringExtra("intent_url");
        // A missing extra is treated as empty so the lowercasing below never runs on null.
        if (url == null) {
            url = "";
        }

        // 地址补全
        String urlLowerCase = url.toLowerCase();
        if( !urlLowerCase.startsWith("http://") &&
                !urlLowerCase.startsWith("https://") &&
                !urlLowerCase.startsWith("ftp://")) {
            url = "http://" + url;
        }

        // 领取界面控件
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.ai_progressbar);

        // 领取用户可特殊操作界面元素
        subtitleText.setVisibility(View.VISIBLE);
        // Hidden state is left to the layout; updateCloseText shows it once the page history
        // allows going back.
        closeText = findViewById(R.id.rl_backbtn);
    }

    /**
     * 生成Token
     * @param items 传递数据
     */
    private String computeAgentToken(String... items) {
		// Concatenates the salt and the items in order with no separator and encodes the result,
		// e.g. items {"u1"} give StringUtils.encode(salt + "u1").
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(salt);
		for (String item : items) {
			stringBuffer.append(item);
		}
		String source = stringBuffer.toString();
		return StringUtils.encode(source);
	}

    private String agentFor(String pageUrl) {
        // Host of the server_url resource; when it has none, this is null and the plain agent is
        // always returned.
        String serverHost = Uri.parse(getString(R.string.server_url)).getHost();
        return serverHost != null && serverHost.equalsIgnoreCase(Uri.parse(pageUrl).getHost()) ? appAgent : plainAgent;
    }

    private void bindClickListeners() {
        // 返回上级
        subtitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through onKeyDown, so this goes back in page history before closing the
                // screen.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        // 关闭当前Activity
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen at once, whatever page history exists.
                finish();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings() {
        // 配置WebView属性
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the bridge and for the alert, confirm and prompt handlers
        // below.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Pages are fetched from the network instead of the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The user id and its token ride in the user agent only to the app's own server.
        plainAgent = webSettings.getUserAgentString();
        // Format: default agent, then "/ddtdyy/", user id, "/" and the token computed from that
        // user id.
        appAgent = plainAgent + "/ddtdyy/" + userId + "/" + computeAgentToken(userId);
        // Relies on initContentViews having normalized url, so the first load already carries the
        // agent matching its host.
        webSettings.setUserAgentString(agentFor(url));

        // 绑定WebView
        webView.requestFocus();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    private void setupWebView() {
        // 加载url
        webView.loadUrl(url);
        // Exposed to page script as TDYYWebView, so a page can call e.g. TDYYWebView.MsVip().
        webView.addJavascriptInterface(new WebAppBridge(this), "TDYYWebView");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 按钮状态变化
                updateCloseText(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 只加载http、https、ftp地址
                String urlLowerCase = url.toLowerCase();
                // Returning true drops any other scheme, such as tel: or intent:, without loading
                // or opening it.
                if( !urlLowerCase.startsWith("http://") &&
                        !urlLowerCase.startsWith("https://") &&
                        !urlLowerCase.startsWith("ftp://")) {
                     return true;
                }
                // 继续加载
                WebViewActivity.this.url = url;
                view.getSettings().setUserAgentString(agentFor(url));
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // 处理javascript中的alert
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Unlike confirm and prompt, the script continues at once: result.confirm runs
                // right after the dialog is shown, not when its button is tapped.
                AlertDialog.Builder builder =AppUtils.createAlertDialogBuilder(activityContext);
                builder.setTitle(R.string.prompt_message)
                        .setMessage(message)
                        .setPositiveButton(R.string.yes, null);
                // Consuming every key keeps the back key from dismissing the dialog, leaving its
                // button as the way out.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        return true;
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                result.confirm();
                return true;
            }

            // 处理javascript中的confirm
            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {
                AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
                // Yes confirms, No cancels and a dialog cancel also cancels, so each way of
                // closing answers the waiting script.
                builder.setTitle(R.string.prompt_message)
                        .setMessage(message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });

                // Consuming every key blocks back from closing the dialog.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        return true;
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }

            // 设置输入框
            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, final JsPromptResult result) {
                AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activityContext);
                builder.setTitle(R.string.prompt_message)
                        .setMessage(message);
                // The field starts with the page's default value; Yes returns whatever text it
                // holds at that moment.
                final EditText input = new EditText(view.getContext());
                input.setSingleLine();
                input.setText(defaultValue);
                builder.setView(input)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm(input.getText().toString());
                            };
                        })
                        .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            };
                        });
                // Any cancel of the dialog is reported to the page as a cancelled prompt.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                // Consuming every key blocks back from closing the dialog.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        return true;
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 更新进度条
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // 设置标题
                titleText.setText(title);
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            // 重写下载
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to whichever app handles ACTION_VIEW for the URL; user
                // agent, disposition, type and length go unused.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    /**
     * 关闭按钮状态设置
     */
    protected void updateCloseText(WebView view, String url) {
        // 设置是否可以回退
        if (webView.canGoBack()) {
            // The close control is only ever made visible here, so once shown it stays visible.
            closeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        // 加载控件
        initContentViews();

        //绑定监听器
        bindClickListeners();

        // 配置属性
        configureWebSettings();

        // 启动
        webView.setVisibility(View.VISIBLE);
        // Runs after configureWebSettings so the first loadUrl already uses the chosen agent.
        setupWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按下键盘上返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back walks page history first and finishes only when there is none; the key is
            // consumed either way, and only ACTION_DOWN of back is handled here.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * JS 接口
     */
    private class WebAppBridge {
        /**
         * Only methods annotated with JavascriptInterface can be called from page script; such
         * calls arrive on a WebView thread, not the main thread.
         */
        private Context context;

        public WebAppBridge(Context context) {
            // Receives the activity itself from setupWebView, so intents built here use the
            // activity as their context.
            this.context = context;
        }

        @JavascriptInterface
        public void MsBoard() {
            Intent intent = new Intent(context, MsgBoardActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void MsSend() {
            Intent intent = new Intent(context, AdviceActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void MsShare(String title, String msg) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.menu_share));
            // Joins title and msg with two spaces, e.g. ("A", "B") gives "A  B"; a null argument
            // appears as "null" through string concatenation.
            intent.putExtra(Intent.EXTRA_TEXT, title + "  " + msg);
            // The flag goes on the inner send intent; the chooser that wraps it is started from
            // this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_chooser_title)));
        }

        @JavascriptInterface
        public void MsVip() {
            Intent intent = new Intent(context, VIPCenterFragmentActivty.class);
            startActivity(intent);
        }
    }
}
