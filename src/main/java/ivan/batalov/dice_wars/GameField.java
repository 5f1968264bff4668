package ivan.batalov.dice_wars;

import android.util.SparseArray;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;

/**
 * Класс, отвечающий за генерацию карты
 */
public class GameField {
    // Размеры территорий
    int territorySize;
    // Желаемое соотношение сторон карты
    float sideRatio;
    // Регулирует различия в размерах территорий одной карты
    int terrDeviation;
    // Внутренние структуры данных для выявления территорий и клеток,
    // которые уже включены в какую-либо территорию. Используются для проверок,
    // чтобы клетки не могли участвовать в двух территориях
    public boolean[][] fieldMatrix;
    // Отношения между территориями
    public Map<Integer, Territory> fieldGraph;
    // Уже выявленные территории
    public SparseArray<Territory> territoriesList;
    // Число территорий на карте
    private int territoryCount;
    // Номера территорий на карте
    public int[][] terrMatrix;

    /**
     * Fields must be assigned before generateTerritories runs, because it reads terrDeviation
     * directly and its sideRatio overload reads sideRatio and territorySize.
     */
    public GameField(int fieldSize, int terrCount, int territorySize, float sideRatio, int terrDeviation) {
        this.territorySize = territorySize;
        this.sideRatio = sideRatio;
        this.terrDeviation = terrDeviation;
        generateTerritories(fieldSize, terrCount, territorySize);
        // Must follow generateTerritories, which is what sets territoriesList, fieldMatrix and
        // terrMatrix. The result is the same SparseArray, now with neighbour lists filled.
        territoriesList = buildConnections(territoriesList, fieldMatrix, terrMatrix);
    }

    /**
     * Fills each territory's neighbour list with the numbers of other territories that touch it.
     * Its own cells are left out by getAdjacentLand, so a territory never lists itself. Numbers
     * already in the list are not added again.
     */
    public static SparseArray<Territory> buildConnections(SparseArray<Territory> territoriesList, boolean[][] fieldMatrix, int[][] terrMatrix) {
        int pos;
        Territory curTerritory;
        int curTerrNum;

        for (pos = 0; pos < territoriesList.size(); pos++) {
            curTerrNum = territoriesList.keyAt(pos);
            curTerritory = territoriesList.get(curTerrNum);
            ArrayList<Integer> neighbors = curTerritory.getListOfNeighbors();
            for (Coordinate c : getAdjacentLand(curTerritory.getTerrLand(), fieldMatrix)) {
                if (!neighbors.contains(terrMatrix[c.x][c.y])) {
                    neighbors.add(terrMatrix[c.x][c.y]);
                }
            }
            curTerritory.setListOfNeighbors(neighbors);
            territoriesList.put(curTerrNum, curTerritory);
        }
        return territoriesList;
    }

