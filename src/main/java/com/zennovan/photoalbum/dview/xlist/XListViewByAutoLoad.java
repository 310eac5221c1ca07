package com.zennovan.photoalbum.dview.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennovan.photoalbum.R;

/**
 * ListView with a pull-down refresh header (list position 0) and a load-more footer that loads
 * when tapped or when the list is scrolled to its end.
 */
public class XListViewByAutoLoad extends ListView implements AbsListView.OnScrollListener {

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private XListViewListener listener;
    private TextView headerText;
    private TextView footerText;
    private final int refreshHeight;
    private float lastY = -1;
    private boolean refreshing;
    private boolean loading;
    private boolean pullLoadEnable;

    public XListViewByAutoLoad(Context context) {
        this(context, null);
    }

    public XListViewByAutoLoad(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pulling the header at least 56 dp arms a refresh; lifting then starts it.
        refreshHeight = (int) (56 * getResources().getDisplayMetrics().density);
        LayoutInflater inflater = LayoutInflater.from(context);
        View header = inflater.inflate(R.layout.xlist_header, this, false);
        headerText = header.findViewById(R.id.xlist_header_text);
        // The header is not selectable and takes list position 0, so data rows start at position
        // 1.
        addHeaderView(header, null, false);
        View footer = inflater.inflate(R.layout.xlist_footer, this, false);
        footerText = footer.findViewById(R.id.xlist_footer_text);
        footerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // The footer is not selectable, so a load only starts from footerText's own click or from
        // auto-load.
        addFooterView(footer, null, false);
        // The footer stays hidden until the caller enables load-more.
        setPullLoadEnable(false);
        // The list listens to its own scroll state so it can auto-load at the end.
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        refreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
        footerText.setText(R.string.xlist_load_more);
    }

    private void startLoadMore() {
        // Only one load runs at a time, and none during a refresh. The caller must call
        // stopLoadMore before another can start.
        if (pullLoadEnable && !loading && !refreshing && listener != null) {
            loading = true;
            footerText.setText(R.string.xlist_loading);
            listener.onLoadMore();
        }
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerText.getLayoutParams();
        // Pushing the header up past closed clamps it at 0.
        lp.height = Math.max(0, height);
        headerText.setLayoutParams(lp);
        if (refreshing) {
            headerText.setText(R.string.xlist_refreshing);
        } else {
            // The label flips at refreshHeight, e.g. 168 px at density 3.
            headerText.setText(height >= refreshHeight ? R.string.xlist_release_refresh : R.string.xlist_pull_refresh);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // lastY is -1 when no DOWN was seen since the last gesture ended. Starting from
                // here makes the first dy 0 instead of a jump.
                if (lastY < 0) {
                    lastY = ev.getRawY();
                }
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int height = headerText.getLayoutParams().height;
                // height > 0 lets an opened header be pushed back up. dy > 0 opens it only when
                // pulling down with the first row showing.
                if (!refreshing && getFirstVisiblePosition() == 0 && (height > 0 || dy > 0)) {
                    // Half the finger's travel opens the header.
                    setHeaderHeight(height + (int) (dy / 2));
                    // Pinning position 0 and consuming the event keeps the list from scrolling
                    // while the header grows.
                    setSelection(0);
                    return true;
                }
                break;
            default:
                // UP, CANCEL and any other action end the drag.
                lastY = -1;
                if (!refreshing && headerText.getLayoutParams().height > 0) {
                    // With no listener, even a full pull just closes the header.
                    if (headerText.getLayoutParams().height >= refreshHeight && listener != null) {
                        refreshing = true;
                        // The header holds at refreshHeight until stopRefresh closes it.
                        setHeaderHeight(refreshHeight);
                        listener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Auto load once the user's scroll stops at the end of the list.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() >= getCount() - 1) {
            // getCount includes the header and footer, so the end here means the footer is
            // showing.
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
