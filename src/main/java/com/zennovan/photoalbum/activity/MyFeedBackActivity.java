/*
 * Shows the current user's own feedback entries in a single unpaged list and reloads it after new
 * feedback is written. onCreate sets up the list with a MsgBoardAdapter, binds the title icons and
 * calls loadMyFeedback once. The write icon opens AdviceActivity for a result, and
 * onActivityResult reloads the list only when that screen returns RESULT_OK for request code 114.
 */
package com.zennovan.photoalbum.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.adapter.MsgBoardAdapter;
import com.zennovan.photoalbum.data.MsgBoardInfo;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.ResponseCallback;
import com.zennovan.photoalbum.dutil.TokenUtils;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的意见反馈
 */
public class MyFeedBackActivity extends BaseActivityForPrivacy {

    private MsgBoardAdapter adapter;
    /**
     * Holds the last list parsed from the server. It is null until the first successful load, so
     * the adapter is built before any rows exist.
     */
    private List<MsgBoardInfo> messages;
    private ListView listView;

    private void initView(){
        titleText.setText(R.string.moreFunction_myadvice);
        titleIcon.setImageResource(R.drawable.write);
        titleIcon.setVisibility(View.VISIBLE);
        backIcon.setVisibility(View.VISIBLE);

        this.listView = findViewById(R.id.listView);
        this.adapter = new MsgBoardAdapter(activityContext, messages);
        listView.setAdapter(adapter);
    }

    /**
     * 加载我的意见反馈
     */
    private void loadMyFeedback() {
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("timestamp", "" + timeStamp);
        params.put("token", TokenUtils.createToken("" + timeStamp, userId));
        // The whole list arrives in one reply, since no page number is sent.
        HttpClient2.post(activityContext, "XMGetMyAdvice.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String data) {
                // Stays -999 when the reply is not valid JSON, which leads to the connection-error
                // toast. A reply without "code" counts as success because optInt defaults to 1.
                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                    if(code > 0) {
                        String result = jsonObject.optString("result");
                        messages = JSON.parseArray(result, MsgBoardInfo.class);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    if(code > 0) {
                        // On success, the parsed list replaces every row shown.
                        adapter.setItems(messages);
                    } else {
                        if (!TextUtils.isEmpty(des)) {
                            ToastUtils.show(des);
                        }
                        // A code of exactly 0 clears the list. -999 and negative codes leave the
                        // current rows as they were.
                        if(code == -999) {
                            ToastUtils.show(R.string.connectError);
                        } else if (code == 0) {
                            adapter.setItems(null);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void bindListeners(){
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a synthetic back key-down through onKeyDown, so the back icon behaves like
                // the back key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        titleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, AdviceActivity.class);
                // The value 114 ties this launch to the check in onActivityResult, so both places
                // must use the same number.
                startActivityForResult(intent, 114);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 114 && resultCode  == Activity.RESULT_OK) {
            loadMyFeedback();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up R.id.listView.
        setContentView(R.layout.menu_function_myadvice_layout);
        initView();
        bindListeners();
        loadMyFeedback();
    }
}
