package com.renmeren.crossfade;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renmeren.crossfade.basic.R;

import java.util.Map;

/**
 * Common base class for the tool screens, which host a PrimaryToolView and an optional panel
 * shown just above it.
 */

public class ToolScreen extends PercentageLayout implements
        SelectableItemsView.ItemClickListener {
    /**
     * Null until initToolView runs. Subclasses call it after inflating their layout and before
     * setState or refreshTools.
     */
    protected PrimaryToolView toolView;
    protected WorkspaceMode state = WorkspaceMode.Unknown;
    protected View panel;

    public ToolScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void initToolView() {
        toolView = findViewById(R.id.toolView);
        toolView.setItemClickListener(this);
    }

    /**
     * Replaces any existing panel; passing null only removes it. The panel takes 0.14 of the
     * height directly above the tool view. For example, a tool view top of 0.86 puts the panel at
     * 0.72–0.86.
     */
    protected void setPanel(View panel) {
        if (this.panel != null) {
            removeView(this.panel);
            this.panel = null;
        }
        if (panel == null) {
            return;
        }

        addView(panel);
        PercentageLayoutParams toolViewParams = (PercentageLayoutParams) toolView.getLayoutParams();
        // The cast requires the panel's layout params to be PercentageLayoutParams.
        PercentageLayoutParams panelParams = (PercentageLayoutParams) panel.getLayoutParams();
        panelParams.top = toolViewParams.top - 0.14f;
        panelParams.left = 0;
        panelParams.width = 1;
        panelParams.height = 0.14f;
        panel.setLayoutParams(panelParams);
        panel.setVisibility(VISIBLE);
        panel.setBackgroundColor(0xFF5E6266);
        this.panel = panel;
        requestLayout();
    }

    @Override
    public void onItemClick(View source, Object event) {
        // Events from the tool view are MenuAction values. Anything else goes to onOtherEvent.
        if (source == toolView) {
            onCommand((MenuAction) event);
        } else {
            onOtherEvent(source, event);
        }
    }

    protected void onOtherEvent(View source, Object event) {

    }

    protected void onCommand(MenuAction command) {

    }

    /**
     * Refreshes button enable/disable states.
     */
    void setToolStates(Map<MenuAction, ButtonWithText> toolStates) {
        // Subclasses must override this, because setState and refreshTools call it.
        throw new UnsupportedOperationException();
    }

    void setState(WorkspaceMode newState) {
        this.state = newState;
        // The mode is set before refreshTools so the buttons come from the new state.
        toolView.setMode(newState);
        refreshTools();
    }

    void onTick() {
        // default implementation does nothing
    }

    /**
     * Displays a transparent overlay with text and a rounded rect highlighting something on the
     * screen.
     *
     * @param highlightedView - the view covered by the specified highlightedRect
     * @param highlightedRect - the rectangle to highlight
     * @param text            - text to display
     * @return true if a new highlight was added. This is false instead if a highlight overlay
     * is already shown.
     */
    protected boolean showHighlight(View highlightedView, RectF highlightedRect, String text) {
        // Only one overlay may exist at a time.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof HighlightOverlayView) {
                return false;
            }
        }

        HighlightOverlayView highlightView = new HighlightOverlayView(getContext());
        PercentageLayoutParams layoutParams = new PercentageLayoutParams();
        layoutParams.top = 0;
        layoutParams.left = 0;
        layoutParams.width = 1;
        layoutParams.height = 1;
        highlightView.setLayoutParams(layoutParams);
        // addView appends the overlay, so it is drawn above the other children. The rect is then
        // mapped into the overlay's coordinates.
        addView(highlightView);
        highlightView.setHighlightedRect(LayoutUtil.mapRect(highlightedView, highlightView, highlightedRect));
        highlightView.setText(text);
        requestLayout();
        return true;
    }

    void refreshTools() {
        setToolStates(toolView.getToolButtons(state));
    }
}
