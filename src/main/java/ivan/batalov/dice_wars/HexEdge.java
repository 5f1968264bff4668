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
        // Endpoints are summed, so swapping them gives the same hash, as equals needs. For
        // example, (0,0)-(1,2) gives xs 10 and ys 20, so 17 + 20*(-10) + 30 = -153.
        int xs = (int)(x0 * 10) + (int)(x1 * 10);
        int ys = (int)(y0 * 10) + (int)(y1 * 10);
        return 17 + ys * (xs - ys) + 3 * xs;
    }
}
