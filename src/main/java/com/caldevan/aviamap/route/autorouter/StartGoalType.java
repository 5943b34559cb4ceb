/*
 * Tells whether a point or area belongs to the route's start or its goal.
 */
package com.caldevan.aviamap.route.autorouter;

public enum StartGoalType { start, goal }
