package co.melvetro.ot.geometry;

import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.SizeOf;

import java.util.Objects;

/* Line and Point are used as vector within the math class operations
* */
public class Plane implements SizeOf {


    public final Point3D p; //Some point coordinates within the plane
    public final Point3D n; //The plane's normal (normalized)

    public Plane(Point3D p,Point3D n){
        this.p=p;
        // The normal is scaled to unit length, so a zero-length normal gives NaN components.
        this.n=n.multiplyScalar(1d/n.getLength());
    }

    public static Plane fromPoints(Point3D a, Point3D b){
        // The normal is a cross b, so a and b act as direction vectors. Parallel vectors give a
        // zero normal.
        Point3D n= a.crossProduct(b);
        return new Plane(a,n);
    } 

    @Override
    public int sizeOf() {
        // Only two points are stored, so the size counts as twice one point.
        return this.p.sizeOf()*2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Plane)) return false;
        Plane plane = (Plane) o;
        return Objects.equals(p, plane.p) && Objects.equals(n, plane.n);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p, n);
    }

    /**
     * Check for parallelism
    * */
    public boolean isParallel(Line3D l){       
        return oT.eq(n.scalarProduct(l.getDirection()),0d);
    }
    /**
     * Used to verify if a point is in the plane
     * @param m A point to be verified
     * @return True if the point is in the plane
    * */
    public boolean isInPlane(Point3D m){
        // This is zero exactly when p − m is orthogonal to the normal. oT.eq gives it a tolerance.
        return oT.eq(n.scalarProduct(p.subtractVector(m)),0d);
    }
    /**
     * Used to verify if a line is in the plane
     * @param l A line to be verified
     * @return True if the line is in the plane
     * */
    public boolean isInPlane(Line3D l){       
        // A line parallel to the plane lies in it only if its start point does.
        return isParallel(l)?isInPlane(l.start):false;
    }

    /**
     * Finds the closest point PI on the plane
    * */
    public Point3D getClosestPoint(Point3D m){
    	return getClosestPointInPlane(m);
    }
    protected Point3D getClosestPointInPlane(Point3D m) {
        if(isInPlane(m)) return m;
        else{
            // m + t n  (for some t, that n*(m+tn-p) = 0)
            double t = n.scalarProduct(this.p)-n.x*m.x-n.y*m.y-n.z*m.z;
            double length = n.getLength();
            Point3D cp= new Point3D(n.x*t/length,n.y*t/length,n.z*t/length);
            cp = m.addVector(cp);
            return cp;
        }
    }
    /**
     * Finds the closest point on the plane to a line
     * @param l The line line to project to the plain
     * @return The intersection point of the line with the plane;
     * if the line is parallel then it's simply the first point projected
     * */
    public Point3D getClosestPoint(Line3D l){

        if(isParallel(l)) return getClosestPointInPlane(l.start);
        else{
            Point3D lm=l.getDirection();//Point containing components of line directional vector
            // Solves n·(start + t·dir − p) = 0 for t. The divisor is nonzero because the parallel
            // case returned earlier.
            double t=this.p.subtractVector(l.start).scalarProduct(n)/lm.scalarProduct(n);                  

            Point3D closest=l.start.addVector(lm.multiplyScalar(t));
            // For a finite segment whose hit falls outside it, the nearer end is projected: the
            // start when t < 0, otherwise the end.
            if(!l.infinite && !l.isPointOnLine(closest))
            	return getClosestPointInPlane(t<0d?l.start:l.end);
            else
            	return closest;
        }
    }

    /**
     * Used to get the shortest connection between this plane and line
     * @param l A line
     * @return The shortest connection between the line and the plane
    * */
    public Line3D getShortestConnection(Line3D l){

        Point3D pp = this.getClosestPoint(l);
        // When the segment touches the plane the connection has zero length, from pp to pp.
        if(l.isPointOnLine(pp))
            return new Line3D(pp,pp,false);
        else{
            Point3D pl=l.getClosestPoint(pp);
            return new Line3D(pp,pl,false);
        }
    }

    /**
     * Get the intersection between this plane and the line
     * @param l A line
     * @return The intersection point, or null if the line does not reach the plane
    * */
    public Point3D getIntersection(Line3D l){
        Point3D pp = this.getClosestPoint(l);
        if(l.isPointOnLine(pp))
            return pp;
        else
        	return null;
    }
    
    /**
     * Check if a line is crossing a plane.
     * @param l A line
     * @return True if the line is intersecting the plane
    * */
    public boolean passesThrough(Line3D l) {
        if(l.infinite){
            // An infinite line that is not parallel always hits the plane. A parallel line lying
            // in the plane counts as not passing through.
            return !isParallel(l);
        }else{           
            // The end points have to lie on opposite sides of the plane
            double d=l.start.subtractVector(p).scalarProduct(n);
            double e=l.end.subtractVector(p).scalarProduct(n);         
            // Strict comparisons mean a segment that only touches the plane at an endpoint (d or e
            // near 0) does not pass through.
            return (oT.gt(d,0)&&oT.st(e,0)) || (oT.st(d,0)&&oT.gt(e,0)); 
        }
    }

}