    /**
     * Основной метод генератора поля
     * @param fieldSize - размер матрицы, в которой производится расстановка (fieldSize * 2 на fieldSize)
     * @param terrCount - желаемое число территорий
     * @param terrSize - желаемый размер территории
     * @return возвращает список территорий игрового поля
     */
    public SparseArray<Territory> generateTerritories(int fieldSize, int terrCount, int terrSize) {
        int curTerrNum;
        // This local hides the field of the same name until it is stored at the end of the method.
        SparseArray<Territory> territoriesList = new SparseArray<Territory>();
        Territory curTerritory;
        double rand;
        // The width is twice the height, leaving room for the field to grow sideways.
        boolean[][] fieldMatrix = new boolean[fieldSize * 2][fieldSize];
        Random randomGenerator = new SecureRandom();
        rand = randomGenerator.nextDouble();
        // The size varies by at most one cell. With terrSize 5 and terrDeviation 2, the size is 4,
        // 5 or 6 with chances 0.25, 0.5 and 0.25. Any other non-zero deviation uses 0.1 instead.
        // Zero keeps every territory at exactly terrSize.
        int curTerrSize = terrSize;
        if (terrDeviation != 0) {
            double threshold = (terrDeviation == 2 ? 0.25 : 0.1);
            if (rand < threshold) {
                curTerrSize -= 1;
            } else if (rand > (1 - threshold)) {
                curTerrSize += 1;
            }
        }
        ArrayList<Coordinate> spaceList = new ArrayList<>();
        ArrayList<Coordinate> curTerritoryCoords;
        // -1 marks a cell that belongs to no territory. Otherwise the cell holds its territory
        // number.
        terrMatrix = new int[fieldMatrix.length][fieldMatrix[0].length];
        for (int i = 0; i < terrMatrix.length; i++) {
            for (int j = 0; j < terrMatrix[0].length; j++) {
                terrMatrix[i][j] = -1;
            }
        }
        Coordinate firstCoord;
        curTerritory = new Territory();
        curTerritoryCoords = new ArrayList<>();
        // The first territory is seeded in the middle of the matrix so the field can grow in every
        // direction.
        firstCoord = new Coordinate((fieldSize), (fieldSize / 2));
        curTerritoryCoords.add(firstCoord);
        fieldMatrix[firstCoord.x][firstCoord.y] = true;
        terrMatrix[firstCoord.x][firstCoord.y] = 0;
        // Grows by one random free cell next to the territory per step. The territory therefore
        // stays in one connected piece.
        while (curTerritoryCoords.size() < curTerrSize) {
            spaceList = getAdjacentEmpty(curTerritoryCoords, fieldMatrix);
            rand = randomGenerator.nextDouble();
            Coordinate curCoord = spaceList.get((int)Math.floor(rand * spaceList.size()));
            curTerritoryCoords.add(curCoord);
            fieldMatrix[curCoord.x][curCoord.y] = true;
            terrMatrix[curCoord.x][curCoord.y] = 0;
        }
        curTerritory.setTerrLand(curTerritoryCoords);
        curTerritory.setTerritoryNumber(0);
        territoriesList.put(curTerritory.getTerritoryNumber(), curTerritory);
        // Territory numbers are 0 to terrCount - 1. When terrCount is 1 or less, only territory 0
        // is built.
        for (curTerrNum = 1; curTerrNum < terrCount; curTerrNum++) {
            curTerritory = new Territory();
            curTerritory.setTerritoryNumber(curTerrNum);
            rand = randomGenerator.nextDouble();
            curTerrSize = terrSize;
            if (terrDeviation != 0) {
                double threshold = (terrDeviation == 2 ? 0.25 : 0.1);
                if (rand < threshold) {
                    curTerrSize -= 1;
                } else if (rand > (1 - threshold)) {
                    curTerrSize += 1;
                }
            }
            curTerritoryCoords = new ArrayList<>();
            // Candidate start cells are free cells touching existing land. This is how each new
            // territory joins the map and keeps it connected.
            spaceList = getAdjacentEmpty(fieldMatrix, sideRatio);
            // Ищем стартовую точку, вокруг которой достаточно свободного места
            // для всей территории; неподходящие точки исключаем из поиска
            while (curTerritoryCoords.isEmpty()) {
                rand = randomGenerator.nextDouble();
                Coordinate curCoord = spaceList.get((int)Math.floor(rand * spaceList.size()));
                // curTerritoryCoords is still empty here, so this asks for room for the full
                // curTerrSize.
                if (isEnoughSpace(curCoord, fieldMatrix, curTerrSize - curTerritoryCoords.size())) {
                    curTerritoryCoords.add(curCoord);
                    fieldMatrix[curCoord.x][curCoord.y] = true;
                    terrMatrix[curCoord.x][curCoord.y] = curTerrNum;
                } else {
                    // A rejected start is dropped so it cannot be drawn again.
                    spaceList.remove(curCoord);
                }
            }
            // Growth follows the same rule as for the first territory. The space check above
            // showed the start cell's free region has at least curTerrSize cells.
            while (curTerritoryCoords.size() < curTerrSize) {
                spaceList = getAdjacentEmpty(curTerritoryCoords, fieldMatrix);
                rand = randomGenerator.nextDouble();
                Coordinate curCoord = spaceList.get((int)Math.floor(rand * spaceList.size()));
                curTerritoryCoords.add(curCoord);
                fieldMatrix[curCoord.x][curCoord.y] = true;
                terrMatrix[curCoord.x][curCoord.y] = curTerrNum;
            }
            // Теперь мы точно можем создать территорию в выявленных координатах
            curTerritory.setTerrLand(curTerritoryCoords);
            territoriesList.put(curTerritory.getTerritoryNumber(), curTerritory);
        }
        // The generated matrix is published only after every territory is placed.
        this.fieldMatrix = fieldMatrix;
        this.territoriesList = territoriesList;
        this.territoryCount = territoriesList.size();
        return territoriesList;
    }

