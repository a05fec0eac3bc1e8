/*
 * Shows a scrolling list inside this view, either a vertical list of backgrounds or a fixed-column
 * grid of colors, depending on the tag given to populateMenu. Construction does nothing beyond the
 * superclass. populateMenu inflates the layout into this view, finds the RecyclerView and then
 * attaches a matching adapter and layout manager. The public adapter and recyclerView fields stay
 * null until it runs.
 */
package com.lanveria.customComponents;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.lanveria.R;
import com.lanveria.adapters.BackgroundsAdapter;
import com.lanveria.adapters.ColorsAdapter;

public class GridMenuView extends MenuView {
    
    public static final String LOG_TAG = "GridMenuView";
    /**
     * Set by populateMenu: a LinearLayoutManager for backgrounds, otherwise a GridLayoutManager.
     */
    RecyclerView.LayoutManager layoutManager;

    Context context;
    public RecyclerView.Adapter adapter;
    public RecyclerView recyclerView;
    View thisView;

    public GridMenuView(Context context) {
        this(context, null);
    }
    
    public GridMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public GridMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Inflates with this view as root, so the layout's views become children of this GridMenuView
     * before the RecyclerView is looked up.
     */
    public void populateMenu(Context context, String tag) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        thisView = inflater.inflate(R.layout.layout_grid_menu_view, this);

        recyclerView = (RecyclerView) thisView.findViewById(R.id.menu_container);      

        // The tag is compared without regard to case. Any other tag, including null, falls through
        // to the color grid.
        if ("background".equalsIgnoreCase(tag)) {
            adapter = new BackgroundsAdapter(context);
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        } else {
            int numOfColumns = ColorsAdapter.NUM_OF_COLUMNS;
            adapter = new ColorsAdapter(context);
            layoutManager = new GridLayoutManager(context, numOfColumns, LinearLayoutManager.VERTICAL, false);
            // Only the grid branch declares a fixed size, which lets RecyclerView skip
            // re-measuring itself when adapter contents change.
            recyclerView.setHasFixedSize(true);
        }

        // The layout manager is attached before the adapter, so the adapter's items are laid out
        // by the manager chosen above.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }
}
