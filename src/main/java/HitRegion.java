/**
 * Rectangle with an id for hit tests; contains excludes the edges, so with left 10 and width 20
 * only x from 11 to 29 counts.
 */
final class HitRegion {
    private int top;
    private int left;
    private int height;
    private int width;

    public int id;

    HitRegion(int left, int top, int width, int height, int id) {
        this.left = left;
        this.top = top;
        this.height = height;
        this.width = width;
        this.id = id;
    }

    public final boolean contains(int x, int y) {
        return (x > this.left && x < this.left + this.width) && (y > this.top && y < this.top + this.height);
    }
}