    /**
     * Проверяем, достаточно ли свободного места для генерации территории в генераторе поля
     * @param startCell координаты начальной точки
     * @param fieldMatrix
     * @param size размер территории
     * @return да/нет
     */
    public boolean isEnoughSpace(Coordinate startCell, boolean[][] fieldMatrix, int size) {
        ArrayList<Coordinate> curTerritoryCoords = new ArrayList<>();
        curTerritoryCoords.add(startCell);
        ArrayList<Coordinate> spaceList = getAdjacentEmpty(curTerritoryCoords, fieldMatrix);
        // Stops early once enough cells are found, or when a ring adds nothing because the region
        // is enclosed.
        while (curTerritoryCoords.size() < size && spaceList.size() != 0) {
            curTerritoryCoords.addAll(spaceList);
            spaceList = getAdjacentEmpty(curTerritoryCoords, fieldMatrix);
        }
        return curTerritoryCoords.size() >= size;
    }

    /**
     * Проверяем сожержимое точки на то, свободна она или нет
     * @param fieldMatrix
     * @return список координат свободных вокруг точек
     */
    public ArrayList<Coordinate> getAdjacentEmpty(boolean[][] fieldMatrix) {
        ArrayList<Coordinate> spaceList = new ArrayList<>();
        Coordinate coords;
        for (int i = 0; i < fieldMatrix.length; i++) {
            for (int j = 0; j < fieldMatrix[0].length; j++) {
                // Проверка на тип ячейки. true = шестиугольник уже создан, false = появился для поиска
                if (!fieldMatrix[i][j]) {
                    continue;
                }
                // The six hex neighbours are (±1,0), (0,±1), (+1,-1) and (-1,+1), the same offsets
                // used by getAdjacent.
                coords = new Coordinate(i - 1, j);
                if ((i - 1 >= 0) && !fieldMatrix[i - 1][j] &&
                        !spaceList.contains(coords)) {
                    spaceList.add(coords);
                }
                coords = new Coordinate(i + 1, j);
                if (((i + 1) < fieldMatrix.length) && !fieldMatrix[i + 1][j] &&
                        !spaceList.contains(coords)) {
                    spaceList.add(coords);
                }
                coords = new Coordinate(i, j - 1);
                if (((j -  1) >= 0) && !fieldMatrix[i][j - 1] &&
                        !spaceList.contains(coords)) {
                    spaceList.add(coords);
                }
                coords = new Coordinate(i, j + 1);
                if (((j + 1) < fieldMatrix[0].length) && !fieldMatrix[i][j + 1] &&
                        !spaceList.contains(coords)) {
                    spaceList.add(coords);
                }
                coords = new Coordinate(i + 1, j - 1);
                if (((i + 1) < fieldMatrix.length) && ((j - 1) >= 0) && !fieldMatrix[i + 1][j - 1] &&
                        !spaceList.contains(coords)) {
                    spaceList.add(coords);
                }
                coords = new Coordinate(i - 1, j + 1);
                if (((i - 1) >= 0) && ((j + 1) < fieldMatrix[0].length) && !fieldMatrix[i - 1][j + 1] &&
                        !spaceList.contains(coords)) {
                    spaceList.add(coords);
                }
            }
        }
        return spaceList;
    }

