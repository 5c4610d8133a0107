package com.gallaria.logistics.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.gallaria.logistics.R;

/**
 * Shows either its XML child (the content) or one of the loading, empty and error views it
 * inflates itself. Java, because callers use both viewState = and setViewState().
 */
public class MultiStateView extends FrameLayout {

    public enum ViewState {CONTENT, LOADING, EMPTY, ERROR}

    private final View loadingView;
    private final View emptyView;
    private final View errorView;
    private ViewState viewState = ViewState.CONTENT;

    public MultiStateView(Context context) {
        this(context, null);
    }

    public MultiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        loadingView = inflater.inflate(R.layout.view_state_loading, this, false);
        emptyView = inflater.inflate(R.layout.view_state_empty, this, false);
        errorView = inflater.inflate(R.layout.view_state_error, this, false);
        for (View v : new View[]{loadingView, emptyView, errorView}) {
            v.setVisibility(GONE);
            addView(v);
        }
    }

    public ViewState getViewState() {
        return viewState;
    }

    /** Shows the view of this state and hides the others. */
    public void setViewState(ViewState state) {
        viewState = state;
        View shown = getView(state);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(child == shown ? VISIBLE : GONE);
        }
    }

    /** The view of a state; for CONTENT the first child that is not a state view. */
    public View getView(ViewState state) {
        switch (state) {
            case LOADING:
                return loadingView;
            case EMPTY:
                return emptyView;
            case ERROR:
                return errorView;
            default:
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child != loadingView && child != emptyView && child != errorView) return child;
                }
                return null;
        }
    }
}
