/*
 * Adds a feedback entry to the WebViewActivity screen: the action button opens MyFeedBackActivity,
 * and the feedback row opens AdviceActivity.
 */
package com.zennovan.photoalbum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zennovan.photoalbum.R;

public class HelpAndFeedbackActivity extends WebViewActivity {
    private LinearLayout feedbackLayout;

    private void setupFeedbackViews() {
        actionButton.setText(R.string.btn_title_feedback_records);
        actionButton.setVisibility(View.VISIBLE);
        feedbackLayout = findViewById(R.id.feedbackLayout);
        feedbackLayout.setVisibility(View.VISIBLE);
    }

    private void bindClickListeners() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activityContext, MyFeedBackActivity.class);
                startActivity(intent);
            }
        });

        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activityContext, AdviceActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupFeedbackViews must come first because it looks up feedbackLayout, which
        // bindClickListeners then uses; in the reverse order, feedbackLayout would still be null
        // when the listener is set.
        setupFeedbackViews();
        bindClickListeners();
    }
}
