// Stand-in for the game's player manager: the players online.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    /** The players online; the list is live, so the stand-in server adds and removes through it. */
    public List<class_3222> method_14571() { return players; }
}
