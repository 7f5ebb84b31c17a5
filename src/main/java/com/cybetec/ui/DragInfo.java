/*
 * Records the side a dialog page is dragged from and its travel distance, clamps drag offsets to
 * that side's range, decides on release whether the page stays shown, and computes the settle
 * position and duration.
 */
package com.cybetec.ui;

import android.util.Pair;

public class DragInfo {
	
	public static final int LEFT = 0;
	public static final int TOP = 1;
	public static final int RIGHT = 2;
	public static final int BOTTOM = 3;
	
	public int side;
	public int distance;
	
	public float velocityX, velocityY;
	
	public boolean horizontal() {
		return side == LEFT || side == RIGHT;
	}
	
	public boolean vertical() {
		return !horizontal();
	}
	
	public int getMinValue() {
		// LEFT and TOP offsets run from 0 to distance, RIGHT and BOTTOM from -distance to 0; 0 is
		// fully shown for every side.
		return side == LEFT || side == TOP ? 0 : -distance;
	}
	
	public int getMaxValue() {
		return getMinValue() + distance;
	}
	
	public int checkValue(int value) {
		if (value < getMinValue()) value = getMinValue();
		if (value > getMaxValue()) value = getMaxValue();
		return value;
	}
	
	public boolean checkVisibilityOnFinish(int finalValue, int currentValue) {
		// With LEFT and distance 400, a release at 150 that did not move further stays shown
		// (below 200), one at 250 hides, and any move back toward 0 keeps it shown.
		return (side == LEFT || side == TOP) ?
				finalValue <= currentValue &&
				(finalValue < currentValue || finalValue < distance / 2) :
				finalValue >= currentValue &&
				(finalValue > currentValue || finalValue > -distance / 2);
	}
	
	public Pair<Integer, Integer> onDragEnd(int start, boolean isVisible, int baseTime) {
		int finalPos, time;
		if (side == LEFT || side == TOP) {
			if (isVisible) {
				finalPos = 0;
				time = start - finalPos;
			} else {
				finalPos = distance;
				time = finalPos - start;
			}
		} else {
			if (isVisible) {
				finalPos = 0;
				time = finalPos - start;
			} else {
				finalPos = -distance;
				time = start - finalPos;
			}
		}
		
		// time holds the remaining distance here
		int duration = baseTime * time / distance;
		final float velocity = horizontal() ? velocityX : velocityY;
		if (velocity > 0) {
			duration = Math.min(duration, (int) (time / velocity));
		}
		
		return new Pair<Integer, Integer>(finalPos, duration);
	}
	
	public static int oppositeSide(int side) {
		switch (side) {
		case LEFT: return RIGHT;
		case TOP: return BOTTOM;
		case RIGHT: return LEFT;
		case BOTTOM:
		default:
			return TOP;
		}
	}
}
