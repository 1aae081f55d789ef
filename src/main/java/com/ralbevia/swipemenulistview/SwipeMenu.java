package com.ralbevia.swipemenulistview;

/**
 * The menu of a swipe-menu list row, handed to a SwipeMenuCreator.
 */
public class SwipeMenu {
}
