/* Stand-in for the Play Games client's TurnBasedMatchBuffer: a list of matches. */
package com.google.android.gms.games.multiplayer.turnbased;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds its own copy of the given list; release() just empties it.
 */
public class TurnBasedMatchBuffer implements Iterable<TurnBasedMatch> {
    private final List<TurnBasedMatch> matches;

    public TurnBasedMatchBuffer(List<TurnBasedMatch> matches) {
        this.matches = new ArrayList<>(matches);
    }

    public int getCount() {
        return matches.size();
    }

    public TurnBasedMatch get(int i) {
        return matches.get(i);
    }

    public void release() {
        matches.clear();
    }

    @Override
    public Iterator<TurnBasedMatch> iterator() {
        return matches.iterator();
    }
}