    /**
     * Проверяем сожержимое точки на то, свободна она или нет
     * @param fieldMatrix
     * @param sideRatio соотношение сторон
     * @return список координат свободных вокруг точек
     */
    public ArrayList<Coordinate> getAdjacentEmpty(boolean[][] fieldMatrix, float sideRatio) {
        ArrayList<Coordinate> spaceList = new ArrayList<>();
        Coordinate coords;
        float maxX, minX, maxY, minY;
        maxX = 0;
        // The horizontal position of a cell is x + 0.5*y. This starts minX at the largest value
        // possible in the matrix, and minY one past the last index, so the first candidate
        // replaces both.
        minX = (fieldMatrix.length - 1) + 0.5f * (fieldMatrix[0].length - 1);
        maxY = 0;
        minY = fieldMatrix[0].length;
        for (int i = 0; i < fieldMatrix.length; i++) {
            for (int j = 0; j < fieldMatrix[0].length; j++) {
                // Проверка на тип ячейки. true = шестиугольник уже создан, false = появился для поиска
                if (!fieldMatrix[i][j]) {
                    continue;
                }
                coords = new Coordinate(i - 1, j);
                if ((i - 1 >= 0) && !fieldMatrix[i - 1][j] &&
                        !spaceList.contains(coords)) {
                    spaceList.add(coords);
                    maxX = Math.max(coords.x + 0.5f * coords.y, maxX);
                    minX = Math.min(coords.x + 0.5f * coords.y, minX);
                    maxY = Math.max(coords.y, maxY);
                    minY = Math.min(coords.y, minY);
                }
                coords = new Coordinate(i + 1, j);
                if (((i + 1) < fieldMatrix.length) && !fieldMatrix[i + 1][j] &&
                        !spaceList.contains(coords)) {
                    spaceList.add(coords);
                    maxX = Math.max(coords.x + 0.5f * coords.y, maxX);
                    minX = Math.min(coords.x + 0.5f * coords.y, minX);
                    maxY = Math.max(coords.y, maxY);
                    minY = Math.min(coords.y, minY);
                }
                coords = new Coordinate(i, j - 1);
                if (((j -  1) >= 0) && !fieldMatrix[i][j - 1] &&
                        !spaceList.contains(coords)) {
                    spaceList.add(coords);
                    maxX = Math.max(coords.x + 0.5f * coords.y, maxX);
                    minX = Math.min(coords.x + 0.5f * coords.y, minX);
                    maxY = Math.max(coords.y, maxY);
                    minY = Math.min(coords.y, minY);
                }
                coords = new Coordinate(i, j + 1);
                if (((j + 1) < fieldMatrix[0].length) && !fieldMatrix[i][j + 1] &&
                        !spaceList.contains(coords)) {
                    spaceList.add(coords);
                    maxX = Math.max(coords.x + 0.5f * coords.y, maxX);
                    minX = Math.min(coords.x + 0.5f * coords.y, minX);
                    maxY = Math.max(coords.y, maxY);
                    minY = Math.min(coords.y, minY);
                }
                coords = new Coordinate(i + 1, j - 1);
                if (((i + 1) < fieldMatrix.length) && ((j - 1) >= 0) && !fieldMatrix[i + 1][j - 1] &&
                        !spaceList.contains(coords)) {
                    spaceList.add(coords);
                    maxX = Math.max(coords.x + 0.5f * coords.y, maxX);
                    minX = Math.min(coords.x + 0.5f * coords.y, minX);
                    maxY = Math.max(coords.y, maxY);
                    minY = Math.min(coords.y, minY);
                }
                coords = new Coordinate(i - 1, j + 1);
                if (((i - 1) >= 0) && ((j + 1) < fieldMatrix[0].length) && !fieldMatrix[i - 1][j + 1] &&
                        !spaceList.contains(coords)) {
                    spaceList.add(coords);
                    maxX = Math.max(coords.x + 0.5f * coords.y, maxX);
                    minX = Math.min(coords.x + 0.5f * coords.y, minX);
                    maxY = Math.max(coords.y, maxY);
                    minY = Math.min(coords.y, minY);
                }
            }
        }
        // Вычисляем пропорции
        float curAspectRatio, curHeight, curWidth;
        curHeight = maxY - minY;
        curWidth = maxX - minX;
        // This is height over width divided by the target. Below 1 the candidate area is too wide,
        // above 1 too tall, and exactly 1 is left untrimmed.
        curAspectRatio = curHeight / curWidth;
        curAspectRatio /= sideRatio;
        // Если получается альбомная ориентация, вырезаем вытянутые ячейки слева и справа
        if (curAspectRatio < 1) {
            // With width 20 and territorySize 9, the cut is min(5, 6) = 5 on each side. This uses
            // the field territorySize, not the terrSize argument.
            float stretchedX = Math.min(curWidth / 4, (float) Math.sqrt(territorySize) * 2);
            minX += stretchedX;
            maxX -= stretchedX;
            int initSize = spaceList.size();
            ListIterator<Coordinate> iterator = spaceList.listIterator();
            // The list is never cut below half of its size. For example, out of 10 candidates
            // removal stops at 5. Edge cells later in the scan order can therefore remain.
            while (iterator.hasNext() && (spaceList.size() * 2 > initSize)) {
                coords = iterator.next();
                // Проверка на удлиненность ячеек. Такую ячейку мы не засеваем
                if ((coords.x + 0.5f * coords.y < minX) || (coords.x + 0.5f * coords.y > maxX)) {
                    iterator.remove();
                }
            }
        }
        // Вырезаем вытянутые ячейки сверху и снизу
        if (curAspectRatio > 1) {
            // Same trimming as above, applied to the rows at the top and bottom.
            float stretchedY = Math.min(curHeight / 4, (float) Math.sqrt(territorySize) * 2);
            minY += stretchedY;
            maxY -= stretchedY;
            int initSize = spaceList.size();
            ListIterator<Coordinate> iterator = spaceList.listIterator();
            while (iterator.hasNext() && (spaceList.size() * 2 > initSize)) {
                coords = iterator.next();
                // Проверка на удлиненность ячеек. Такую ячейку мы не засеваем
                if ((coords.y < minY) || (coords.y > maxY)) {
                    iterator.remove();
                }
            }
        }
        return spaceList;
    }

