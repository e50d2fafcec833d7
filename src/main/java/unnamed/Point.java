/*
 * Holds a mutable pair of integer coordinates, x and y.
 */
package unnamed;

final class Point {
    int x;
    int y;

    Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
