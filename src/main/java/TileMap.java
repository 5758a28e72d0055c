/*
 * Loads a grid of tile indices from a bundled binary resource and draws the visible part from a
 * tileset image through the canvas. Each loader resets the grid and bounds and reads byte-sized
 * dimensions; loadMapWithTypes and loadMapCells then read the cells and pull in any border that
 * holds empty cells. setTileset and setViewSize must be called before draw, which skips negative
 * cells.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class TileMap {

    /**
     * Tiles per row of the tileset image, used to turn a tile index into a source column and row.
     */
    private int tilesAcross;
    String[][] enterDialog;
    private int viewCols;
    private int viewRows;
    /**
     * Both streams are static, so every TileMap shares them while a load runs.
     */
    private static DataInputStream stream;

    public TileMap() {
        this.cells = null;
        this.enterDialog = null;
        this.tileWidth = 1;
        this.tileHeight = 1;
        this.cols = 0;
        this.rightEdge = 0;
        this.leftEdge = 0;
        this.rows = 0;
        this.bottomEdge = 0;
        this.topEdge = 0;
        this.viewRows = 0;
        this.viewCols = 0;
    }

    /**
     * Inclusive playable bounds in cell coordinates, set by computeBounds.
     */
    int rightEdge;
    int bottomEdge;
    int leftEdge;
    int topEdge;

    /**
     * Starts from the full grid and pulls each side in by one cell if that border holds any
     * negative (empty) cell. It checks only inner cells of each border, not the corners. For an
     * 8-row map whose bottom row has -1 at column 3, bottomEdge becomes 6.
     */
    private void computeBounds() {
        this.leftEdge = 0;
        this.topEdge = 0;
        this.rightEdge = cols - 1;
        this.bottomEdge = rows - 1;
        for (int x = this.cells[0].length - 1 - 1; x > 0; x--) {
            if (this.cells[this.topEdge][x] < 0) {
                this.topEdge = 1;
                break;
            }
        }
        for (int x = this.cells[0].length - 1 - 1; x > 0; x--) {
            if (this.cells[this.bottomEdge][x] < 0) {
                this.bottomEdge -= 1;
                break;
            }
        }
        for (int y = this.cells.length - 1 - 1; y > 0; y--) {
            if (this.cells[y][this.leftEdge] < 0) {
                this.leftEdge = 1;
                break;
            }
        }
        for (int y = this.cells.length - 1 - 1; y > 0; y--) {
            if (this.cells[y][this.rightEdge] < 0) {
                this.rightEdge -= 1;
                return;
            }
        }
    }
    byte[] valuesX;
    byte[] valuesY;
    byte valueCount;
    int rows;
    int cols;
    /**
     * Tile index per cell, indexed [row][col]; negative values mean empty.
     */
    short[][] cells;

    public final void setTileset(LoadedImage tiles, int tW, int tH) {
        this.tileset = tiles;
        this.tileWidth = tW;
        this.tileHeight = tH;
        // tW must not exceed the image width, since draw divides by this count.
        this.tilesAcross = tileset.width / this.tileWidth;
    }

    byte[] keysX;
    byte[] keysY;
    byte keyCount;

    /**
     * Reads cols, rows and keyCount, then keyCount x,y byte pairs into keysX/keysY. Next come
     * valueCount and its pairs into valuesX/valuesY, then rows*cols cells row by row. All are
     * signed bytes, so a dimension is at most 127.
     */
    public final void loadMapWithTypes(String name) {
        this.cells = null;
        this.cols = 0;
        this.rightEdge = 0;
        this.leftEdge = 0;
        this.rows = 0;
        this.bottomEdge = 0;
        this.topEdge = 0;
        rawStream = getClass().getResourceAsStream(name);
        if (rawStream == null) {
            return;
        }
        stream = new DataInputStream(rawStream);
        if (stream == null) {
            return;
        }
        try {
            this.cols = stream.readByte();
            this.rows = stream.readByte();
            this.keyCount = stream.readByte();
            this.keysX = new byte[this.keyCount];
            this.keysY = new byte[this.keyCount];
            for (int i = 0; i < this.keyCount; i++) {
                this.keysX[i] = stream.readByte();
                this.keysY[i] = stream.readByte();
            }
            this.valueCount = stream.readByte();
            this.valuesX = new byte[this.valueCount];
            this.valuesY = new byte[this.valueCount];
            for (int j = 0; j < this.valueCount; j++) {
                this.valuesX[j] = stream.readByte();
                this.valuesY[j] = stream.readByte();
            }
            this.cells = new short[this.rows][this.cols];
            int cellIndex = 0;
            while (cellIndex < this.rows) {
                int k = 0;
                while (k < this.cols) {
                    this.cells[cellIndex][k] = stream.readByte();
                    k++;
                }
                cellIndex++;
            }
        } catch (Exception ex) {
            this.cells = null;
            this.cols = 0;
            this.rows = 0;
        } finally {
            try {
                rawStream.close();
                stream.close();
                rawStream = null;
                stream = null;
            } catch (Exception ex) {
            }
        }
        // Bounds are computed only when a grid was read; otherwise every edge stays 0.
        if (this.cols > 0 && this.rows > 0) {
            computeBounds();
            return;
        }
        return;
    }

    int tileWidth;
    int tileHeight;
    private static InputStream rawStream = null;
    private LoadedImage tileset = null;

    /**
     * Reads only the two dimensions and fills every cell with -1, so the map starts fully empty.
     * Bounds are not computed and stay 0.
     */
    public final void loadBlankMap(String name) {
        this.cells = null;
        this.cols = 0;
        this.rightEdge = 0;
        this.leftEdge = 0;
        this.rows = 0;
        this.bottomEdge = 0;
        this.topEdge = 0;
        rawStream = getClass().getResourceAsStream(name);
        if (rawStream == null) {
            return;
        }
        stream = new DataInputStream(rawStream);
        if (stream == null) {
            return;
        }
        try {
            this.cols = stream.readByte();
            this.rows = stream.readByte();
            this.cells = new short[this.rows][this.cols];
            int row = 0;
            while (row < this.rows) {
                int col = 0;
                while (col < this.cols) {
                    this.cells[row][col] = -1;
                    col++;
                }
                row++;
            }
        } catch (Exception ex) {
            this.cells = null;
            this.cols = 0;
            this.rows = 0;
        } finally {
            try {
                rawStream.close();
                stream.close();
                rawStream = null;
                stream = null;
            } catch (Exception ex) {
            }
        }
        if (this.cols > 0 && this.rows > 0) {
            return;
        }
        return;
    }

    /**
     * Same layout as loadMapWithTypes without the key and value lists: two dimension bytes, then
     * the cells.
     */
    public final void loadMapCells(String name) {
        this.cells = null;
        this.cols = 0;
        this.rightEdge = 0;
        this.leftEdge = 0;
        this.rows = 0;
        this.bottomEdge = 0;
        this.topEdge = 0;
        rawStream = getClass().getResourceAsStream(name);
        if (rawStream == null) {
            return;
        }
        stream = new DataInputStream(rawStream);
        if (stream == null) {
            return;
        }
        try {
            this.cols = stream.readByte();
            this.rows = stream.readByte();
            this.cells = new short[this.rows][this.cols];
            int row = 0;
            while (row < this.rows) {
                int col = 0;
                while (col < this.cols) {
                    this.cells[row][col] = stream.readByte();
                    col++;
                }
                row++;
            }
        } catch (Exception ex) {
            this.cells = null;
            this.cols = 0;
            this.rows = 0;
        } finally {
            try {
                rawStream.close();
                stream.close();
                rawStream = null;
                stream = null;
            } catch (Exception ex) {
            }
        }
        if (this.cols > 0 && this.rows > 0) {
            computeBounds();
            return;
        }
        return;
    }

    /**
     * Columns and rows needed to cover the view, rounded up plus one for a partly scrolled tile;
     * width 320 with 16-pixel tiles gives (320+15)/16+1 = 21.
     */
    public final void setViewSize(int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
        this.viewCols = (this.viewWidth + this.tileWidth - 1) / this.tileWidth + 1;
        this.viewRows = (this.viewHeight + this.tileHeight - 1) / this.tileHeight + 1;
    }

    int scrollX;

    /**
     * Draws only the cells under the view, from the scroll offset and clamped to the grid. Each
     * tile's source comes from its index: with 8 tiles across, index 19 is column 19%8 = 3 and row
     * 19/8 = 2.
     */
    public final void draw(int scrollX, int scrollY, GameCanvas2 screen) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        int startCol = Math.max(0, this.scrollX / this.tileWidth);
        int startRow = Math.max(0, this.scrollY / this.tileHeight);
        // A start equal to cols or rows gets past this check, but then the end equals the start
        // and nothing is drawn.
        if (startCol > this.cols || startRow > this.rows) {
            return;
        }
        int endCol = Math.min(this.cols, startCol + this.viewCols);
        int endRow = Math.min(this.rows, startRow + this.viewRows);
        int row = startRow;
        while (row < endRow) {
            int col = startCol;
            while (col < endCol) {
                int tileIdx = this.cells[row][col];
                if (tileIdx >= 0) {
                    screen.drawRegion(col * this.tileWidth - this.scrollX, row * this.tileHeight - this.scrollY, this.tileWidth, this.tileHeight, (tileIdx % this.tilesAcross) * this.tileWidth, (tileIdx / this.tilesAcross) * this.tileHeight, this.tileset);
                }
                col++;
            }
            row++;
        }
    }
    int scrollY;
    int viewWidth;
    int viewHeight;
}
