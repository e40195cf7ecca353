/*
 * Minimal two-way result for API replies: isLeft is fixed at construction by whether left is
 * non-null, so right is meaningful only when left is null.
 */
package com.elbenia.neo.android.types.functional;

/**
 * One of two values: left when it is set, right otherwise.
 */
public class Either<L, R> {
	public final boolean isLeft;
	public final L left;
	public final R right;

	public Either(L left, R right) {
		this.isLeft = left != null;
		this.left = left;
		this.right = right;
	}
}
