package com.pelnobex.campusm.util;

/**
 * The kinds of feedback a person can send (FeedbackDialog, FeedbackTypeManager). The ordinal is
 * what FeedbackDialog takes as its type argument: 0 feedback, 1 a problem, 2 an idea, 3 a problem
 * with its type, option and comment chosen beforehand.
 */
public enum FeedbackType {
	/**
	 * FeedbackDialog reads the ordinal, so keep this order when adding kinds.
	 */
	FEEDBACK,
	ERROR,
	IDEAS,
	PRESELECT
}
