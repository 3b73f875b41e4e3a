/*
 * Holds the expanded flag and the component id for a view implementing ExpandableWidget, and saves
 * and restores them through a Bundle. On restore, when the widget was expanded, it notifies a
 * parent CoordinatorLayout so the views that depend on this one are updated.
 */
package app.widget;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;

/**
 * Utility class to keep track of the expand state of a widget that implements
 * the {@link ExpandableWidget} interface.
 */
public final class ExpandableWidgetHelper {

    public final View view;
    public boolean expanded = false;
    public int expandedComponentId = 0;

    public ExpandableWidgetHelper(ExpandableWidget widget) {
        // The widget must also be a View, or this cast throws ClassCastException.
        this.view = (View) widget;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpandedComponentId(int id) {
        this.expandedComponentId = id;
    }

    public int getExpandedComponentId() {
        return this.expandedComponentId;
    }

    public final void requestParentLayout() {
        ViewParent parent = view.getParent();
        // Only a direct CoordinatorLayout parent is notified; any other parent is left alone.
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout) parent).dispatchDependentViewsChanged(view);
        }
    }

    public void onRestoreInstanceState(Bundle savedState) {
        // The keys match those written in onSaveInstanceState. A missing key restores a collapsed
        // state with id 0.
        expanded = savedState.getBoolean("expanded", false);
        expandedComponentId = savedState.getInt("expandedComponentIdHint", 0);
        if (expanded) {
            // Let the parent coordinator refresh the views that depend on this widget
            requestParentLayout();
        }
    }

    public Bundle onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", expanded);
        bundle.putInt("expandedComponentIdHint", expandedComponentId);
        return bundle;
    }
}