    /**
     * Проверяем сожержимое точки на то, свободна она или нет
     * @param fieldMatrix
     * @param territoryCoords координаты уже имеющихся на поле клеток
     * @return список координат свободных вокруг точек
     */
    public ArrayList<Coordinate> getAdjacentEmpty(ArrayList<Coordinate> territoryCoords, boolean[][] fieldMatrix) {
        ArrayList<Coordinate> spaceList = new ArrayList<>();
        ArrayList<Coordinate> adjacentCoords;
        for (Coordinate coord : territoryCoords) {
            adjacentCoords = getAdjacent(coord.x, coord.y, fieldMatrix);
            for (Coordinate adjCoord: adjacentCoords) {
                if (!fieldMatrix[adjCoord.x][adjCoord.y] && !spaceList.contains(adjCoord) &&
                        !territoryCoords.contains(adjCoord)) {
                    spaceList.add(adjCoord);
                }
            }
        }
        return spaceList;
    }

    /**
     * Проверка на нарушение целостности поля
     */
    public boolean isInterconnected(boolean[][] fieldMatrix) {
        boolean result = false;

        ArrayList<Coordinate> nbrsList = new ArrayList<>();
        int cellCount = 0;
        for (int i = 0; i < fieldMatrix.length; i++) {
            for (int j = 0; j < fieldMatrix[0].length; j++) {
                // Starts the flood from the first land cell in row-major order while counting all
                // land cells.
                if (nbrsList.isEmpty() && fieldMatrix[i][j]) {
                    nbrsList.add(new Coordinate(i, j));
                }
                cellCount += (fieldMatrix[i][j] ? 1 : 0);
            }
        }
        ArrayList<Coordinate> adjacentLand = getAdjacentLand(nbrsList, fieldMatrix);
        // getAdjacentLand returns only cells not yet in nbrsList, so the loop ends once the group
        // stops growing.
        while (!adjacentLand.isEmpty()) {
            nbrsList.addAll(adjacentLand);
            adjacentLand = getAdjacentLand(nbrsList, fieldMatrix);
        }
        if (nbrsList.size() == cellCount) {
            result = true;
        }
        return result;
    }

