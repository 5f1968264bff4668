package ivan.batalov.dice_wars;

import java.io.Serializable;

/**
 * A pair of ints: a hex cell (x = row, y = column) on maps, or a point in pixels. Equal by value,
 * so it serves as a HashMap key. Jackson reads it back from saved games through the no-argument
 * constructor and the public fields.
 */
public class Coordinate implements Serializable {
    public int x;
    public int y;

    public Coordinate() {
    }

    public Coordinate(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Coordinate)) return false;
        Coordinate c = (Coordinate) o;
        return x == c.x && y == c.y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
