/*
 * Callback that passes an updated Favorite to its listener.
 */
package com.lorvavex.singbus.interfaces;

import com.lorvavex.singbus.domain.Favorite;

public interface OnUpdateFavoriteListener
{
    void onUpdateFavorite(Favorite favorite);
}