    /**
     * Возвращает клетки суши, у которых среди соседей есть и суша, и свободные клетки
     */
    public ArrayList<Coordinate> getBoundary(boolean[][] fieldMatrix) {
        ArrayList<Coordinate> boundary = new ArrayList<>();
        ArrayList<Coordinate> allAdjacent;
        for (int i = 0; i < fieldMatrix.length; i++) {
            for (int j = 0; j < fieldMatrix[0].length; j++) {
                if (!fieldMatrix[i][j]) {
                    continue;
                }
                allAdjacent = getAdjacent(i, j, fieldMatrix);
                boolean hasWater = false;
                boolean hasLand = false;
                for (Coordinate adjCoord : allAdjacent) {
                    if (hasWater || !fieldMatrix[adjCoord.x][adjCoord.y]) {
                        hasWater = true;
                    }
                    if (hasLand || fieldMatrix[adjCoord.x][adjCoord.y]) {
                        hasLand = true;
                    }
                }
                if (hasWater && hasLand) {
                    boundary.add(new Coordinate(i, j));
                }
            }
        }
        return boundary;
    }

    /**
     * Получаем координаты всех шестиугольников, соседних с указаной точке на расстоянии в один
     * @param x значение координаты x центра точки
     * @param y значение координаты y центра точки
     * @param fieldMatrix
     * @return список координат шестиугольников-соседей
     */
    public static ArrayList<Coordinate> getAdjacent(int x, int y, boolean[][] fieldMatrix) {
        ArrayList<Coordinate> adjacentCoords = new ArrayList<>();

        // Добавляем шесть соседних координат, если они не выходят за пределы поля
        // (x - 1, y)
        if (x - 1 >= 0) {
            adjacentCoords.add(new Coordinate(x - 1, y));
        }
        // (x + 1, y)
        if (x + 1 < fieldMatrix.length) {
            adjacentCoords.add(new Coordinate(x + 1, y));
        }
        // (x, y - 1)
        if (y - 1 >= 0) {
            adjacentCoords.add(new Coordinate(x, y - 1));
        }
        // (x, y + 1)
        if (y + 1 < fieldMatrix[0].length) {
            adjacentCoords.add(new Coordinate(x, y + 1));
        }
        // (x + 1, y - 1)
        if ((x + 1 < fieldMatrix.length) && (y - 1 >= 0)) {
            adjacentCoords.add(new Coordinate(x + 1, y - 1));
        }
        // (x - 1, y + 1)
        if (x - 1 >= 0 && y + 1 < fieldMatrix[0].length) {
            adjacentCoords.add(new Coordinate(x - 1, y + 1));
        }
        return adjacentCoords;
    }

    /**
     * Получаем координаты всех точек, соседних с данными на расстояниее одной
     * @param territoryCoords координаты начальных точек
     * @param fieldMatrix
     * @return список координат
     */
    public static ArrayList<Coordinate> getAdjacentLand(ArrayList<Coordinate> territoryCoords, boolean[][] fieldMatrix) {
        ArrayList<Coordinate> spaceList = new ArrayList<>();
        ArrayList<Coordinate> adjacentCoords;
        for (Coordinate coord : territoryCoords) {
            adjacentCoords = getAdjacent(coord.x, coord.y, fieldMatrix);
            for (Coordinate adjCoord: adjacentCoords) {
                if (fieldMatrix[adjCoord.x][adjCoord.y] && !territoryCoords.contains(adjCoord) &&
                        !spaceList.contains(adjCoord)) {
                    spaceList.add(adjCoord);
                }
            }
        }
        return spaceList;
    }

    /**
     * Проверка на нарушение связности поля
     * @param coord
     * @param fieldMatrix
     * @return да/нет
     */
    public boolean isBreakingPoint(Coordinate coord, boolean[][] fieldMatrix) {
        boolean result;
        // Clears the cell in the caller's matrix and leaves it cleared; the caller sees the
        // changed matrix.
        fieldMatrix[coord.x][coord.y] = false;
        result = !isInterconnected(fieldMatrix);
        return result;
    }

    public int getTerritoryCount() {
        return territoryCount;
    }
}
