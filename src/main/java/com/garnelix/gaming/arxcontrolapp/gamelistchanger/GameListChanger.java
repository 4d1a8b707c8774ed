package com.garnelix.gaming.arxcontrolapp.gamelistchanger;

import java.util.List;
import java.util.Map;

/**
 * Changes the list of Map objects that represent available games. This is akin to STL algorithms
 * where an adapter is passed a list of objects, and returns back a list as well (for rvalue/move
 * returns). Implementations may modify the list in-place.
 */
public interface GameListChanger {
    /**
     * Returns the list to use next, which may be the same object as the argument after in-place
     * changes, so callers should chain on the returned value.
     */
    List<Map<String, Object>> apply(List<Map<String, Object>> list);
}
