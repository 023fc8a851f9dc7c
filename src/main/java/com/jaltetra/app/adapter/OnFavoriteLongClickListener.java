package com.jaltetra.app.adapter;

/**
 * Told of a long press on a row of SchoolListAdapter.
 */
public interface OnFavoriteLongClickListener {

    /**
     * @param index the row's position in the list last given to setItems
     */
    void onFavoriteItemLongClick(int index);
}
