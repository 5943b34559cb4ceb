/*
 * Holds a single AStar instance exposed through a public field.
 */
package co.melvetro.ot.pathfinding;

public class clsPathfinding {
    public AStar AStar;

    public clsPathfinding() {
        AStar = new AStar();
    }

}
