package ivan.batalov.dice_wars;

/**
 * Вспомогательный класс для представления ребер
 */
public class HexEdge {
    public float x0 = 0;
    public float y0 = 0;
    public float x1 = 0;
    public float y1 = 0;

    public HexEdge(float x0, float y0, float x1, float y1) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HexEdge)) {
            return false;
        }
        HexEdge otherEdge = (HexEdge)obj;
        return ((Math.abs(otherEdge.x0 - x0) < 0.1) && (Math.abs(otherEdge.y0 - y0) < 0.1) &&
                (Math.abs(otherEdge.x1 - x1) < 0.1) && (Math.abs(otherEdge.y1 - y1) < 0.1)) ||
               ((Math.abs(otherEdge.x1 - x0) < 0.1) && (Math.abs(otherEdge.y1 - y0) < 0.1) &&
                (Math.abs(otherEdge.x0 - x1) < 0.1) && (Math.abs(otherEdge.y0 - y1) < 0.1));
    }

    @Override
    public int hashCode() {
        // Edges within 0.1 of each other are equal, and such edges can lie on both sides of any
        // rounding step, so only a constant hash agrees with equals.
        return 17;
    }
}
