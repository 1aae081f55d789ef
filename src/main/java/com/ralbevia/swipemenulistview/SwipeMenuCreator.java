/*
 * Callback interface with a single method that receives a SwipeMenu.
 */
package com.ralbevia.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
